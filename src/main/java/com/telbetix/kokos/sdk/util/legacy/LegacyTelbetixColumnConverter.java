package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;

/**
 * Makes a column of legacy cell attributes.
 */
public class LegacyTelbetixColumnConverter {

    /**
     * The column of the given name and title, showing objects of the args' Ogg, its type and
     * parameter in one text (CNCLI).
     */
    public static TelbetixDataColumn convert(String name, String title, LegacyTelbetixCellConverterArgs args) {
        return TelbetixDataColumnBuilder.builder()
                .name(name)
                .title(title)
                .obj(args.getOgg() == null ? "" : args.getOgg())
                .build();
    }
}
