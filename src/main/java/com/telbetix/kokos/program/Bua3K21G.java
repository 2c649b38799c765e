/*
 * Records a business event for an RPG caller. execute accepts only function EVE with a blank
 * method; submitEvent then parses the bracketed key/value text in £K21I_EV into a
 * TelbetixBusinessEvent and hands it to EventUtils. Failures are reported through £K21O_35 and the
 * exception message in £K21O_VA.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessEvent;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

@DocsDopedCopy(copy = "£K21", description = "Business Event Management", changed = false)
public class Bua3K21G extends KokosProgram {

    private static final String EVE = "EVE";

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {

        RpgProgramHelper programHelper = getRpgProgramHelper("B£K21G");
        RpgProgramHelper.ProgramEntry programEntry = programHelper.newProgramEntryByParams(params);
        // The error flag is reset to FALSE before any work, so a TRUE left from an earlier call
        // does not survive a successful one.
        programEntry.setFieldValue("£K21DSO", "£K21O_35", BooleanValue.Companion.getFALSE());
        try {
            String function = programEntry.getFieldValue("£K21DSI", "£K21I_FU").asString().getValue().trim();
            if (!function.equals(EVE)) {
                throw new Exception("Function not implemented");
            }
            String method = programEntry.getFieldValue("£K21DSI", "£K21I_ME").asString().getValue().trim();
            // Only a blank method is supported; any non-blank value, such as "X", is rejected.
            if (method.isEmpty() || method.isBlank()) {
                submitEvent(programEntry, context);
            } else {
                throw new Exception("Method not implemented");
            }
        } catch (Exception e) {
            e.printStackTrace();
            programEntry.setFieldValue("£K21DSO", "£K21O_35", BooleanValue.Companion.getTRUE());
            // The exception message becomes the error text the caller sees.
            programEntry.setFieldValue("£K21DSO", "£K21O_VA", new StringValue(e.getMessage(), false));
        }

        return programEntry.getParams();
    }

    private void submitEvent(RpgProgramHelper.ProgramEntry programEntry, ExecutionContext context) throws IOException, TimeoutException {
        Long timestamp = System.currentTimeMillis();
        String event = programEntry.getFieldValue("£K21DSI", "£K21I_EV").asString().getValue().trim();
        // The keys read are TE (event type), UT (user), TS (timestamp), CL (object class), IS
        // (object code) and DT (data); an absent key gives null for its field.
        Map<String, String> eventMap = RegexManager.parseKeyValueBetweenBrackets(event);
        String eventType = eventMap.get("TE");
        String user = eventMap.get("UT");
        // Without a TS entry the event keeps the current time
        if (eventMap.get("TS") != null && !eventMap.get("TS").isBlank()) {
            // A TS value must parse as a long, replacing the System.currentTimeMillis() default;
            // "abc" throws NumberFormatException, which is reported through the error fields.
            timestamp = Long.parseLong(eventMap.get("TS"));
        }
        String objClass = eventMap.get("CL");
        String objCode = eventMap.get("IS");
        String data = eventMap.get("DT");

        // The application comes from the execution context's user, not from the event text.
        TelbetixBusinessEvent businessEvent = new TelbetixBusinessEvent(eventType, context.getUser().getApp(), user,
        timestamp, objClass, objCode, data);
        EventUtils.submitBusinessEvent(businessEvent);

    }
}
