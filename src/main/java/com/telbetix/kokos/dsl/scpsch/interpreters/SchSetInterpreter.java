/*
 * Stores the quoted key-value attributes of a G-prefixed SET statement as setup of the component
 * currently being built. The setup is keyed by the three-letter suffix, except that UCF is stored
 * under "SCH".
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class SchSetInterpreter extends SchStatementInterpreter {
    public SchSetInterpreter() {
        handledPrefixes.add(Prefix.G);
        handledCommands.add(Command.SET);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        // In a line such as "::G.SET.XYZ ...", characters 8 to 11 are the suffix XYZ, which names
        // the component being set up.
        String component = line.substring(8, 11);

        if(getSuffix(line) == Suffix.UCF)
            component = "SCH";

        Map<String, SchSection> sections = context.getSectionsMap();
        String sectionName = context.getCurrentSectionName();
        int subId = context.getCurrentSubId();

        // The attributes start right after that suffix.
        Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(
                line.substring(11)
        );

        sections.get(sectionName)
                .getComponents()
                .get(subId)
                .setComponentSetup(
                        component,
                        attributes
                );
    }
}
