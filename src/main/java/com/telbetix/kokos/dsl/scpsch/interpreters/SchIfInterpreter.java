/*
 * Expands an IF block in place inside the context's remaining lines. It reads F1, F2 and an
 * operator from the OPE line. It then consumes every line up to the matching "::I.IF.END" and puts
 * back only the lines of the branch the comparison selects. A nested OPE line inside the block
 * restores what was read so far and recursively reduces the inner block first. Scanning then
 * restarts from the same position.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.config.TelbetixVariableManager;
import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;

import java.util.ArrayList;
import java.util.List;

public class SchIfInterpreter extends SchStatementInterpreter {

    /**
     * The operator text passed to each constant is not stored. getOperationByValue is the only
     * mapping from text to constant.
     */
    public enum Operations {
        EQUAL("="), NOTEQUAL("<>");

        private Operations(String value) {
        }

        /**
         * Any text other than "=" or "<>" gives null. The whole block is then dropped.
         */
        public static Operations getOperationByValue(String value) {
            return switch (value) {
                case "=" -> EQUAL;
                case "<>" -> NOTEQUAL;
                default -> null;
            };
        }
    }

    public SchIfInterpreter() {
        handledPrefixes.add(Prefix.I);
        handledCommands.add(Command.IF);
        handledSuffixes.add(Suffix.OPE);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {

        // Puts the OPE line back at the head of the list, so that parse, which always starts by
        // removing the line at its given index, works the same for outer and nested calls.
        context.getRemainingLines().addFirst(line);
        parse(line, context.getRemainingLines(), 0, context.getVariableManager());

    }

    // Consumes the lines up to ::I.IF.END and puts back only those of the branch that applies
    private void parse(String line, List<String> lines, int i, TelbetixVariableManager variableManager) throws Exception {

        boolean elseStatement = false;
        int ifPosition = i;
        ArrayList<String> trueLines = new ArrayList<>();
        ArrayList<String> otherLines = new ArrayList<>();
        ArrayList<String> oldLines = new ArrayList<>();
        // Each operand is the text between "F1(", "F2(" or "OP(" and the next ")". For "F1(A)
        // F2(B) OP(<>)", f1 is "A", f2 is "B" and op is NOTEQUAL.
        String f1 = line.substring(line.indexOf("F1(") + 3, line.indexOf(")", line.indexOf("F1(") + 3));
        String f2 = line.substring(line.indexOf("F2(") + 3, line.indexOf(")", line.indexOf("F2(") + 3));
        Operations op = Operations.getOperationByValue(line.substring(line.indexOf("OP(") + 3, line.indexOf(")", line.indexOf("OP(") + 3)));
        String command = "";


        lines.remove(i);

        while (!command.equals("::I.IF.END")) {

            // Each pass reads the line at index i, which earlier removals have moved there. If no
            // END line follows, this eventually reads past the end of the list and throws.
            line = lines.get(i).trim();
            command = "";

            if (line.startsWith("::")) {
                // The first ten characters identify ELS, END and OPE. Only lines starting with
                // "::" have their variables resolved and are kept in a branch. Other lines inside
                // the block are removed and not put back.
                command = line.trim().substring(0, 10);

                line = variableManager.resolve(line);

                if (command.equals("::I.IF.ELS")) {
                    elseStatement = true;
                }


                if (!command.equals("::I.IF.ELS") && !command.equals("::I.IF.END")) {
                    if (elseStatement == true) {
                        otherLines.add(line);
                    } else {
                        trueLines.add(line);
                    }
                }

            }

            if (command.equals("::I.IF.OPE")) {
                // Nested IF: restore the lines read so far and resolve the inner block first
                trueLines.clear();
                otherLines.clear();
                // ifPosition equals i plus the number of lines consumed, so after oldLines is
                // reinserted the nested OPE line sits exactly at ifPosition.
                lines.addAll(i, oldLines);
                oldLines.clear();
                elseStatement = false;
                parse(line, lines, ifPosition, variableManager);
                ifPosition = i;
            } else {
                // Every consumed line is recorded, in its trimmed and resolved form, so that a
                // nested IF can restore the block's start.
                oldLines.add(line);
                lines.remove(i);
                ifPosition++;
            }


        }

        // Decidi se aggiungere le linee
        switch (op) {
            // With no recognized operator, neither branch is put back.
            case null -> {
            }
            case EQUAL -> {
                if (f1.equals(f2)) {
                    // Comparison is exact and case-sensitive. The kept lines go where the IF line
                    // stood, because the whole block was removed starting at i.
                    lines.addAll(i, trueLines);
                } else {
                    lines.addAll(i, otherLines);
                }
            }
            case NOTEQUAL -> {
                if (!f1.equals(f2)) {
                    lines.addAll(i, trueLines);
                } else {
                    lines.addAll(i, otherLines);
                }
            }
        }

    }


}
