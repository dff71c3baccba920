package com.brivilor.delivery;

/**
 * Holds a merchant's display name, which MerchantAdapter shows in each spinner row.
 */
public class Merchant {
    private String name;

    public String getName(){
        return name;
    }
    public void setId(Integer id){
    }
    public void setName(String name){
        this.name = name;
    }
}
