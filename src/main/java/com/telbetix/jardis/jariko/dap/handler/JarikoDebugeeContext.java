/*
 * Holds what the debugger needs in order to load and run an RPG program: the parser configuration,
 * system interface, program finders, a name-to-URI source resolver, the job id and a map from
 * source reference ids to URIs. createCommandLineProgram and execute use the hooks installed by
 * debuggable when they are set. Without those hooks, they use the Jariko runner defaults.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.rpgparser.execution.CommandLineParms;
import com.telbetix.rpgparser.execution.CommandLineProgram;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.RunnerKt;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public class JarikoDebugeeContext {
    private final Configuration configuration;
    private final JavaSystemInterface javaSystemInterface;
    private final List<RpgProgramFinder> programFinders;
    private final Function<String, URI> sourceUriSupplier;
    /**
     * Optional hooks set by debuggable; while they are null, createCommandLineProgram and execute
     * use the runner defaults.
     */
    private BiFunction<JarikoDebugeeContext, String, CommandLineProgram> loadable;
    private BiFunction<JarikoDebugeeContext, CommandLineProgram, CommandLineParms> executable;
    private String jobId;
    private final Map<Integer, URI> sourceReferenceIds = new HashMap<>();

    public JarikoDebugeeContext(Configuration jarikoConfiguration,
                                JavaSystemInterface javaSystemInterface,
                                List<RpgProgramFinder> programFinders,
                                Function<String, URI> sourceUriSupplier) {
        this.configuration = jarikoConfiguration;
        this.javaSystemInterface = javaSystemInterface;
        this.programFinders = programFinders;
        this.sourceUriSupplier = sourceUriSupplier;
    }

    public JarikoDebugeeContext(Configuration jarikoConfiguration,
                                JavaSystemInterface javaSystemInterface,
                                List<RpgProgramFinder> programFinders) {
        this.configuration = jarikoConfiguration;
        this.javaSystemInterface = javaSystemInterface;
        this.programFinders = programFinders;
        // Uses a method reference rather than the list itself, so the supplier reads the finders
        // through this context each time it is used.
        this.sourceUriSupplier = JarikoUtils.sourceUriSupplier(this::getProgramFinders);
    }

    /**
     * Must be called before createCommandLineProgram or execute for the hooks to take effect;
     * passing null restores the defaults.
     */
    public void debuggable(BiFunction<JarikoDebugeeContext, String, CommandLineProgram> loadable, BiFunction<JarikoDebugeeContext, CommandLineProgram, CommandLineParms> executable) {
        this.loadable =  loadable;
        this.executable = executable;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public JavaSystemInterface getJavaSystemInterface() {
        return javaSystemInterface;
    }

    public List<RpgProgramFinder> getProgramFinders() {
        return programFinders;
    }

    public Function<String, URI> getSourceUriSupplier() {
        return sourceUriSupplier;
    }

    public BiFunction<JarikoDebugeeContext, String, CommandLineProgram> getLoadable() {
        return loadable;
    }

    public BiFunction<JarikoDebugeeContext, CommandLineProgram, CommandLineParms> getExecutable() {
        return executable;
    }

    public String getJobId() {
        // Returns "" instead of null while no job id has been set.
        return jobId == null ? "" : jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    CommandLineProgram createCommandLineProgram(String programName) {
        if (loadable == null) {
            // Default loading resolves the program name through the runner against this context's
            // system interface and finders.
            return RunnerKt.getProgram(programName, javaSystemInterface, programFinders);
        } else {
            return loadable.apply(this, programName);
        }
    }

    CommandLineParms execute(CommandLineProgram commandLineProgram) {
        if (executable == null) {
            // The default run passes a single empty-string parameter together with this context's
            // configuration.
            return commandLineProgram.singleCall(Collections.singletonList(""), configuration);
        } else {
            return executable.apply(this, commandLineProgram);
        }
    }

    public Map<Integer, URI> getSourceReferenceIds() {
        // Returns the live map, so callers add and read entries directly on it.
        return sourceReferenceIds;
    }
}
