/*
 * Dispatches one script statement line to the first interpreter in a fixed list whose handles
 * check accepts it, and runs only that one on the shared context. The list is built once per
 * manager and never changes; interpret keeps no state between calls, so all its effects land in
 * the context passed in.
 */
package com.telbetix.kokos.dsl.scpsch.manager;

import com.telbetix.kokos.dsl.scpsch.interpreters.SchDinInterpreter;
import com.telbetix.kokos.dsl.scpsch.interpreters.SchExdInterpreter;
import com.telbetix.kokos.dsl.scpsch.interpreters.SchFunInterpreter;
import com.telbetix.kokos.dsl.scpsch.interpreters.SchIfInterpreter;
import com.telbetix.kokos.dsl.scpsch.interpreters.SchIncInterpreter;
import com.telbetix.kokos.dsl.scpsch.interpreters.SchOggInterpreter;
import com.telbetix.kokos.dsl.scpsch.interpreters.SchPopInterpreter;
import com.telbetix.kokos.dsl.scpsch.interpreters.SchSchInterpreter;
import com.telbetix.kokos.dsl.scpsch.interpreters.SchSetInterpreter;
import com.telbetix.kokos.dsl.scpsch.interpreters.SchSezInterpreter;
import com.telbetix.kokos.dsl.scpsch.interpreters.SchSubInterpreter;
import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;

import java.util.List;

/**
 * Hands each "::" line to the statement interpreter that handles it; a line none handles is
 * skipped.
 */
public class SchInterpreterManager {

    /**
     * Order decides ties: the first match wins, and an interpreter that lists no suffixes accepts
     * every suffix of its prefix and command, so it takes lines ahead of any later interpreter for
     * them.
     */
    private final List<SchStatementInterpreter> interpreters = List.of(
            new SchSezInterpreter(), new SchSubInterpreter(), new SchSetInterpreter(), new SchFunInterpreter(),
            new SchOggInterpreter(), new SchDinInterpreter(), new SchPopInterpreter(), new SchIfInterpreter(),
            new SchIncInterpreter(), new SchSchInterpreter(), new SchExdInterpreter());

    public void interpret(String line, InterpretationContext context) throws Exception {
        for (SchStatementInterpreter interpreter : interpreters) {
            if (interpreter.handles(line)) {
                // Exceptions thrown by the chosen interpreter propagate unchanged to the caller.
                interpreter.interpret(line, context);
                return;
            }
        }
    }
}
