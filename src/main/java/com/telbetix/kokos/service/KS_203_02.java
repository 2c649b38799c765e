/*
 * Turns a spotlight command typed by the user into a FUN string and returns it as the fun of a
 * single data node. Commands are tried in a fixed order, and input matching none of them yields a
 * node with an empty fun.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;

@DocsService(name = "KS_203_02", description = "Spotlight service")
public class KS_203_02 extends KokosService {

    /**
     * The placeholder receives the schema name, for example "F(EXD;*SCO;) 2(MB;SCP_SCH;FOO)".
     */
    private static final String SCH_CMD_FUN_PATTERN = "F(EXD;*SCO;) 2(MB;SCP_SCH;%s)";

    private static final String EDT_CMD_FUN_PATTERN = "F(EXD;*SCO;) 1(MB;%s;%s)";


    @ServiceMethod("CAR.LIS")
    @DocsServiceMethod(
            component = "TRE",
            function = "CAR.LIS",
            description = "Returns the relative FUN of the commnad",
            input = @DocsServiceParam(optional = false, param = "FST", description = "command")
    )
    public void spotlightService(Fun fun, ExecutionContext context) throws Exception {
        // Drops four leading characters and one trailing one, so "FST(SCH foo)" becomes "SCH foo";
        // an INPUT shorter than five characters throws StringIndexOutOfBoundsException.
        String input = fun.getINPUT().substring(4, fun.getINPUT().length() - 1).trim();

        String exec = "";

        // This prefix check is case-sensitive, and the FUN is passed through untouched.
        if (input.startsWith("F(")) {
            exec = input;
        } else if (input.toUpperCase().startsWith("SCH ")) {
            exec = String.format(SCH_CMD_FUN_PATTERN, input.substring(4).toUpperCase());
        } else if (input.equalsIgnoreCase("STRDBG") || input.equalsIgnoreCase("JARDIS")) {
            exec = String.format(SCH_CMD_FUN_PATTERN, "KS_191_06");
        } else if (input.toUpperCase().startsWith("BATCH") || input.toUpperCase().startsWith("WRKJOBSCDE")) {
            exec = String.format(SCH_CMD_FUN_PATTERN, "BATCH");
        } else if (input.toUpperCase().startsWith("EDT ")) {
            // Splitting on single spaces means "EDT P1 N1" gives "F(EXD;*SCO;) 1(MB;P1;N1)", while
            // a doubled space yields extra parts and the syntax error.
            String[] args = input.split(" ");
            if (args.length == 3) {
                exec = String.format(EDT_CMD_FUN_PATTERN, args[1], args[2]);
            } else {
                throw new Exception("Syntax of EDT command is wrong. EDT [MB Parameter] [MB Name]");
            }
        } else if (input.equalsIgnoreCase("EL")) {
            exec = "F(EXB;KS_191_05B;LBL.JOB)";
        }

        writeDataNode(TelbetixDataNodeBuilder.builder().fun(exec).build(), false);
    }
}
