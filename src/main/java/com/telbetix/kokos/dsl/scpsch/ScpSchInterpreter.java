/*
 * Picks a schedule script from the fun's objects and runs its lines into a TelbetixSch.
 * buildScheda first calls getScpSch, which chooses a script name under SCP_SCH and loads its lines
 * through readScpSch or readSubScpSch; both resolve the path with scpSchPath against the app's
 * libraries. interpret then walks those lines, reading lines queued in the interpretation context
 * before the file's remaining lines. Each "::" line, after variable and formula resolution, goes
 * to the shared SchInterpreterManager. getScpSch may rewrite the first object's P and K, and
 * interpret rewrites the fun's component and service, so the fun passed in is changed.
 */
package com.telbetix.kokos.dsl.scpsch;

import com.telbetix.kokos.dsl.config.TelbetixFormulaManager;
import com.telbetix.kokos.dsl.config.TelbetixVariableManager;
import com.telbetix.kokos.dsl.scpsch.manager.SchInterpreterManager;
import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.ScpSch;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Chooses a .sch script under SCP_SCH from the fun's objects, then interprets its "::" lines into
 * a TelbetixSch.
 */
public class ScpSchInterpreter {

    /**
     * Fallback script for an OG object when neither C_<K>.sch nor C_<first two chars of K>.sch
     * exists.
     */
    public static final String GENERIC_OBJECT_LIST_SCH = "OG_CLAS";
    /**
     * Fallback script when neither <T><P>.sch nor <T>.sch exists.
     */
    public static final String GENERIC_OBJECT_SCH = "OG_ISTA";
    /**
     * One manager is created in the constructor and reused for every line of every call.
     */
    private final SchInterpreterManager interpreterManager;

    public ScpSchInterpreter() {
        this.interpreterManager = new SchInterpreterManager();
    }

    public TelbetixSch buildScheda(final Fun fun, ExecutionContext context) throws Exception {
        ScpSch scpsch = getScpSch(fun, context.getApp());
        return interpret(scpsch, fun, context);
    }

    private TelbetixSch interpret(final ScpSch scpsch, Fun funObj, ExecutionContext context) throws Exception {
        try (TelbetixSpan span = new TelbetixSpan()) {
            span.startSpan("Interpret SCH");
            funObj.setComponent("EXD");
            // Replaces the service with the alias key whose registered value equals it; if several
            // keys match, the last one visited wins.
            context.getApp().getRegistry().getAliases().forEach((k, v) -> {
                if (v.equals(funObj.getService())) {
                    funObj.setService(k);
                }
            });

            InterpretationContext interpretationContext = new InterpretationContext();
            TelbetixVariableManager variableManager = new TelbetixVariableManager(funObj, context);
            TelbetixFormulaManager formulaManager = new TelbetixFormulaManager(funObj, context);
            // The variable manager is bound to the first object's T, P and K before any line is
            // resolved.
            variableManager.setupEntity(funObj.getObj1().getT(), funObj.getObj1().getP(), funObj.getObj1().getK());

            interpretationContext.setVariableManager(variableManager);
            interpretationContext.setExecutionApp(context.getApp());
            interpretationContext.setScpsch(scpsch);

            TelbetixSch sch = interpretationContext.getTelbetixSch();
            // The id is left empty, the info is the fun's text and the title is the chosen
            // schedule name.
            sch.setId("");
            sch.setInfo(funObj.toString());
            sch.setTitle(scpsch.getSchName());

            // A copy is consumed, so the ScpSch content itself is not emptied by the loop.
            LinkedList<String> remainingLines = new LinkedList<>(scpsch.getContent());
            // Runs until both the file lines and the lines queued by interpreted commands are used
            // up; queued lines are read first, so a command can insert lines that run before the
            // rest of the file.
            while (!remainingLines.isEmpty() || !interpretationContext.getNewLines().isEmpty()) {
                String line = getNextLine(remainingLines, interpretationContext.getNewLines(), interpretationContext);
                // Lines not starting with "::" after trimming are skipped. Variables are replaced
                // before formulae are resolved, so a formula can use a variable's value.
                if (line.startsWith("::")) {
                    // Resolve variable and formulae then interpret line
                    interpreterManager.interpret(formulaManager.resolveFormulae(variableManager.resolve(line.trim()), context).trim(), interpretationContext);
                }
            }

            return interpretationContext.getTelbetixSch();
        }
    }

