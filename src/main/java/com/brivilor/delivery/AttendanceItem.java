/*
 * Plain holder for one attendance row: the executive's name and id, the attendance record id, and
 * a status that AttendanceAdapter treats as approved when it is 1. Setters and getters only store
 * and return the package-access fields.
 */
package com.brivilor.delivery;

public class AttendanceItem {
    String executiveName,exeId;
    String id;
    Integer status;

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }

    public void setExeId(String exeId) {
        this.exeId = exeId;
    }

    public String getExeId() {
        return exeId;
    }

    public void setExecutiveName(String executiveName) {
        this.executiveName = executiveName;
    }

    public String getExecutiveName() {
        return executiveName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {

        return id;
    }
}
