// Stand-in for the RPG interpreter's access to the programs of the system.
package com.telbetix.rpgparser.interpreter;

public interface SystemInterface {

    /**
     * The program of that name, or null.
     */
    Program findProgram(String name);

    /**
     * The function of that name in the symbol table, or null.
     */
    RpgFunction findFunction(ISymbolTable symbolTable, String name);
}
