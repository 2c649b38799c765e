/*
 * Lists the app's source libraries as a table showing position, key, type and path, plus a button
 * that opens the development environment on the library's folder. The five columns are written
 * first, then one row per library key, numbered from 1 in the map's iteration order. The base URL
 * comes from KS_191_05.developmentEnvironmentUrl and is fetched for each row. A badly defined data
 * source therefore throws at the first library, after the columns are already written.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

public class KS_191_05B extends KokosService {

    @DocsServiceMethod(
            component = "EXB",
            function = "LBL.JOB",
            description = "List user libraries"
    )
    @ServiceMethod("LBL.JOB")
    public void listLibraries(Fun fun, ExecutionContext context) throws Exception {
        // The names given to these columns are the keys that each row's cells use below, so the
        // two must match.
        writeDataColumn(
                TelbetixDataColumnBuilder.builder()
                        .name("POS")
                        .obj("NR")
                        .title("Position")
                        .build()
        );
        writeDataColumn(
                TelbetixDataColumnBuilder.builder()
                        .name("LIB")
                        .obj("OJ*LIB")
                        .title("Library")
                        .build()
        );
        writeDataColumn(
                TelbetixDataColumnBuilder.builder()
                        .name("TIP")
                        .title("Typology")
                        .build()
        );
        writeDataColumn(
                TelbetixDataColumnBuilder.builder()
                        .name("DES")
                        .title("Description")
                        .build()
        );
        writeDataColumn(
                TelbetixDataColumnBuilder.builder()
                        .name("LNK")
                        .obj("J4BTN")
                        .title("Link")
                        .build()
        );

        // Row position, starting at 1 and raised once per library, so it follows the order of the
        // keySet.
        int i = 1;

        for (String key : context.getApp().getLibraries().keySet()) {
            // Each key is looked up again in the map; the library found supplies the path used for
            // both DES and the link.
            SourceLibrary lib = context.getApp().getLibraries().get(key);

            // For a library at /libs/a the URL is the data source base followed by
            // "?folder=/libs/a".
            String url = KS_191_05.developmentEnvironmentUrl(context) + "?folder=" + lib.getPath();

            // TIP is always the fixed text "File System". The LNK cell carries a fun that opens
            // the URL, for example F(OPN;PATH;) 1(J1;URL;<base>?folder=/libs/a).
            writeDataRow(TelbetixDataRowBuilder.builder()
                    .cell("POS", TelbetixDataCellBuilder.builder().objK("" + i).build())
                    .cell("LIB", TelbetixDataCellBuilder.builder().objK(key).build())
                    .cell("TIP", TelbetixDataCellBuilder.builder().objK("File System").build())
                    .cell("DES", TelbetixDataCellBuilder.builder().objK(lib.getPath().toString()).build())
                    .cell("LNK", TelbetixDataCellBuilder.builder()
                            .obj("J4", "BTN", "")
                            .fun(String.format("F(OPN;PATH;) 1(J1;URL;%s)", url))
                            .icon("VO;COD_VER;000241")
                            .build())
                    .build());

            i++;
        }

    }
}
