/*
 * Creates, updates or deletes an entity for an RPG caller. execute splits £K89I_TP into a type and
 * a parameter and stores them, with the code from £K89I_CD, in instance fields. It sends EXE and
 * FCO alike to exeFunction, which picks the action from the AziExe key of £K89I_PA. Each action
 * opens an EntityManager for the stored type and parameter and closes it when done. Errors surface
 * as the root-cause message in £K89O_VA plus the £K89O_35 flag.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.ExceptionUtils;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsDopedCopy(copy = "£K89", description = "Entity management", changed = false)
public class Bua3K89G extends KokosProgram {

    /**
     * Maps the AziExe code to an action: "01" is insert, "02" update and "04" delete. getAction
     * compares exactly, so " 01" or "03" throws IllegalArgumentException, and its message then
     * reaches £K89O_VA.
     */
    private enum Actions {
        INSERT("01"),
        UPDATE("02"),
        DELETE("04");

        private final String value;

        Actions(String value) {
            this.value = value;
        }

        public static Actions getAction(String actionValue) {
            for (Actions a : Actions.values()) {
                if (a.value.equals(actionValue)) {
                    return a;
                }
            }
            throw new IllegalArgumentException("Value not existing");
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3K89G.class.getName());

    /**
     * execute sets these on each call before any action method reads them, so the action methods
     * get the per-call input through the instance rather than as arguments.
     */
    private String entityType;
    private String entityParameter;
    private String entityCode;


    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {

        RpgProgramHelper rpgProgramHelper = getRpgProgramHelper("B£K89G");
        RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(params);
        String entityClass = programEntry.getValue("£K89I_TP").asString().getValue();
        entityCode = programEntry.getValue("£K89I_CD").asString().getValue();
        // The first two characters are the type and the rest is the parameter: "CNCLI" gives "CN"
        // and "CLI", and "CN" gives "CN" and "". A single character is used whole, with an empty
        // parameter.
        entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
        entityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "";

        try {
            // The function is trimmed and upper-cased, so "exe " also matches; EXE and FCO take
            // the same path.
            switch (programEntry.getValue("£K89I_FU").asString().getValue().trim().toUpperCase()) {
                case "EXE":
                    exeFunction(programEntry, context);
                    break;
                case "FCO":
                    exeFunction(programEntry, context);
                    break;
                default:
                    throw new Exception("Function not implemented");
            }
        } catch (Exception e) {
            LOGGER.error("B£K89G exception", e);
            // The message of the root cause is reported, rather than that of any exception
            // wrapping it.
            programEntry.setValue("£K89O_VA", new StringValue(ExceptionUtils.getRootCause(e).getMessage(), false));
            programEntry.setValue("£K89O_35", BooleanValue.Companion.getTRUE());
        }

        return programEntry.getParams();
    }

    private void exeFunction(RpgProgramHelper.ProgramEntry programEntry, ExecutionContext context) throws Exception {
        String aziExe = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(programEntry.getValue("£K89I_PA").asString().getValue(),"AziExe");
        switch (Actions.getAction(aziExe)) {
            case INSERT:
                insert(programEntry, context);
                break;
            case UPDATE:
                update(programEntry, context);
                break;
            case DELETE:
                delete(programEntry, context);
                break;
            default:
                throw new Exception("AziExe not supported");
        }
    }

    private void delete(RpgProgramHelper.ProgramEntry programEntry, ExecutionContext context) throws Exception {
        try (EntityManager em = new EntityManager(context, entityType, entityParameter)) {
            em.delete(new EntityContext(), entityCode);
        }
    }

    private void insert(RpgProgramHelper.ProgramEntry programEntry, ExecutionContext context) throws Exception {
        // InzDat is itself bracketed key/value text; it is parsed into the attribute map passed to
        // the entity manager.
        String inzDat = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(programEntry.getValue("£K89I_PA").asString().getValue(),"InzDat");
        Map<String, String> oavValues = RegexManager.parseKeyValueBetweenBrackets(inzDat);
        try (EntityManager em = new EntityManager(context, entityType, entityParameter)) {
            Entity entity = em.create(new EntityContext(), entityCode, oavValues);
            // The code of the created entity, as returned by the entity manager, is written back
            // into the input field £K89I_CD for the caller.
            programEntry.setValue("£K89I_CD", new StringValue(entity.getCode(), false));
        }
    }

    private void update(RpgProgramHelper.ProgramEntry programEntry, ExecutionContext context) throws Exception {
        String inzDat = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(programEntry.getValue("£K89I_PA").asString().getValue(),"InzDat");
        Map<String, String> oavValues = RegexManager.parseKeyValueBetweenBrackets(inzDat);
        try (EntityManager em = new EntityManager(context, entityType, entityParameter)) {
            // Update passes the code and the attribute map, while delete passes only the code.
            em.update(new EntityContext(), entityCode, oavValues);
        }
    }
}
