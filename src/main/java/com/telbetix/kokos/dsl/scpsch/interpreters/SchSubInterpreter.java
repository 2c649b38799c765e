package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchComponent;

import java.util.List;

/**
 * {@code ::G.SUB.EXB} adds a component of type EXB to the current section; the component
 * statements that follow fill it.
 */
public class SchSubInterpreter extends SchStatementInterpreter {
    public SchSubInterpreter() {
        handledPrefixes.add(Prefix.G);
        handledCommands.add(Command.SUB);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        SchComponent component = new SchComponent();
        // Characters 8 to 10 are the type after "::G.SUB.". The section must already exist.
        component.setType(line.substring(8, 11));

        List<SchComponent> components = context.getSectionsMap().get(context.getCurrentSectionName()).getComponents();
        components.add(component);
        context.setCurrentSubId(components.size() - 1);
    }
}
