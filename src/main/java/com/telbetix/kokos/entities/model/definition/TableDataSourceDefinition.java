package com.telbetix.kokos.entities.model.definition;

/**
 * A slice read from a table or, when no table is named, from a query.
 */
public class TableDataSourceDefinition extends DataSourceDefinition {

    private String table;
    private String query;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
