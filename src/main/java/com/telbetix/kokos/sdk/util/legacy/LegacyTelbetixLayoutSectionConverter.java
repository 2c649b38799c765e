package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;

import static com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutFieldConverter.number;

/**
 * Makes a layout section of legacy section attributes.
 */
public class LegacyTelbetixLayoutSectionConverter {

    /**
     * Dim, Sty and Columns give the section's dimension, style name and columns; Col, Row, Wid and
     * Hei its place and size.
     */
    public static TelbetixLayoutSection convert(String id, LegacyTelbetixLayoutSectionConverterArgs args) {
        TelbetixLayoutSection section = new TelbetixLayoutSection();
        section.setId(id);
        section.setDim(args.getDim());
        section.setStyleName(args.getSty());
        section.setColumns(args.getColumns());
        section.setAbsoluteColumn(number(args.getCol()));
        section.setAbsoluteRow(number(args.getRow()));
        section.setAbsoluteWidth(number(args.getWid()));
        section.setAbsoluteHeight(number(args.getHei()));
        return section;
    }
}
