/*
 * Fluent builder for a TelbetixDataRow. It puts cells under column names and sets the layout and
 * row id, and build returns the row itself.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;

public class TelbetixDataRowBuilder {

    private final TelbetixDataRow row = new TelbetixDataRow();

    public static TelbetixDataRowBuilder builder() {
        return new TelbetixDataRowBuilder();
    }

    public TelbetixDataRowBuilder cell(String column, TelbetixDataCell cell) {
        // The cell goes into the row's own cell map, so a column name given twice keeps only the
        // later cell.
        row.getCells().put(column, cell);
        return this;
    }

    public TelbetixDataRowBuilder layout(TelbetixLayout layout) {
        row.setLayout(layout);
        return this;
    }

    public TelbetixDataRowBuilder rowId(String rowId) {
        row.setRowId(rowId);
        return this;
    }

    public TelbetixDataRow build() {
        return row;
    }
}
