/*
 * A plain mutable pair of an Integer id and a name; IdNameItemAdapter filters and shows entries by
 * the name only.
 */
package com.brivilor.delivery;

public class IdNameItem {
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
