package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The operations a panel may run on the rows it shows.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSetupOperation {

    private Boolean insert;
    private Boolean update;
    private Boolean delete;

    public Boolean getInsert() {
        return insert;
    }

    public void setInsert(Boolean insert) {
        this.insert = insert;
    }

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }
}
