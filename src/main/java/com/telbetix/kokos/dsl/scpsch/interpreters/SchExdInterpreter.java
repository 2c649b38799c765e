/*
 * Reads the title attribute of an S-prefixed EXD.LAY statement into the schema held by the
 * context.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class SchExdInterpreter extends SchStatementInterpreter {

    public SchExdInterpreter() {
        handledPrefixes.add(Prefix.S);
        handledCommands.add(Command.EXD);
        handledSuffixes.add(Suffix.LAY);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        TelbetixSch sch = context.getTelbetixSch();

        // The offset 12 skips a header such as "::S.EXD.LAY ". The key is compared without regard
        // to case, and every other key is ignored.
        Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(line.substring(12));
        for (String key : attributes.keySet()) {
            String value = attributes.get(key);
            if (key.equalsIgnoreCase("title"))
                sch.setTitle(value);
        }

        context.setTelbetixSch(sch);
    }
}