    /**
     * Takes from the queued list first, otherwise from the file lines, and records in the context
     * whichever list the line came from, so an interpreter can see or alter what follows. Returns
     * an empty line when both are empty, which the caller's "::" check ignores.
     */
    private String getNextLine(LinkedList<String> remainingLines, List<String> newLines, InterpretationContext context) {
        String line;
        if (!newLines.isEmpty()) {
            line = newLines.removeFirst();
            context.setRemainingLines(newLines);
        } else {
            line = !remainingLines.isEmpty() ? remainingLines.pollFirst() : "";
            context.setRemainingLines(remainingLines);
        }
        return line.trim();
    }

    public ScpSch getScpSch(Fun fun, App env) throws Exception {
        ScpSch scpsch = new ScpSch();
        // Null T, P and K become empty strings so the blank and equals checks below cannot fail on
        // null.
        String t1 = fun.getObj1().getT() != null ? fun.getObj1().getT() : "";
        String p1 = fun.getObj1().getP() != null ? fun.getObj1().getP() : "";
        String k1 = fun.getObj1().getK() != null ? fun.getObj1().getK() : "";
        String k2 = fun.getObj2().getK() != null ? fun.getObj2().getK() : "";
        String k4 = fun.getObj4().getK() != null ? fun.getObj4().getK() : "";

        // A K of "[K1]" is a placeholder: the K1 bracket value from the fun's INPUT, or empty if
        // absent, replaces it and is written back onto the object.
        if ("[K1]".equals(k1)) {
            k1 = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).getOrDefault("K1", "");
            fun.getObj1().setK(k1);
        }

