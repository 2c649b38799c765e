// Stand-in for the RPG interpreter's parameters of a program call.
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class CommandLineParms {

    private final LinkedHashMap<String, Value> namedParams;

    public CommandLineParms(LinkedHashMap<String, Value> namedParams) {
        this.namedParams = namedParams;
    }

    public LinkedHashMap<String, Value> getNamedParams() {
        return namedParams;
    }
}
