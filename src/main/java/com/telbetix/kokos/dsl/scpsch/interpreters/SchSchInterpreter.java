package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchSection;

import java.util.Map;

public class SchSchInterpreter extends SchStatementInterpreter {
    public SchSchInterpreter() {
        handledPrefixes.add(Prefix.D);
        handledPrefixes.add(Prefix.I);
        handledCommands.add(Command.SCH);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        Prefix prefix = getPrefix(line);

        Map<String, SchSection> sectionsMap = context.getSectionsMap();
        String sectionName = context.getCurrentSectionName();
        int subId = context.getCurrentSubId();

        switch (prefix) {
            case D -> buildSubSchJson(
                    context.getScpsch().getScriptName(),
                    line,
                    sectionsMap,
                    sectionName,
                    subId
            );
            case I -> {
                context.getRemainingLines().clear();
                context.getNewLines().clear();
            }
        }
    }

    private void buildSubSchJson(String scriptName, String line, Map<String, SchSection> sections,
                                 String sectionName, int subId) {
        // Nam is the text between "Nam(" and the first ")" in the line. For "::D.SCH Nam(DET)"
        // this gives "DET", and the fun becomes "F(EXD;*SCO;) 2(MB;SCP_SCH;<script name>)
        // 4(;;DET)".
        String nam = line.substring(line.indexOf("Nam(") + 4, line.indexOf(")"));

        String subSchFun = "F(EXD;*SCO;) 2(MB;SCP_SCH;"
                + scriptName +
                ") 4(;;" + nam + ")";
        sections.get(sectionName)
                .getComponents()
                .get(subId)
                .setFun(subSchFun);

    }
}
