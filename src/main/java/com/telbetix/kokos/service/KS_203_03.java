/*
 * Layout service. LAY builds a TelbetixLayout from the FUN with ScpLayInterpreter and writes it as
 * is. MAT.POS builds the same layout and flattens every field of every section into one data row,
 * with one column per field. It takes extension, I/O mode and value from the per-section converter
 * maps held in that interpreter's layout context. *EXIT answers with a default message.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.dsl.scplay.ScpLayInterpreter;
import com.telbetix.kokos.dsl.scplay.converter.LayoutContext;
import com.telbetix.kokos.dsl.scplay.converter.LayoutSectionContext;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;

import java.util.Arrays;
import java.util.List;

public class KS_203_03 extends KokosService {

    @ServiceMethod("LAY")
    public void execute(Fun fun, ExecutionContext context) throws Exception {

        TelbetixLayout layout = new ScpLayInterpreter().buildLayout(fun, context);

        writeLayout(layout);

    }
    @ServiceMethod("MAT.POS")
    public void matpos(Fun fun, ExecutionContext context) throws Exception {
        ScpLayInterpreter interpreter = new ScpLayInterpreter();
        TelbetixLayout layout = interpreter.buildLayout(fun, context);

        // Taken from the same interpreter that built the layout, since the maps looked up below
        // are keyed by that layout's section and field ids.
        LayoutContext layoutContext = interpreter.getLayoutConverter().getLayoutContext();

        // One builder collects the cells of all sections, so only one row is written.
        TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();

        for (TelbetixLayoutSection lSection : layout.getSections()) {
            for (TelbetixLayoutField lField : lSection.getContent()) {
                LegacyTelbetixCellConverterArgs args = new LegacyTelbetixCellConverterArgs();

                // titolo colonna
                String columnName = lField.getId();
                String columnTxt = columnName;

                // The object code is type followed by parameter, and empty when the field has no
                // object.
                String type = (lField.getObj() != null && lField.getObj().getT() != null) ? lField.getObj().getT() : "";
                String param = (lField.getObj() != null && lField.getObj().getP() != null) ? lField.getObj().getP() : "";
                String obj = type + param;
                args.setOgg(obj);

                args.setCmp(lField.getShape());

                // Assumes the context holds an entry for every section and field id; a missing one
                // throws NullPointerException.
                args.setExt(layoutContext.getSectionContextMap().get(lSection.getId()).getCellConverterArgsMap().get(lField.getId()).getExt());

                if (lField.getTitle() != null && !lField.getTitle().isEmpty()) {
                    columnTxt = lField.getTitle();
                }

                // lunghezza colonna
                int length = lField.getAbsoluteLength() != null ? lField.getAbsoluteLength().intValue() : 0;
                // Without an absolute length, an object whose first two characters are in this
                // list, such as "J4", gets length 70.
                if (!obj.isEmpty() && length == 0) {
                    List<String> codeExt = Arrays.asList("J1", "J4", "J5", "J6", "J7", "J8", "J9", "JL", "**", "IN", "DE", "OI", "JR", "FR");
                    if (obj.length() >= 2 && codeExt.contains(obj.substring(0, 2))) {
                        length = 70;
                    }
                }

                // For example, 8 becomes "15", 70 stays "70" and 12000 becomes "*HI".
                if (length > 9999) {
                    args.setLun("*HI");
                } else if (length < 15) {
                    args.setLun(String.valueOf(15));
                } else {
                    args.setLun(String.valueOf(length));
                }

                // output riga colonna
                String cio = layoutContext.getSectionContextMap().get(lSection.getId()).getCellConverterArgsMap().get(lField.getId()).getIo();
                // Fields without an I/O mode in the context default to output only.
                if (cio != null && !cio.isEmpty()) {
                    args.setIo(cio);
                } else {
                    args.setIo("O");
                }

                writeDataColumn(LegacyTelbetixColumnConverter.convert(columnName, columnTxt, args));

                // A null value from the field converter args becomes an empty code before cell
                // conversion.
                String vte = layoutContext.getSectionContextMap().get(lSection.getId()).getFieldConverterArgsMap().get(lField.getId()).getVte();
                String code = vte != null ? vte : "";

                TelbetixDataCell cell = LegacyTelbetixCellConverter.convert(code, null, args);

                rowBuilder.cell(columnName, cell);
            }
        }

        // Written after all columns, so the row follows its column definitions.
        writeDataRow(rowBuilder.build());
    }
    @ServiceMethod("*EXIT")
    public void exit_call(Fun fun, ExecutionContext context) throws Exception {

        // A default TelbetixMessage with no text or gravity set is enough for the exit reply.
        writeMessage(new TelbetixMessage());

    }
}