        // Branches are tried in order: object 2 K together with object 4 K selects a sub-schedule
        // inside a script; object 2 K alone selects a whole script; then T "OG"; then lookups by T
        // and P.
        if (!k2.isBlank() && !k4.isBlank()) {
            scpsch.setScriptName(fun.getObj2().getK());
            scpsch.setSchName(fun.getObj4().getK());
            scpsch.setContent(readSubScpSch(scpsch.getScriptName(), scpsch.getSchName(), env));
        } else if (!k2.isBlank()) {
            // J3_SET_STD is named but gets empty content, with no file read.
            if (k2.equals("J3_SET_STD")) {
                scpsch.setScriptName("J3_SET_STD");
                scpsch.setSchName("J3_SET_STD");
                scpsch.setContent(new ArrayList<>());
            } else {
                scpsch.setScriptName(fun.getObj2().getK());
                scpsch.setSchName(fun.getObj2().getK());
                scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
            }
        } else if (t1.equals("OG")) {
            // A non-blank P is merged into K: P "X" and K "YZ" give K "XYZ" with P cleared.
            if (p1 != null && !p1.isBlank()) {
                k1 = p1 + k1;
                fun.getObj1().setP("");
                fun.getObj1().setK(k1);
            }
            if (k1.isBlank() || k1.equals("OG") || SourceManager.findFilePath(env.getLibraries(), Paths.get("SCP_SCH", "C_" + k1 + ".sch")) == null) {
                // Falls back on the first two characters: K "ABC" tries C_AB.sch, and a
                // one-character K is used whole; if that file is also absent, OG_CLAS is used.
                String type = k1.length() > 1 ? k1.substring(0, 2) : k1;
                if (SourceManager.findFilePath(env.getLibraries(), Paths.get("SCP_SCH", "C_" + type + ".sch")) != null) {
                    scpsch.setScriptName("C_" + type);
                    scpsch.setSchName("C_" + type);
                    scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
                } else {
                    scpsch.setScriptName(GENERIC_OBJECT_LIST_SCH);
                    scpsch.setSchName(GENERIC_OBJECT_LIST_SCH);
                    scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
                }
            } else {
                scpsch.setScriptName("C_" + k1);
                scpsch.setSchName("C_" + k1);
                scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
            }
        } else if ((t1 + p1).isBlank() || k1.isBlank()) {
            throw new KokosException(
                "Fun format incorrect for *SCO service. " + "\n" +
                    "Available formats: " + "\n" +
                    "F(EXD;*SCO;) 1([T];[P];[K])" + "\n" +
                    "F(EXD;*SCO;) 2(MB;SCP_SCH;[SCH_NAME])" + "\n" +
                    "F(EXD;*SCO;) 2(MB;SCP_SCH;[SCH_NAME]) 4(;;[SUB_SCH_NAME])");
        } else if (SourceManager.findFilePath(env.getLibraries(), Paths.get("SCP_SCH", (t1 + p1) + ".sch")) != null) {
            scpsch.setScriptName(t1 + p1);
            scpsch.setSchName(t1 + p1);
            scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
        } else if (SourceManager.findFilePath(env.getLibraries(), Paths.get("SCP_SCH", t1 + ".sch")) != null) {
            scpsch.setScriptName(t1);
            scpsch.setSchName(t1);
            scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
        } else {
            scpsch.setScriptName(GENERIC_OBJECT_SCH);
            scpsch.setSchName(GENERIC_OBJECT_SCH);
            scpsch.setContent(readScpSch(scpsch.getScriptName(), env));
        }
        return scpsch;
    }

    public List<String> readScpSch(String scriptName, App env) throws Exception {
        // Keeps lines up to, but not including, the first one containing "::I.SCH", so
        // sub-schedules after it are left out; throws when no library holds the script.
        Path filePath = SourceManager.findFilePath(env.getLibraries(), scpSchPath(scriptName, "Error while trying to read " + scriptName + ".sch"));
        if (filePath != null) {
            List<String> rawLines = Files.readAllLines(filePath);
            List<String> lines = new ArrayList<>();
            for (String rawLine : rawLines) {
                if (rawLine.contains("::I.SCH")) {
                    break;
                }
                lines.add(rawLine);
            }
            return lines;
        }
        throw new KokosException("Error while trying to read " + scriptName + ".sch");
    }

    /**
     * Builds SCP_SCH/<name>.sch and throws with the given message when the normalized path is
     * absolute or leaves SCP_SCH; for example "../X" normalizes to "X.sch" and is refused.
     */
    private static Path scpSchPath(String scriptName, String errorMessage) throws Exception {
        Path base = Paths.get("SCP_SCH");
        Path relative = base.resolve(scriptName + ".sch").normalize();
        if (relative.isAbsolute() || !relative.startsWith(base)) {
            throw new KokosException(errorMessage);
        }
        return relative;
    }


    /**
     * Returns the lines strictly between the first "::I.SCH" line carrying Nam(<schName>) and the
     * next "::I.SCH.END" line. If either marker is missing the result is empty rather than an
     * error; an empty file or a script not found in any library throws.
     */
    public List<String> readSubScpSch(String scriptName, String schName, App env) throws Exception {
        Path filePath = SourceManager.findFilePath(env.getLibraries(), scpSchPath(scriptName, "Sch " + scriptName + " not found"));

        if (filePath != null) {
            List<String> lines = Files.readAllLines(filePath);

            List<String> subSch = new ArrayList<>();
            int i = 0; // index line
            int j = 0; // index subSch line
            int start = 0; // ::I.SCH line
            int end = 0; // ::I.SCH.END line
            boolean findStart = false;
            boolean findEnd = false;

            if (lines.isEmpty()) {
                throw new KokosException("SubSch " + schName + " not found in Sch " + scriptName);
            }

            for (i = 0; i < lines.size(); i++) {
                if (lines.get(i).contains("::I.SCH") && lines.get(i).contains("Nam(" + schName + ")")) {
                    start = i;
                    findStart = true;
                    break;
                }
            }

            if (findStart) {
                // The search starts at the opening line, so an END marker before it is ignored.
                for (i = start; i < lines.size(); i++) {
                    if (lines.get(i).contains("::I.SCH.END")) {
                        end = i;
                        findEnd = true;
                        break;
                    }
                }
            }

            if (findStart && findEnd) {
                for (i = start + 1; i < end; i++, j++) {
                    subSch.add(lines.get(i));
                }
            }
            return subSch;
        } else {
            throw new KokosException("Sch " + scriptName + " not found");
        }
    }
}
