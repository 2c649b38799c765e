/*
 * Table answer made of columns and rows; both start as empty lists, so a table with neither is
 * still written with them as []. getType gives the description of TelbetixDataStructureType.TABLE.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataTable extends TelbetixDataStructure {

    private List<TelbetixDataColumn> columns = new ArrayList<>();

    /**
     * Rows are not checked against columns; a row may hold cells under names that no column has.
     */
    private List<TelbetixDataRow> rows = new ArrayList<>();

    @Override
    public String getType() {
        return TelbetixDataStructureType.TABLE.getDescription();
    }

    public List<TelbetixDataColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TelbetixDataColumn> columns) {
        this.columns = columns;
    }

    public List<TelbetixDataRow> getRows() {
        return rows;
    }

    public void setRows(List<TelbetixDataRow> rows) {
        this.rows = rows;
    }
}
