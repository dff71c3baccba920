/*
 * A plain mutable pair of a code and a name; CodeNameItemAdapter matches and shows entries by the
 * name alone.
 */
package com.brivilor.delivery;

public class CodeNameItem {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
