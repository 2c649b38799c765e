/*
 * Turns a G-prefixed DIN statement into one dynamic behaviour and appends it to the component
 * currently being built. The context's current section name and sub id locate that component, so
 * they must already point at it. The quoted key-value attributes fill the behaviour. Variables are
 * parsed from the same attribute map by SchVarInterpreter.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.ComponentDynamism;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.List;
import java.util.Map;

public class SchDinInterpreter extends SchStatementInterpreter {
    public SchDinInterpreter() {
        handledPrefixes.add(Prefix.G);
        handledCommands.add(Command.DIN);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        // Drops the first eight characters, the statement header such as "::G.DIN.", and parses
        // the rest as key="value" pairs.
        Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(line.substring(8));

        Map<String, SchSection> sections = context.getSectionsMap();
        String sectionName = context.getCurrentSectionName();
        int subId = context.getCurrentSubId();

        ComponentDynamism dynamism = new ComponentDynamism();
        dynamism.setVariables(SchVarInterpreter.parseVariableExpression(attributes));

        // Key matching ignores case, and unknown keys are ignored. The event value is lowercased,
        // and the other values are kept as written.
        for (String key : attributes.keySet()) {
            String value = attributes.get(key);
            switch (key.toLowerCase()) {
                case "when" -> dynamism.setEvent(value.toLowerCase());
                // A value such as "A,B" becomes the targets ["A", "B"]. Spaces around the commas
                // are kept, and the list cannot be modified.
                case "where" -> dynamism.setTargets(List.of(value.split(",")));
                case "exec" -> dynamism.setExec(value);
                case "enabled" -> dynamism.setEnabled(value);
                case "focus" -> dynamism.setFocus(value);
            }
        }

        sections.get(sectionName)
                .getComponents()
                .get(subId)
                .getDynamisms()
                .add(dynamism);
    }
}
