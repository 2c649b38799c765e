package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;

import java.math.BigDecimal;

/**
 * Makes a layout field of legacy field attributes.
 */
public class LegacyTelbetixLayoutFieldConverter {

    /**
     * The field's cell holds its value (Vte) as the object code; Txt is its title, Fun its fun, Col
     * and Row its place and Luv its shown length.
     */
    public static TelbetixLayoutField convert(String id, LegacyTelbetixCellConverterArgs cellArgs,
                                              LegacyTelbetixLayoutFieldConverterArgs layoutArgs) {
        TelbetixLayoutField field = new TelbetixLayoutField(LegacyTelbetixCellConverter.convert(layoutArgs.getVte(), null, cellArgs));
        field.setId(id);
        field.setTitle(cellArgs.getTxt());
        field.setFun(layoutArgs.getFun());
        field.setAbsoluteColumn(number(layoutArgs.getCol()));
        field.setAbsoluteRow(number(layoutArgs.getRow()));
        field.setAbsoluteLength(number(layoutArgs.getLuv()));
        return field;
    }

    /**
     * The number a legacy attribute holds, or null when it is not given.
     */
    static Number number(String text) {
        return text == null || text.isBlank() ? null : new BigDecimal(text.trim());
    }
}
