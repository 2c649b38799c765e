// Stand-in for the RPG interpreter's entry point that loads programs.
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.util.List;
import java.util.Objects;

public class RunnerKt {

    /**
     * The RPG program of that name from the first finder that knows it, else the Java program the
     * system interface knows by that name.
     */
    public static CommandLineProgram getProgram(String name, SystemInterface systemInterface, List<RpgProgramFinder> finders) {
        Program program = finders.stream().map(finder -> finder.findRpgProgram(name)).filter(Objects::nonNull)
                .findFirst().map(Program.class::cast).orElseGet(() -> systemInterface.findProgram(name));
        if (program == null) {
            throw new IllegalArgumentException("Program " + name + " not found");
        }
        return new CommandLineProgram(name, program, systemInterface);
    }
}
