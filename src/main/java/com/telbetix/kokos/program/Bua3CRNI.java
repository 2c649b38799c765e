package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.DecimalValue;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

@DocsDopedCopy(copy = "£CRN", description = "Management of numerators", changed = false)
public class Bua3CRNI extends KokosProgram {

    private String N£SUBS = "";
    private String N£NNUM = "";
    private double N£DATA = 0;
    private String N£NUME = "";
    private String N£ERR = "";
    private String N£COMM = "";
    private String £SQLD_FUNFU = "";
    private String £SQLD_FUNME = "";
    private String £SQLDString = "";
    private String £SQLDTable = "";
    private boolean £SQLD35 = false;
    private int £SQLDCOD = 0;

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        N£SUBS = params.get("N£SUBS").asString().getValue().trim();
        N£NNUM = params.get("N£NNUM").asString().getValue().trim();
        N£DATA = params.get("N£DATA").asDecimal().getBigDecimal().doubleValue();
        N£NUME = params.get("N£NUME").asString().getValue().trim();
        N£ERR = params.get("N£ERR").asString().getValue().trim();
        N£COMM = params.get("N£COMM").asString().getValue().trim();

        String tabelf = readTabelfName();

        if (!tabelf.isEmpty())
            N£NUME = readNumeratorAndIncrement(tabelf);

        LinkedHashMap<String, Value> response = new LinkedHashMap<>();
        response.put("N£SUBS", new StringValue(N£SUBS, false));
        response.put("N£NNUM", new StringValue(N£NNUM, false));
        response.put("N£DATA", new DecimalValue(BigDecimal.valueOf(N£DATA)));
        response.put("N£NUME", new StringValue(N£NUME, false));
        response.put("N£ERR", new StringValue(N£ERR, false));
        response.put("N£COMM", new StringValue(N£COMM, false));

