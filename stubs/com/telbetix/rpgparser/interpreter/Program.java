// Stand-in for the RPG interpreter's callable program.
package com.telbetix.rpgparser.interpreter;

import java.util.LinkedHashMap;

/**
 * A program that can be called with its parameters by name: an RPG program or a Java program.
 */
public interface Program {

    LinkedHashMap<String, Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> params) throws Exception;
}
