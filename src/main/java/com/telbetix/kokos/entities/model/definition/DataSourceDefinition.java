package com.telbetix.kokos.entities.model.definition;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The data source of a slice: a table or query of an app data source, or a service.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = TableDataSourceDefinition.class, name = "table"),
        @JsonSubTypes.Type(value = ServiceDataSourceDefinition.class, name = "service")
})
public abstract class DataSourceDefinition {

    private String id;

    /**
     * The id of the app data source.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TableDataSourceDefinition asTableDataSource() {
        return (TableDataSourceDefinition) this;
    }

    public ServiceDataSourceDefinition asServiceDataSource() {
        return (ServiceDataSourceDefinition) this;
    }
}
