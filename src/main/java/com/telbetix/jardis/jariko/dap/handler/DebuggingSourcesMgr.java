/*
 * Creates and caches the DebuggingSource objects for programs, copies and procedures, keyed by
 * short name. Each kind has a different key: a program name, a copy name, or "program.function".
 * Every source is handed the same counter, which starts at 1, as its supplier of unique reference
 * ids. Program sources get callbacks that build compilation units and that register each copy they
 * include. Those copies are kept in a separate list so that lookup by id can find them too.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyInProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyStatementsHolder;
import com.telbetix.jardis.jariko.dap.model.DebuggingFunction;
import com.telbetix.jardis.jariko.dap.model.DebuggingProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingSource;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggingSourcesMgr {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebuggingSourcesMgr.class);
    /**
     * Map source names (programs, copies, functions) and DebuggingSource
     * WARNING!!! It doesn't contain Canonical pathnames!!!
     */
    private final Map<String, DebuggingSource> nameToDebuggingSource = new HashMap<>();

    /**
     * Holds each copy-in-program instance registered by a program; these are not in the name map,
     * and the id lookup falls back to this list.
     */
    private final List<DebuggingCopyInProgram> debuggingCopyInPrograms = new ArrayList<>();
    private final SystemInterface systemInterface;
    /**
     * Shared id counter: each getAndIncrement call returns 1, 2, 3 and so on across all kinds of
     * source.
     */
    private final AtomicInteger atomicInteger = new AtomicInteger(1);
    private final JarikoDebugeeContext jarikoDebuggeeContext;
    private final Function<String, Source> sourceSupplier;

    public DebuggingSourcesMgr(JarikoDebugeeContext jarikoDebuggeeContext, Function<String, Source> sourceSupplier) {
        systemInterface = jarikoDebuggeeContext.getJavaSystemInterface();
        this.sourceSupplier = sourceSupplier;
        this.jarikoDebuggeeContext = jarikoDebuggeeContext;
    }

    public Function<String, Source> getSourceSupplier() {
        return sourceSupplier;
    }

    /**
     * Looks up the debugging source by the path of the given Source.
     */
    public DebuggingSource getDebuggingSource(Source source) {
        return getDebuggingSource(source.getPath());
    }

    public DebuggingSource getDebuggingSource(String path) {

        boolean isCopy = JarikoUtils.isCopy(path);
        // A copy path is reduced to the copy name and any other path to the program name; this
        // short name is both the cache key and the argument to sourceSupplier.
        String programName = isCopy ? JarikoUtils.extractCopyName(path) : JarikoUtils.extractProgramName(path);
        // The supplier is called on every lookup, including when the map already holds an entry.
        Source source = sourceSupplier.apply(programName);
        DebuggingSource debuggingSource;

        if ((debuggingSource = nameToDebuggingSource.get(programName)) == null) {
            if (isCopy) {
                debuggingSource = new DebuggingCopyStatementsHolder(
                    source,
                    programName,
                    this.atomicInteger::getAndIncrement
                );
            } else {
                debuggingSource = new DebuggingProgram(
                    source,
                    programName,
                    this.atomicInteger::getAndIncrement,
                    systemInterface,
                    this::createCompilationUnitProgram,
                    sourceSupplier,
                    this::handleDebuggingCopyCreationByProgram
                );
            }
            nameToDebuggingSource.put(programName, debuggingSource);
        }
        return debuggingSource;
    }

    public DebuggingSource getDebuggingSource(String programName, String functionName, ISymbolTable symbolTable) {
        // For example, program "MAIN" and function "CALC" give the key "MAIN.CALC".
        String sourceLookupName = programName + "." + functionName;
        DebuggingSource debuggingSource;
        if ((debuggingSource = nameToDebuggingSource.get(sourceLookupName)) == null) {
            debuggingSource = new DebuggingFunction(
                sourceSupplier.apply(programName),
                (DebuggingProgram) nameToDebuggingSource.get(programName),
                sourceLookupName,
                this.atomicInteger::getAndIncrement,
                systemInterface,
                symbolTable,
                this::createCompilationUnitFunction
            );
        }
        nameToDebuggingSource.put(sourceLookupName, debuggingSource);
        return debuggingSource;
    }

    public DebuggingSource getDebuggingSource(int uniqueReferenceId) {
        // Scans every cached source, so the cost grows with the number of sources.
        Optional<DebuggingSource> foundDebuggingSource = nameToDebuggingSource.values().stream()
                .filter(debuggingSource -> debuggingSource.getUniqueReferenceId() == uniqueReferenceId)
                .findFirst();
        if (foundDebuggingSource.isPresent()) {
            return foundDebuggingSource.get();
        } else {
            // search into debuggingCopyInPrograms list id
            return this.debuggingCopyInPrograms.stream()
                    .filter(dcip -> dcip.getUniqueReferenceId() == uniqueReferenceId)
                    .findFirst().get();
        }
    }

    private CompilationUnit createCompilationUnitProgram(String pgmName) {
        // When a main execution context already exists, the program is looked up directly;
        // otherwise the lookup runs inside a new context built from the debuggee configuration.
        if (MainExecutionContext.INSTANCE.isCreated()) {
            return ((RpgProgram) systemInterface.findProgram(pgmName)).getCu();
        } else {
            Configuration configuration = jarikoDebuggeeContext.getConfiguration();
            return MainExecutionContext.INSTANCE.execute(configuration, systemInterface,
                context -> ((RpgProgram) systemInterface.findProgram(pgmName)).getCu());
        }
    }

    private CompilationUnit createCompilationUnitFunction(String pgmName, ISymbolTable programSymbolTable) {
        if (MainExecutionContext.INSTANCE.isCreated()) {
            // Same choice as for programs: the function is resolved against the caller's program
            // symbol table, either directly or inside a new execution context.
            return systemInterface.findFunction(programSymbolTable, pgmName).getCompilationUnit();
        } else {
            Configuration configuration = jarikoDebuggeeContext.getConfiguration();
            return MainExecutionContext.INSTANCE.execute(configuration, systemInterface,
                    context -> systemInterface.findFunction(programSymbolTable, pgmName).getCompilationUnit());
        }
    }

    // Registers a copy included by a program, sharing one statements holder per copy name.
    // Passed to DebuggingProgram objects, which call it for each new DebuggingCopyInProgram.
    private void handleDebuggingCopyCreationByProgram(DebuggingCopyInProgram debuggingCopy) {
        DebuggingCopyStatementsHolder statementsHolder = (DebuggingCopyStatementsHolder) nameToDebuggingSource.get(debuggingCopy.getName());
        if (statementsHolder == null) {
            statementsHolder = new DebuggingCopyStatementsHolder(
                    debuggingCopy.getSource(),
                    debuggingCopy.getName(),
                    this.atomicInteger::getAndIncrement
            );
            nameToDebuggingSource.put(debuggingCopy.getName(), statementsHolder);
        }
        // Each registration overwrites the holder's statements, so the holder carries the
        // statements of the most recently registered copy with that name.
        statementsHolder.setStatements(debuggingCopy.getStatements());
        debuggingCopy.setStatementsHolder(statementsHolder);
        this.debuggingCopyInPrograms.add(debuggingCopy);
    }
}
