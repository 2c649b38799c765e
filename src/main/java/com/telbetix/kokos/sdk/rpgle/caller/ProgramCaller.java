package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.jardis.jariko.commons.ResourceProgramFinder;
import com.telbetix.jardis.jariko.commons.UserProgramFinder;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.util.ExtensionDictionary;
import com.telbetix.rpgparser.execution.CommandLineProgram;
import com.telbetix.rpgparser.execution.RunnerKt;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * What a service or program runs with: the fun, its execution context, the stream of the raw
 * answer, the printer of the structured one, and the finders of the programs it calls.
 */
public class ProgramCaller {

    public static final String JAVA_PROGRAMS_PACKAGE = "com.telbetix.kokos.program";

    private final Fun fun;
    private final ExecutionContext executionContext;
    private final OutputStream out;
    private final TelbetixDataStructurePrinter printer;
    private final List<RpgProgramFinder> programFinders;
    private final JavaSystemInterface javaSystemInterface;

    /**
     * @param programFinders the finders of RPGLE sources; null for those of the app: the RPGLE
     *                       folders of its libraries, then those shipped in the resources
     */
    public ProgramCaller(Fun fun, ExecutionContext executionContext, OutputStream out,
                         TelbetixDataStructurePrinter printer, List<RpgProgramFinder> programFinders) {
        this.fun = fun;
        this.executionContext = executionContext;
        this.out = out;
        this.printer = printer;
        this.programFinders = programFinders == null ? defaultProgramFinders(executionContext) : programFinders;
        this.javaSystemInterface = new JavaSystemInterface(List.of(JAVA_PROGRAMS_PACKAGE), this.programFinders, program -> {
            if (program instanceof KokosProgram kokosProgram) {
                kokosProgram.setProgramCaller(this);
            }
        });
    }

    private static List<RpgProgramFinder> defaultProgramFinders(ExecutionContext context) {
        List<String> folders = ExtensionDictionary.getFoldersByExtension(".rpgle").stream().sorted().toList();
        List<RpgProgramFinder> finders = new ArrayList<>();
        for (SourceLibrary library : context.getApp().getLibraries().values()) {
            folders.forEach(folder -> finders.add(new UserProgramFinder(library.getPath().resolve(folder))));
        }
        folders.forEach(folder -> finders.add(new ResourceProgramFinder(folder)));
        return finders;
    }

    public Fun getFun() {
        return fun;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public OutputStream getOut() {
        return out;
    }

    public TelbetixDataStructurePrinter getPrinter() {
        return printer;
    }

    public List<RpgProgramFinder> getProgramFinders() {
        return programFinders;
    }

    public JavaSystemInterface getJavaSystemInterface() {
        return javaSystemInterface;
    }

    /**
     * The parameter layout of a program, from its RPGLE interface source.
     */
    public RpgProgramHelper getRpgProgramHelper(String programName) {
        RpgProgram program = programFinders.stream().map(finder -> finder.findRpgProgram(programName))
                .filter(Objects::nonNull).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Interface of program " + programName + " not found"));
        return new RpgProgramHelper(program);
    }

    /**
     * Calls the Java program of that name, else the RPGLE program the finders know by it.
     */
    public LinkedHashMap<String, Value> callProgram(String programName, LinkedHashMap<String, Value> params) throws Exception {
        Program program = javaSystemInterface.findProgram(programName);
        if (program == null) {
            throw new KokosException("Program " + programName + " not found");
        }
        return program.execute(javaSystemInterface, params);
    }

    /**
     * The program of that name as the interpreter loads it: RPGLE first, else Java.
     */
    public CommandLineProgram getCommandLineProgram(String programName) {
        return RunnerKt.getProgram(programName, javaSystemInterface, programFinders);
    }
}
