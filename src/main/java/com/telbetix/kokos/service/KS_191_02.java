/*
 * Calls the RPGLE program named by obj1's K and returns its parameters as one table row. Values
 * from the ENTRY group of INPUT are set on a fresh program entry from that program's helper, and
 * the program is then called with the entry's parameters. Each returned parameter becomes a column
 * named and titled after itself, with its value as text in the single row.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.Map;

@DocsService(name = "KS_191_02", description = "RPGLE copy caller")
public class KS_191_02 extends KokosService {

    @DocsServiceMethod(
            component = "EXB",
            function = "",
            obj1 = @DocsServiceParam(param = "OJ;PGM;[PROGRAM_NAME]"),
            input = @DocsServiceParam(param = "ENTRY(PARM_1(VAL_1) PARM_2(VAL_2)...)", optional = true),
            description = "The entry of RPGLE program"
    )
    @ServiceMethod("")
    public void executeProgram(Fun fun, ExecutionContext context) throws Exception {

        String programName = fun.getObj1().getK();

        // A null or blank name stops the call before INPUT is parsed or any helper is looked up.
        if (programName == null || programName.isBlank())
            throw new Exception("You must declare program name in obj 1");

        // As the docs annotation shows, ENTRY(PARM_1(VAL_1) PARM_2(VAL_2)) is read here, and the
        // next line turns it into the pairs PARM_1 to VAL_1 and PARM_2 to VAL_2.
        String rawEntry = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "ENTRY");

        Map<String, String> rawParams = RegexManager.parseKeyValueBetweenBrackets(rawEntry);

        RpgProgramHelper.ProgramEntry entry = getRpgProgramHelper(programName).newProgramEntry();

        // Each parsed name and value pair is handed to the entry's setValue, in the map's
        // iteration order.
        rawParams.forEach(entry::setValue);

        // The output is a LinkedHashMap, so the columns and cells below follow the order in which
        // it was filled.
        LinkedHashMap<String, Value> output = callProgram(programName, entry.getParams());

        TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();

        // Columns are written inside the loop, but the row is written once after it, so every
        // column is declared before the single row that uses them.
        for (String paramName : output.keySet()) {
            writeDataColumn(TelbetixDataColumnBuilder.builder().name(paramName).title(paramName).build());
            rowBuilder.cell(paramName, TelbetixDataCellBuilder.builder().objK(output.get(paramName).asString().getValue()).build());
        }

        writeDataRow(rowBuilder.build());

    }

}
