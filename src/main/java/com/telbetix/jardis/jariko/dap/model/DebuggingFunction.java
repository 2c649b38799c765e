package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

import java.util.function.BiFunction;
import java.util.function.IntSupplier;

/**
 * A function of a program, named "program.function". Its compilation unit is made from the
 * function name and the program's symbol table when it is made; the compilation unit function
 * reaches the system interface itself.
 */
public class DebuggingFunction extends DebuggingSource {

    private final DebuggingProgram parent;
    private final CompilationUnit compilationUnit;

    public DebuggingFunction(Source source, DebuggingProgram parent, String name, IntSupplier idSupplier,
                             SystemInterface systemInterface, ISymbolTable symbolTable,
                             BiFunction<String, ISymbolTable, CompilationUnit> compilationUnitFunction) {
        super(source, name, idSupplier);
        this.parent = parent;
        this.compilationUnit = compilationUnitFunction.apply(name.substring(name.lastIndexOf('.') + 1), symbolTable);
    }
}
