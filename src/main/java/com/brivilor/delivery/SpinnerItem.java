package com.brivilor.delivery;

/**
 * Holds a numeric id and a display name; FilterableItemAdapter matches and shows only the name.
 */
public class SpinnerItem {
    private Integer id;
    private String name;

    public Integer getId(){
        return id;
    }
    public void setId(Integer id){
        this.id = id;
    }
    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }
}
