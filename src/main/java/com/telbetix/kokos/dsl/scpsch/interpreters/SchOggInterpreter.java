/*
 * Adds one data node, parsed from a D-prefixed OGG statement, to the data tree of the component
 * currently being built. The tree is created the first time it is needed. Bracketed arguments set
 * the node's object (T, P, K), its value (D), its fun (E) and an optional icon (IT, IP, IK).
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class SchOggInterpreter extends SchStatementInterpreter {
    public SchOggInterpreter() {
        handledPrefixes.add(Prefix.D);
        handledCommands.add(Command.OGG);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        Map<String, SchSection> sectionsMap = context.getSectionsMap();
        String sectionName = context.getCurrentSectionName();
        int subId = context.getCurrentSubId();

        // Repeated OGG lines for the same component all append to the tree created by the first
        // one.
        if(sectionsMap.get(sectionName)
                .getComponents()
                .get(subId).getData() == null) {
            sectionsMap.get(sectionName)
                    .getComponents()
                    .get(subId)
                    .setData(new TelbetixDataTree());
        }

        TelbetixDataNode node = parseDataTree(line);

        sectionsMap.get(sectionName)
                .getComponents()
                .get(subId)
                .getData()
                .asTelbetixDataTree()
                .getChildren()
                .add(node);
    }

    private TelbetixDataNode parseDataTree(String line) {
        // Skips the seven-character header "::D.OGG" and parses the rest as key(value) pairs.
        Map<String, String> args = RegexManager.parseKeyValueBetweenBrackets(
                line.substring(7)
        );

        TelbetixDataNode node = new TelbetixDataNode();
        TelbetixDataObj obj = new TelbetixDataObj();
        // T, P and K default to empty strings, while the icon fields stay null unless they are
        // given. This difference drives the icon check below.
        obj.setT("");
        obj.setP("");
        obj.setK("");
        TelbetixDataObj objIcon = new TelbetixDataObj();

        args.forEach((key , value) -> {
            // Key matching ignores case, and unknown keys are ignored.
            switch (key.toLowerCase()) {
                case "t" -> obj.setT(value);
                case "p" -> obj.setP(value);
                case "k" -> obj.setK(value);
                case "d" -> node.setValue(value);
                case "e" -> node.setFun(value);
                case "it" -> objIcon.setT(value);
                case "ip" -> objIcon.setP(value);
                case "ik" -> objIcon.setK(value);
            }
        });

        node.setObj(obj);

        // The icon is set only when at least one icon part was given, and missing parts become
        // empty. For example, IT(X) with IK(Y) gives "X;;Y".
        if(objIcon.getT() != null || objIcon.getP() != null || objIcon.getK() != null) {
            node.setIcon(
                    String.format(
                            "%s;%s;%s",
                            objIcon.getT() != null ? objIcon.getT() : "",
                            objIcon.getP() != null ? objIcon.getP() : "",
                            objIcon.getK() != null ? objIcon.getK() : ""
                    )
            );
        }

        return node;
    }
}
