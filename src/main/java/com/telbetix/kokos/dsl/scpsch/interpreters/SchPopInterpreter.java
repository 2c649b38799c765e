/*
 * Collects popup buttons for the schema through an I-prefixed POP statement. INI starts a fresh
 * list on the context. Each line with any other suffix parses one button and appends it to the
 * context's current list. END attaches that list to the schema. INI must therefore come before the
 * button lines, and END after them.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class SchPopInterpreter extends SchStatementInterpreter {

    public SchPopInterpreter() {
        handledPrefixes.add(Prefix.I);
        handledCommands.add(Command.POP);
        handledSuffixes.add(Suffix.INI);
        handledSuffixes.add(Suffix.END);
        handledSuffixes.add(Suffix.NULL);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        Suffix suffix = getSuffix(line);

        ArrayList<TelbetixDataNode> buttons = context.getButtons();
        TelbetixSch sch = context.getTelbetixSch();

        // The suffix names are compared as text. The inner switch then chooses between resetting
        // the list and attaching it to the schema.
        if (suffix.toString().equals("INI") || suffix.toString().equals("END")) {
            switch (suffix) {
                case INI -> context.setButtons(new ArrayList<>());
                case END -> sch.setButtons(buttons);
            }
        } else {
            buildButtons(line, buttons);
        }

    }

    private void buildButtons(String line, ArrayList<TelbetixDataNode> buttons) {
        Properties settings = new Properties();

        // Skips "I.POP" and one more character, then turns `" ` into a comma and removes the
        // quotes. For example, `Tip="CN" Des="Hi"` becomes "Tip=CN,Des=Hi". A value that contains
        // a comma is split into separate pairs.
        String params = line.substring(line.indexOf("I.POP") + 6).replace("\" ", ",");
        params = params.replace("\"", "");
        String pairs[] = params.split(",");

        for (String s : pairs) {
            String pair = s.trim();
            // A pair with no "=" is stored with an empty value. Only the text between the first
            // and second "=" is kept as the value.
            String[] keyValue = pair.split("=");
            if (keyValue.length == 1)
                settings.put(keyValue[0].toLowerCase().trim(), "");
            else
                settings.put(keyValue[0].toLowerCase().trim(), keyValue[1]);
        }

        TelbetixDataNode button = new TelbetixDataNode();
        TelbetixDataObj obj = new TelbetixDataObj();

        // Properties stores its entries in a hash table, so they are applied in no fixed order.
        // Keys that repeat after lowercasing keep the last value read.
        for (Map.Entry<Object, Object> entry : settings.entrySet() ) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            switch (key) {
                case "tip" -> obj.setT(value);
                case "par" -> obj.setP(value);
                case "cod" -> obj.setK(value);
                case "des" -> button.setValue(value);
                case "icon" -> button.setIcon(value);
                case "exe" -> button.setFun(value);
            }
        }

        button.setObj(obj);
        buttons.add(button);
    }
}
