/*
 * Decodes entity references through the EntityDecodingManager program and reports each as a row
 * with code, existence, description and object type. DEC.OGG decodes the single object in obj1
 * after rewriting OG and blank-code cases, while DEC.MUL decodes, unchanged, each object listed
 * under the OBJECTS input key. For each object the type, parameter and code are set as program
 * inputs, the program is called, and the trimmed description and an indicator are read back. An
 * indicator of "1" yields existence "0"; any other value yields "1".
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.program.KokosStandardPrograms;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

@DocsService(name = "KS_202_02A")
public class KS_202_02A extends KokosService {

    @DocsServiceMethod(
            component = "EXB",
            function = "DEC.OGG",
            obj1 = @DocsServiceParam(
                    param = "[T1];[P1];[K1]"),
            description = "")
    @ServiceMethod( value = "DEC.OGG")
    public void decodingObject(Fun fun, ExecutionContext context) throws Exception {
        String type = fun.getObj1().getT();
        String parameter = fun.getObj1().getP();
        String code = fun.getObj1().getK();

        // For type OG the parameter is moved into the code, so "OG;XY;" becomes code "XY" with an
        // empty parameter; if both were blank the code becomes "OG".
        if (type.equals("OG")){
            code = parameter+code;
            parameter = "";
            if(code.isBlank()) code = "OG";
        } else {
            // Any other type with a blank code is turned into an OG object whose code is type plus
            // parameter, e.g. "XY;ABC;" becomes "OG;;XYABC".
            if(code.isBlank()){
                code = type+parameter;
                type = "OG";
                parameter = "";
            }
        }

        // A fresh helper and entry are built for each call, so no input values carry over between
        // calls.
        RpgProgramHelper programHelper = getRpgProgramHelper(KokosStandardPrograms.EntityDecodingManager.programName());
        RpgProgramHelper.ProgramEntry entry = programHelper.newProgramEntry();
        entry.setValue("\u00a3DECTP", new StringValue(type, false));
        entry.setValue("\u00a3DECPA", new StringValue(parameter, false));
        entry.setValue("\u00a3DECCD", new StringValue(code, false));

        // The output map is wrapped back into an entry so output fields can be read by structure
        // and field name.
        LinkedHashMap<String, Value> output = callProgram(KokosStandardPrograms.EntityDecodingManager.programName(), entry.getParams());
        RpgProgramHelper.ProgramEntry outputEntry = programHelper.newProgramEntryByParams(output);

        String description = outputEntry.getFieldValue("\u00a3DECDO","\u00a3DECO_DESC").asString().getValue().trim();
        // The indicator is compared with "1" without trimming, unlike the description.
        String in35 = outputEntry.getValue("\u00a3DEC35").asString().getValue();

        //Definition of the columns
        List<TelbetixDataColumn> columns = Arrays.asList(
                TelbetixDataColumnBuilder.builder().name("COD").title("Code").obj("[OGG]").build(),
                TelbetixDataColumnBuilder.builder().name("ESI").title("Existence").obj("V2SI/NO").build(),
                TelbetixDataColumnBuilder.builder().name("DEC").title("Description").build(),
                TelbetixDataColumnBuilder.builder().name("OGG").title("Object").obj("OG").build()
        );
        //Send the columns list
        writeDataColumns(columns);

        String existence = "1";
        if (in35.equals("1")){
            existence = "0";
        }
        //creation of the row
        writeDataRow(TelbetixDataRowBuilder.builder()
                .cell("COD", TelbetixDataCellBuilder.builder().obj(type, parameter, code).build())
                .cell("ESI", TelbetixDataCellBuilder.builder().obj("V2","SI/NO",existence).value(existence).build())
                .cell("DEC", TelbetixDataCellBuilder.builder().objK(description).value(description).build())
                .cell("OGG", TelbetixDataCellBuilder.builder().objK(type+parameter).value(type+parameter).build())
                .build()
        );
    }

    /**
     * Writes the columns before parsing the input, so an empty or missing OBJECTS list yields
     * column definitions with no rows.
     */
    @ServiceMethod( value = "DEC.MUL")
    public void decodingObjects(Fun fun, ExecutionContext context) throws Exception {
        //Definition of the columns
        List<TelbetixDataColumn> columns = Arrays.asList(
                TelbetixDataColumnBuilder.builder().name("COD").title("Code").obj("[OGG]").build(),
                TelbetixDataColumnBuilder.builder().name("ESI").title("Existence").obj("V2SI/NO").build(),
                TelbetixDataColumnBuilder.builder().name("DEC").title("Description").build(),
                TelbetixDataColumnBuilder.builder().name("OGG").title("Object").obj("OG").build()
        );
        //Send the columns list
        writeDataColumns(columns);

        String expression = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "OBJECTS");
        List<FunObject> objects = RegexManager.parseTPKList(expression);

        // Unlike DEC.OGG, each object is passed to the program as parsed, without the OG or
        // blank-code rewriting.
        for (FunObject object : objects) {
            String type = object.getT();
            String parameter = object.getP();
            String code = object.getK();

            // The helper is fetched again for each object, giving each program call its own new
            // entry.
            RpgProgramHelper programHelper = getRpgProgramHelper(KokosStandardPrograms.EntityDecodingManager.programName());
            RpgProgramHelper.ProgramEntry entry = programHelper.newProgramEntry();
            entry.setValue("\u00a3DECTP", new StringValue(type, false));
            entry.setValue("\u00a3DECPA", new StringValue(parameter, false));
            entry.setValue("\u00a3DECCD", new StringValue(code, false));

            LinkedHashMap<String, Value> output = callProgram(KokosStandardPrograms.EntityDecodingManager.programName(), entry.getParams());
            RpgProgramHelper.ProgramEntry outputEntry = programHelper.newProgramEntryByParams(output);

            String description = outputEntry.getFieldValue("\u00a3DECDO","\u00a3DECO_DESC").asString().getValue().trim();
            String in35 = outputEntry.getValue("\u00a3DEC35").asString().getValue();

            // Existence is derived as in DEC.OGG: indicator "1" means "0", anything else "1".
            String existence = "1";
            if (in35.equals("1")){
                existence = "0";
            }
            //creation of one row per object
            writeDataRow(TelbetixDataRowBuilder.builder()
                    .cell("COD", TelbetixDataCellBuilder.builder().obj(type, parameter, code).build())
                    .cell("ESI", TelbetixDataCellBuilder.builder().obj("V2","SI/NO",existence).value(existence).build())
                    .cell("DEC", TelbetixDataCellBuilder.builder().objK(description).value(description).build())
                    .cell("OGG", TelbetixDataCellBuilder.builder().objK(type+parameter).value(type+parameter).build())
                    .build()
            );
        }
    }

}