        return response;
    }

    // Doubles single quotes so a value can be placed inside an SQL string literal
    private static String sqlEscape(String value) {
        return value.replace("'", "''");
    }

    private String readNumeratorAndIncrement(String tabelName) throws Exception {

        String value = "";

        //£SQLD – Open the file and take lock
        £SQLD_FUNFU = "OPEN"; //Action
        £SQLD_FUNME = ""; // Lock mode (always blank)
        £SQLDString = "SELECT \"TTLIBE\" FROM " + tabelName + " WHERE \"TTSETT\" ='CRN" + sqlEscape(N£SUBS) + "' AND \"TTELEM\" = '" + sqlEscape(N£NNUM) + "'";
        £SQLDTable = tabelName; // Table name
        callSQLD();

        //£SQLD – Read the entry
        £SQLD_FUNFU = "NXTREC"; //Action
        £SQLD_FUNME = "MAT"; // Lock mode
        callSQLD();

        if (!£SQLD35) {
            if (!£SQLDString.isEmpty()) {
                //TABELF has data, so retrieve & update
                String ttlibe = £SQLDString;
                String tmpValue = ttlibe.substring(0, 10);
                tmpValue = tmpValue.replaceFirst("^0+(?!$)", "");

                int tmpIntValue = Integer.parseInt(tmpValue);
                tmpIntValue++;
                value = String.format("%010d", tmpIntValue);
                ttlibe = value + ttlibe.substring(10);

                // Pad with trailing blanks until length equals 100
                ttlibe = String.format("%1$-100s", ttlibe);

                //£SQLD – Update field
                £SQLDString = "UPDATE \"" + tabelName + "\" SET \"TTLIBE\"='" + sqlEscape(ttlibe) + "'" + " WHERE \"TTSETT\" ='CRN" + sqlEscape(N£SUBS) + "' AND \"TTELEM\" = '" + sqlEscape(N£NNUM) + "'";
                £SQLD_FUNFU = "EXEC"; //Action
                £SQLD_FUNME = ""; //Lock mode
                callSQLD();
            } else {
                value = "";
            }
        }
        // else, no records found in TABELF

        //£SQLD – End command – Close the file and remove lock
        £SQLD_FUNFU = "CLOSE"; //Action
        £SQLD_FUNME = ""; // Lock mode (always blank)

        callSQLD();

        return value;
    }

    private String readTabelfName() throws Exception {

        String tabelfName = "";

        //£SQLD – Open the file and take lock
        £SQLD_FUNFU = "OPEN"; //Action
        £SQLD_FUNME = ""; // Lock mode (always blank)
        £SQLDString = "SELECT S$ARAP FROM TABDS00F WHERE S$SETT = 'CRN' AND S$SUBS='" + sqlEscape(N£SUBS) + "'";
        £SQLDTable = "TABDS00F"; // Table name
        callSQLD();

        //£SQLD – Read the entry
        £SQLD_FUNFU = "NXTREC"; //Action
        £SQLD_FUNME = "MAT"; // Lock mode
        callSQLD();

        if (!£SQLD35) {
            if (!£SQLDString.isEmpty()) {
                //Specific data found in TABDS00F
                tabelfName = "TABEL" + £SQLDString.substring(0, 1) + "0F";
                //£SQLD – End command – Close the file and remove lock
                £SQLD_FUNFU = "CLOSE"; //Action
                £SQLD_FUNME = ""; // Lock mode
                callSQLD();
            } else {
                //Specific data not found in TABDS00F. Looking for general data in TABDS00F (S$SUBS = spaces)
                //£SQLD – Open file and take lock
                £SQLD_FUNFU = "OPEN"; //Action
                £SQLD_FUNME = ""; // Lock mode (always blank)
                £SQLDString = "SELECT \"S$ARAP\" FROM \"TABDS00F\" WHERE \"S$SETT\" = 'CRN' AND \"S$SUBS\"='  '";
                £SQLDTable = "TABDS00F"; // Table name
                callSQLD();

                //£SQLD – Read the entry
                £SQLD_FUNFU = "NXTREC"; //Action
                £SQLD_FUNME = "MAT"; // Lock mode
                callSQLD();

                if (!£SQLD35 && !£SQLDString.isEmpty()) {
                    //General data found in TABDS00F
                    tabelfName = "TABEL" + £SQLDString.substring(0, 1) + "0F";
                }

                //£SQLD – End command – Close the file and remove lock
                £SQLD_FUNFU = "CLOSE"; //Action
                £SQLD_FUNME = ""; // Lock mode
                callSQLD();
            }
        } else {
            //Specific data not found in TABDS00F

            //£SQLD – End command – Close the file and remove lock
            £SQLD_FUNFU = "CLOSE"; //Action
            £SQLD_FUNME = ""; // Lock mode
            callSQLD();
        }

        return tabelfName;
    }

    private void callSQLD() throws Exception {
        RpgProgramHelper programHelper = getRpgProgramHelper("B£SQLD01");

        RpgProgramHelper.ProgramEntry entry = programHelper.newProgramEntry();
        entry.setValue("£SQLD_FUNFU", new StringValue(£SQLD_FUNFU, false));
        entry.setValue("£SQLD_FUNME", new StringValue(£SQLD_FUNME, false));
        entry.setValue("£SQLDString", new StringValue(£SQLDString, false));
        entry.setValue("£SQLDTable", new StringValue(£SQLDTable, false));
        entry.setFieldValue("£SQLD_ERROR", "£SQLD35", £SQLD35 ? BooleanValue.Companion.getTRUE() : BooleanValue.Companion.getFALSE());
        entry.setFieldValue("£SQLD_ERROR", "£SQLDCOD",  new IntValue(£SQLDCOD));
        LinkedHashMap<String, Value> output = callProgram("B£SQLD01", entry.getParams());

        RpgProgramHelper.ProgramEntry out = programHelper.newProgramEntryByParams(output);
        £SQLD_FUNFU = out.getValue("£SQLD_FUNFU").asString().getValue();
        £SQLD_FUNME = out.getValue("£SQLD_FUNME").asString().getValue();
        £SQLDString = out.getValue("£SQLDString").asString().getValue();
        £SQLDTable = out.getValue("£SQLDTable").asString().getValue();
        £SQLD35 = out.getFieldValue("£SQLD_ERROR", "£SQLD35").asBoolean().getValue();
        £SQLDCOD = (int) out.getFieldValue("£SQLD_ERROR", "£SQLDCOD").asInt().getValue();
    }

}
