// Stand-in for the RPG interpreter's compilation unit: of a source, the stand-in keeps the copies
// it includes and the functions (procedures) it declares.
package com.telbetix.rpgparser.parsing.ast;

import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.RpgFunction;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in runs nothing, so a program's symbol table is its compilation unit: the functions it
 * declares.
 */
public class CompilationUnit implements ISymbolTable {

    private final LinkedHashMap<String, List<String>> copies;
    private final Map<String, RpgFunction> functions;

    public CompilationUnit(LinkedHashMap<String, List<String>> copies, Map<String, RpgFunction> functions) {
        this.copies = copies;
        this.functions = functions;
    }

    /**
     * The copies included, by member name in the order met, each with the directives that include
     * it: the stand-in reads no copy, so these directives are the statements a copy brings.
     */
    public LinkedHashMap<String, List<String>> getCopies() {
        return copies;
    }

    @Override
    public RpgFunction getFunction(String name) {
        return functions.get(name);
    }
}
