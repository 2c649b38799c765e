/*
 * Imports data for one entity by calling the EntityUpdateManager program and reports the result as
 * a one-row table plus a message. Inputs go into a program entry, and the call returns a map of
 * values that is wrapped back into an entry. The £K89O_35 flag then selects an error row or a
 * success row.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.program.KokosStandardPrograms;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class KS_202_01D extends KokosService {

    /**
     * Codes written in the RetCod cell for the two outcomes.
     */
    private static final String SUCCESS_CODE = "*SUCCESS";
    private static final String ERROR_CODE = "*ERROR";

    /**
     * Names of the four result columns, shared by the column definitions and the row cells.
     */
    private static final String RET_COD = "RetCod";
    private static final String RET_DES = "RetDes";
    private static final String RET_TOG = "RetTog";
    private static final String RET_OGG = "RetOgg";

    private static final String MSG_OK = "Operation Success";
    private static final String MSG_ERR = "Error during operation";

    @ServiceMethod("IMP.DAT")
    public void importData(Fun fun, ExecutionContext executionContext) throws Exception {
        String type = fun.getObj1().getT();
        String parameter = fun.getObj1().getP();
        String code = fun.getObj1().getK();
        RpgProgramHelper programHelper = getRpgProgramHelper(KokosStandardPrograms.EntityUpdateManager.programName());

        RpgProgramHelper.ProgramEntry entry = programHelper.newProgramEntry();

        entry.setValue("£K89I_FU", new StringValue("FCO", false));
        entry.setValue("£K89I_ME", new StringValue("ALL", false));
        entry.setValue("£K89I_TP", new StringValue(type + parameter, false));
        entry.setValue("£K89I_CD", new StringValue(code, false));
        // P and INPUT are each trimmed and joined by one space, so P "X " with INPUT " k" becomes
        // "X k"; when both are blank only the space remains.
        entry.setValue("£K89I_PA", new StringValue(fun.getP().trim() + " " + fun.getINPUT().trim(), false));

        LinkedHashMap<String, Value> output = callProgram(KokosStandardPrograms.EntityUpdateManager.programName(), entry.getParams());

        // Wrapping the output map in an entry lets output fields be read by name, like the inputs.
        RpgProgramHelper.ProgramEntry outputEntry = programHelper.newProgramEntryByParams(output);

        // When this flag is true the call is reported as failed; otherwise it is reported as
        // successful.
        boolean outcome = outputEntry.getValue("£K89O_35").asBoolean().getValue();
        String messageText = outputEntry.getValue("£K89O_VA").asString().getValue();
        // The code is read back from the input field £K89I_CD in the output, so the row shows its
        // value after the call.
        String idOgg = outputEntry.getValue("£K89I_CD").asString().getValue();

        // Columns are declared before either branch, so both outcomes share the same four-column
        // layout.
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(RET_COD).title(".name").length(10).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(RET_DES).title("Description").length(500).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(RET_TOG).title("Object type").length(12).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(RET_OGG).title("Object").length(15).build());

        if (outcome) {
            // A blank program message is replaced by the generic error text, so the row and the
            // message are never blank.
            if (messageText.isBlank()) {
                messageText = MSG_ERR;
            }
            writeDataRow(TelbetixDataRowBuilder.builder()
                    .cell(RET_COD, TelbetixDataCellBuilder.builder().objK(ERROR_CODE).build())
                    .cell(RET_DES, TelbetixDataCellBuilder.builder().objK(messageText).build())
                    .cell(RET_TOG, TelbetixDataCellBuilder.builder().build())
                    .cell(RET_OGG, TelbetixDataCellBuilder.builder().build())
                    .build());
            // The same text is also sent as an error-gravity message.
            writeMessage(TelbetixMessageBuilder.builder()
                    .message(messageText)
                    .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                    .mode(TelbetixMessage.TelbetixMessageMode.PM).build());
        } else {
            // On success the object column carries the code read back from the program, and the
            // object type cell stays empty.
            writeDataRow(TelbetixDataRowBuilder.builder()
                    .cell(RET_COD, TelbetixDataCellBuilder.builder().objK(SUCCESS_CODE).build())
                    .cell(RET_DES, TelbetixDataCellBuilder.builder().objK(MSG_OK).build())
                    .cell(RET_TOG, TelbetixDataCellBuilder.builder().build())
                    .cell(RET_OGG, TelbetixDataCellBuilder.builder().objK(idOgg).build())
                    .build());
            writeMessage(TelbetixMessageBuilder.builder()
                    .message(MSG_OK)
                    .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                    .mode(TelbetixMessage.TelbetixMessageMode.PM).build());
        }
    }
}
