// Stand-in for the RPG interpreter's access to the programs of the system.
package com.telbetix.rpgparser.interpreter;

public interface SystemInterface {

    /**
     * The program of that name, or null.
     */
    Program findProgram(String name);
}
