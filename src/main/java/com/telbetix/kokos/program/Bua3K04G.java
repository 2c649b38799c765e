package com.telbetix.kokos.program;

import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.entities.utils.EntityUtils;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

/**
 * How an attribute of an object type shows: an attribute whose type is an entity class has a
 * tooltip (£K04O_TT "1") and is chosen by autocomplete (£K04O_FG "Acp"); any other has neither.
 */
@DocsDopedCopy(copy = "£K04", description = "Graphic form of an object type", changed = false)
public class Bua3K04G extends KokosProgram {

    private static final String PROGRAM_NAME = "B£K04G";

    /**
     * The program's answer for the type of an attribute, as a service asks it.
     */
    public static RpgProgramHelper.ProgramEntry getProgramEntry(KokosService service, OavDefinition oavDefinition) throws Exception {
        RpgProgramHelper helper = service.getRpgProgramHelper(PROGRAM_NAME);
        RpgProgramHelper.ProgramEntry entry = helper.newProgramEntry();
        entry.setFieldValue("£K04DI", "£K04I_TP", new StringValue(oavDefinition.getEntityType(), false));
        entry.setFieldValue("£K04DI", "£K04I_PA", new StringValue(oavDefinition.getEntityParameter(), false));
        return helper.newProgramEntryByParams(service.callProgram(PROGRAM_NAME, entry.getParams()));
    }

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        RpgProgramHelper.ProgramEntry entry = getRpgProgramHelper(PROGRAM_NAME).newProgramEntryByParams(params);
        String entityClass = entry.getFieldValue("£K04DI", "£K04I_TP").asString().getValue().trim()
                + entry.getFieldValue("£K04DI", "£K04I_PA").asString().getValue().trim();
        boolean entity = !entityClass.isEmpty() && EntityUtils.entityExists(context, entityClass);
        entry.setFieldValue("£K04DO", "£K04O_TT", new StringValue(entity ? "1" : "0", false));
        entry.setFieldValue("£K04DO", "£K04O_FG", new StringValue(entity ? "Acp" : "", false));
        return entry.getParams();
    }
}
