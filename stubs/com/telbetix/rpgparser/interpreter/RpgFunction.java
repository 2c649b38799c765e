// Stand-in for the RPG interpreter's function: a procedure declared in a program.
package com.telbetix.rpgparser.interpreter;

import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

public class RpgFunction {

    private final CompilationUnit compilationUnit;

    public RpgFunction(CompilationUnit compilationUnit) {
        this.compilationUnit = compilationUnit;
    }

    public CompilationUnit getCompilationUnit() {
        return compilationUnit;
    }
}
