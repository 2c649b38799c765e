/*
 * Lists the apps from the MicroExecutorBaseConfiguration singleton as a four-column grid of code,
 * description, chevron icon and logo image. When Obj1 carries a non-empty code, only that app is
 * written and an unknown code throws. Otherwise every app is written in key order, except those
 * whose key ends with "*", and each row carries a horizontal layout of image, text and icon
 * sections. Both branches build the logo URL from the app key as
 * /api/<key>/v2/resources/public/logo.svg and write the columns before any row.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixLayoutBuilder;
import com.telbetix.kokos.sdk.util.TelbetixLayoutFieldBuilder;
import com.telbetix.kokos.sdk.util.TelbetixLayoutSectionBuilder;

import java.util.List;
import java.util.Map;

public class KS_196_04 extends KokosService {

    @ServiceMethod("GET.APP")
    public void getApps(Fun fun, ExecutionContext context) throws Exception {

        // Map keyed by app code, read once per call; each branch below uses it differently.
        Map<String, App> apps = MicroExecutorBaseConfiguration.getInstance().getApps();

        FunObject obj1 = fun.getObj1();
        // A non-null, non-empty K selects single-app mode; otherwise the whole list is written.
        if (obj1.getK() != null && !obj1.getK().isEmpty()) {
            App app = apps.get(obj1.getK());
            // Thrown before any column is written, so the client receives no grid for an unknown
            // code.
            if (app == null) {
                throw new Exception("App not found: " + obj1.getK());
            }
            // Writes one row whose code and description carry an empty type and parameter, a fixed
            // chevron-right icon, and an image URL built from the requested code, such as "crm"
            // giving "/api/crm/v2/resources/public/logo.svg". Checked exceptions are rethrown as
            // RuntimeException.
            try {
            // Define columns
            // Writing columns in the response
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("CODE").title("Code").visible(true).build());
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("DESCRIPTION").title("Description").visible(true).build());
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("ICON").title("Icon").visible(true).build());
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("IMAGE").title("Image").visible(true).build());

            // Define rows
            // Create the app row
            writeDataRow(TelbetixDataRowBuilder.builder()
                    .cell("CODE", TelbetixDataCellBuilder.builder()
                            .obj("", "", obj1.getK())
                            .build())
                    .cell("DESCRIPTION", TelbetixDataCellBuilder.builder()
                            .obj("", "", app.getDescription())
                            .build())
                    .cell("ICON", TelbetixDataCellBuilder.builder()
                            .obj("J4", "ICO", "chevron-right")
                            .icon("chevron-right")
                            .shape("ICO")
                            .build())
                    .cell("IMAGE", TelbetixDataCellBuilder.builder()
                            .obj("J1", "URL", "/api/" + obj1.getK() + "/v2/resources/public/logo.svg")
                            .shape("IMG")
                            .build())
                    .build());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        } else {
            // Define columns
            // Writing columns in the response
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("CODE").title("Code").visible(true).build());
            // The same four columns as single-app mode, so both branches return one grid shape.
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("DESCRIPTION").title("Description").visible(true).build());
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("ICON").title("Icon").visible(true).build());
            writeDataColumn(TelbetixDataColumnBuilder.builder().name("IMAGE").title("Image").visible(true).build());

            // Define rows
            // Iterate through the map and write the rows
            apps.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(appEntry -> {
                        // Entries arrive sorted by key in String order, so uppercase keys come
                        // before lowercase ones ("B" before "a").
                        String appKey = appEntry.getKey();
                        App app = appEntry.getValue();
                        //layout
                        try {
                            // Define sections
                            TelbetixLayoutSection imageSection = TelbetixLayoutSectionBuilder.builder()
                                    .id("IMAGE")
                                    .dim("20%")
                                    .layoutAttributes(List.of("justify-start", "items-center"))
                                    .content(TelbetixLayoutFieldBuilder.builder()
                                            .id("IMAGE")
                                            .data(Map.of("width", "40"))
                                            .build())
                                    .build();

                            // Lists the DESCRIPTION field before CODE, and sets no horizontal flag
                            // or layout attributes, unlike the image and icon sections.
                            TelbetixLayoutSection codeSection = TelbetixLayoutSectionBuilder.builder()
                                    .id("CODE")
                                    .content(TelbetixLayoutFieldBuilder.builder()
                                            .id("DESCRIPTION")
                                            .build())
                                    .content(TelbetixLayoutFieldBuilder.builder()
                                            .id("CODE")
                                            .build())
                                    .build();

                            // Icon section aligned with justify-end and items-center.
                            TelbetixLayoutSection iconSection = TelbetixLayoutSectionBuilder.builder()
                                    .id("ICON")
                                    .layoutAttributes(List.of("justify-end", "items-center"))
                                    .content(TelbetixLayoutFieldBuilder.builder()
                                            .id("ICON")
                                            .build())
                                    .build();

                            // Groups the image, text and icon sections in that order inside one
                            // horizontal section. All of them are built for every entry before the
                            // "*" check, so excluded apps build a layout that is never written.
                            TelbetixLayoutSection outerSection = TelbetixLayoutSectionBuilder.builder()
                                    .horizontal(true)
                                    .id("Layout")
                                    .sections(List.of(imageSection, codeSection, iconSection))
                                    .build();
                        // Filter out apps ending with "*"
                        if (!appKey.endsWith("*")) {
                            // The description is styled bold at size 18, and the image cell gets
                            // 24px width and height data, while the layout's image field carries
                            // width "40".
                            writeDataRow(TelbetixDataRowBuilder.builder()
                                    .cell("CODE", TelbetixDataCellBuilder.builder()
                                            .obj("", "", appKey)
                                            .build())
                                    .cell("DESCRIPTION", TelbetixDataCellBuilder.builder()
                                            .obj("", "", app.getDescription())
                                            .styleAttributes(Map.of("FontBold", "Yes", "FontSize", "18"))
                                            .build())
                                    .cell("ICON", TelbetixDataCellBuilder.builder()
                                            .obj("J4", "ICO", "chevron-right")
                                            .icon("chevron-right")
                                            .shape("ICO")
                                            .build())
                                    .cell("IMAGE", TelbetixDataCellBuilder.builder()
                                            .data(Map.of("width", "24px","height", "24px"))
                                            .obj("J1", "URL", "/api/" + appKey + "/v2/resources/public/logo.svg")
                                            .shape("IMG")
                                            .build())
                                    .layout(TelbetixLayoutBuilder
                                            .builder()
                                            .horizontal(true)
                                            .sections(List.of(outerSection))
                                            .build())
                                    .build());
                        }
                    } catch (Exception e) {
                        // Rethrowing inside forEach stops the stream, so apps after a failing one
                        // are not written.
                        throw new RuntimeException(e);
                    }
                });
        }
    }
}
