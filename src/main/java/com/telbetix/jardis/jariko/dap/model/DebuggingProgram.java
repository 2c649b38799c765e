package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;

/**
 * A program. Its compilation unit is made from its name when it is made, and each copy it
 * includes is handed to the copy handler as a new DebuggingCopyInProgram with the copy's source.
 * The compilation unit function reaches the system interface itself.
 */
public class DebuggingProgram extends DebuggingSource {

    public DebuggingProgram(Source source, String name, IntSupplier idSupplier, SystemInterface systemInterface,
                            Function<String, CompilationUnit> compilationUnitFunction,
                            Function<String, Source> sourceSupplier,
                            Consumer<DebuggingCopyInProgram> copyHandler) {
        super(source, name, idSupplier);
        compilationUnitFunction.apply(name).getCopies().forEach((copyName, statements) -> copyHandler.accept(
                new DebuggingCopyInProgram(sourceSupplier.apply(copyName), copyName, idSupplier, statements)));
    }
}
