/*
 * Parses setup lines into a variable list or a SchSetup and renders both as XML fragments. The
 * parse methods fill objects owned by the caller instead of returning values, so repeated calls
 * add to the same list or overwrite the same setup.
 */
package com.telbetix.kokos.dsl.scpsch.converter;

import com.telbetix.kokos.sdk.model.data.SchSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.List;
import java.util.Map;

public class SetupConverter {

    public static void parseVariables(String line, List<TelbetixVariable> variables) {
        // The first twelve characters are skipped and quoted key values follow. Only a sch.var
        // key, matched case-insensitively, is used; its value is parsed again as bracketed
        // name(value) pairs, each appended as an SCH variable.
        Map<String, String> args = RegexManager.parseKeyValueBetweenQuotes(line.substring(12));
        args.forEach((key, value) -> {
            switch (key.toLowerCase()) {
                case "sch.var" -> {
                    Map<String, String> keyValueVar =
                            RegexManager.parseKeyValueBetweenBrackets(value);
                    keyValueVar.forEach((varName, varValue) -> {
                        TelbetixVariable var = new TelbetixVariable();
                        var.setName(varName);
                        var.setValue(varValue);
                        var.setType(TelbetixVariable.TelbetixVariableType.SCH);
                        variables.add(var);
                    });
                }
                default -> {}
            }
        });
    }

    public static void parseSchSetup(String line, SchSetup schSetup) {
        // Only the menu key is read, so a later menu line overwrites an earlier one.
        Map<String, String> args = RegexManager.parseKeyValueBetweenQuotes(line.substring(12));
        args.forEach((key, value) -> {
            switch (key.toLowerCase()) {
                case "menu" -> schSetup.setMenu(value);
                default -> {}
            }
        });
    }

    public static String variablesToXml(List<TelbetixVariable> variables) {
        StringBuilder xml = new StringBuilder();
        // An empty list yields an empty string rather than an empty Variables element. Non-SCH
        // variables are skipped, and each SCH one is written back in name(value) form.
        if (!variables.isEmpty()) {
            xml.append("<Variables>");
            for (TelbetixVariable var : variables) {
                if (var.getType().equals(TelbetixVariable.TelbetixVariableType.SCH)) {
                    xml.append("<SetVar Sch.Var=\"").append(var.getName()).append("(").append(var.getValue()).append(")\"").append(" />");
                }
            }
            xml.append("</Variables>");
        }
        return xml.toString();
    }

    public static String schSetupToXml(SchSetup schSetup) {
        StringBuilder xml = new StringBuilder();

        xml.append("<Setup>");
        xml.append("<Program>");
        xml.append("<EXD>");
        // The Setup, Program and EXD wrapper is always written; LAY appears only when a menu was
        // set.
        if (schSetup.getMenu() != null) {
            xml.append("<LAY Menu=\"").append(schSetup.getMenu()).append("\" />");
        }
        xml.append("</EXD>");
        xml.append("</Program>");
        xml.append("</Setup>");

        return xml.toString();
    }
}
