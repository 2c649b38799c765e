// Stand-in for the RPG interpreter's program called as from a command line.
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Type;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A program with its text arguments given to its parameters in order.
 */
public class CommandLineProgram {

    private final String name;
    private final Program program;
    private final SystemInterface systemInterface;

    public CommandLineProgram(String name, Program program, SystemInterface systemInterface) {
        this.name = name;
        this.program = program;
        this.systemInterface = systemInterface;
    }

    public String getName() {
        return name;
    }

    public CommandLineParms singleCall(List<String> args, Configuration configuration) {
        LinkedHashMap<String, Value> params = new LinkedHashMap<>();
        if (program instanceof RpgProgram rpgProgram) {
            Iterator<String> arg = args.iterator();
            for (Map.Entry<String, Type> param : rpgProgram.getParameters().entrySet()) {
                if (arg.hasNext()) {
                    params.put(param.getKey(), param.getValue().fromText(arg.next()));
                }
            }
        }
        try {
            return new CommandLineParms(program.execute(systemInterface, params));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
