/*
 * Runs a list of funs read from a .set script in the SCP_SET folder, named by obj1's K. The name
 * is checked to stay inside SCP_SET and the file is located in the app's libraries. Each line is
 * trimmed and resolved through a TelbetixVariableManager built from this fun and context, and
 * lines marked ::FUN become funs. The funs then run in script order through the context, with the
 * reply type chosen by each fun's text prefix, and a timing message is written and logged per fun.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.dsl.config.TelbetixVariableManager;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "KS_191_04", description = "Fun list executor")
public class KS_191_04 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_191_04.class.getName());
    /**
     * Marker that opens a fun line. The fun text starts one character after it, so "::FUN EXB;..."
     * yields "EXB;...".
     */
    private static final String FUN_STMT = "::FUN";

    @ServiceMethod("EXE.FUN")
    @DocsServiceMethod(
            component = "FBK",
            function = "EXE.FUN",
            obj1 = @DocsServiceParam(param = "MB;SCP_SET;[scriptName]"),
            description = ""
    )
    public void executeProgram(Fun fun, ExecutionContext context) throws Exception {

        String scriptName = fun.getObj1().getK();

        TelbetixVariableManager variableManager = new TelbetixVariableManager(fun, context);

        Path sourcePath = Paths.get("SCP_SET", scriptName + ".set");

        // Normalizing resolves ".." before the check. A name such as "../x" that would leave
        // SCP_SET, or one that reduces to SCP_SET itself, is reported as not found.
        Path normalizedSourcePath = sourcePath.normalize();
        if (!normalizedSourcePath.startsWith(Paths.get("SCP_SET")) || normalizedSourcePath.equals(Paths.get("SCP_SET"))) {
            throw new Exception("Script " + scriptName + " not found");
        }

        // The relative sourcePath is searched across the app's libraries, not under a fixed root.
        Path source = SourceManager.findFilePath(context.getApp().getLibraries(), sourcePath);

        LOGGER.info("Executing funList from script: {}", scriptName);

        ArrayList<Fun> funList = parseScript(source, variableManager);

        for (Fun f : funList) {
            long start, end, serverTime;
            // The prefix of the fun's text decides the reply type: EXB reads a data table, TRE a
            // data tree, and anything else a feedback. Each one carries debug info with the
            // execution time measured by the called side.
            if (f.toString().startsWith("EXB")) {
                start = System.currentTimeMillis();
                TelbetixDataTable ds = context.executeFun(f, TelbetixDataTable.class);
                end = System.currentTimeMillis();
                serverTime = ds.getDebugInfo().getExecutionTime_ms();
            } else if (f.toString().startsWith("TRE")) {
                start = System.currentTimeMillis();
                TelbetixDataTree ds = context.executeFun(f, TelbetixDataTree.class);
                end = System.currentTimeMillis();
                serverTime = ds.getDebugInfo().getExecutionTime_ms();
            } else {
                start = System.currentTimeMillis();
                TelbetixFeedback ds = context.executeFun(f, TelbetixFeedback.class);
                end = System.currentTimeMillis();
                serverTime = ds.getDebugInfo().getExecutionTime_ms();
            }

            // The two timings differ: end minus start is the wall time around executeFun here, and
            // serverTime is what the callee recorded. For example, 120 ms here against 95 ms
            // server time leaves 25 ms spent outside the callee.
            String outputString = "Executed fun: " + f + " in " + (end - start) + " ms -- Server Time: " + serverTime + " ms";

            TelbetixMessage msg = new TelbetixMessage();
            msg.setGravity(TelbetixMessage.TelbetixMessageGravity.INFO);
            msg.setMode(TelbetixMessage.TelbetixMessageMode.TN);
            msg.setMessage(outputString);

            writeMessage(msg);
            LOGGER.info(outputString);
        }

    }

    /**
     * Variables are resolved on every line before the marker test. Lines that do not start with
     * ::FUN after trimming and resolution, such as blank or descriptive lines, add nothing to the
     * list.
     */
    private ArrayList<Fun> parseScript(Path source, TelbetixVariableManager variableManager) throws Exception {
        ArrayList<Fun> funList = new ArrayList<>();

        for (String s : Files.readAllLines(source)) {

            String line = s.trim();
            line = variableManager.resolve(line);

            if (line.startsWith(FUN_STMT)) {
                // The extra 1 skips the separator after the marker. For "::FUN TRE;X" this gives
                // substring(6), which is "TRE;X".
                line = line.substring(FUN_STMT.length() + 1);
                Fun f = Fun.fromString(line);
                funList.add(f);
            }

        }
        return funList;
    }
}
