package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the variables a statement sets: an attribute {@code <type>.Var="N1(v1) N2(v2)"} gives
 * variables N1 and N2 of that type (Sch, Sec, Ssc, Loo).
 */
public class SchVarInterpreter {

    public static List<TelbetixVariable> parseVariableExpression(Map<String, String> attributes) {
        List<TelbetixVariable> variables = new ArrayList<>();
        attributes.forEach((key, value) -> {
            if (key.toLowerCase().endsWith(".var")) {
                RegexManager.parseKeyValueBetweenBrackets(value).forEach((name, varValue) -> {
                    TelbetixVariable variable = new TelbetixVariable();
                    variable.setName(name);
                    variable.setValue(varValue);
                    variable.setType(key.substring(0, key.length() - 4));
                    variables.add(variable);
                });
            }
        });
        return variables;
    }
}
