package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

/**
 * {@code ::G.SEZ Pos="A"} starts section A; the component statements that follow fill it.
 */
public class SchSezInterpreter extends SchStatementInterpreter {
    public SchSezInterpreter() {
        handledPrefixes.add(Prefix.G);
        handledCommands.add(Command.SEZ);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        // Skips the seven-character "::G.SEZ" head. Only Pos is taken, case-insensitively. A
        // section with the same id replaces the earlier one.
        Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(line.substring(7));
        for (String key : attributes.keySet()) {
            if (key.equalsIgnoreCase("pos")) {
                context.getSectionsMap().put(attributes.get(key), new SchSection());
                context.setCurrentSectionName(attributes.get(key));
            }
        }
    }
}
