// Stand-in for the RPG interpreter's symbol table of a program.
package com.telbetix.rpgparser.interpreter;

public interface ISymbolTable {

    /**
     * The function of that name, or null.
     */
    RpgFunction getFunction(String name);
}
