package com.telbetix.kokos.sdk.model.datasource;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A data source of an app, told apart in the configuration by its type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = WebServiceDataSource.class, name = "webservice"),
        @JsonSubTypes.Type(value = RelationalDatabaseDataSource.class, name = "relational")
})
public abstract class DataSource {

    public WebServiceDataSource asWebServiceDataSource() {
        return (WebServiceDataSource) this;
    }

    public RelationalDatabaseDataSource asRelationalDatabase() {
        return (RelationalDatabaseDataSource) this;
    }
}
