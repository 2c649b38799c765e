/*
 * Answers the GET.B64 fun with the bytes of one file from the app's libraries, Base64-encoded into
 * a single cell. The fun's first object key gives a relative path, which is normalized, looked up
 * across the app's libraries by SourceManager, then read whole and sent back as one column and one
 * row.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Reads files of the app's libraries.
 */
@DocsService(name = "JA_00_05", description = "File contents")
public class JA_00_05 extends KokosService {

    /**
     * One name ties the column definition to the row's cell, so the value appears under the
     * "Base64" column.
     */
    private static final String BASE64_COLUMN = "B64C05";

    @ServiceMethod("GET.B64")
    @DocsServiceMethod(
            component = "EXB",
            function = "GET.B64",
            description = "Return the content of a file in Base64",
            obj1 = @DocsServiceParam(param = "J1;PATHFILE;[path]")
    )
    public void getBase64(Fun fun, ExecutionContext context) throws Exception {
        // normalize collapses inner dot segments first, so "JASRC/../../x" becomes "../x" before
        // the checks below.
        Path relative = Path.of(fun.getObj1().getK()).normalize();
        // Absolute paths, and paths whose first element is "..", skip the library search and end
        // as not found. Path.startsWith compares whole name elements, so "..a/x" is still
        // searched.
        Path file = relative.isAbsolute() || relative.startsWith("..") ? null
                : SourceManager.findFilePath(context.getApp().getLibraries(), relative);
        if (file == null) {
            // A rejected path and a path that no library holds give the same message.
            throw new Exception("File " + fun.getObj1().getK() + " not found");
        }
        TelbetixDataCell cell = new TelbetixDataCell();
        // The whole file is read into memory before it is encoded.
        cell.setValue(Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
        // The column is written before the row that fills it.
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(BASE64_COLUMN).title("Base64").build());
        writeDataRow(TelbetixDataRowBuilder.builder().cell(BASE64_COLUMN, cell).build());
    }
}
