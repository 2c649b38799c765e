/*
 * Holds the table and column that locate an attribute's values; Jackson builds it for a mapping
 * typed "column" or for one with no type.
 */
package com.telbetix.kokos.entities.model.definition;

/**
 * An attribute kept in a column of a table.
 */
public class ColumnFieldDefinition extends MappingDefinition {

    private String tableName;
    private String columnName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
