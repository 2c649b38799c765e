// Stand-in for the RPG interpreter's system interface with its bridge to Java programs.
package com.telbetix.rpgparser.jvminterop;

import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.RpgFunction;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.util.List;
import java.util.function.Consumer;

/**
 * Finds a Java program by its RPG name in the given packages, "£" written "ua3" (B£DEC0 is class
 * Bua3DEC0), and hands each new instance to the setup before it runs; else the RPG program the
 * first of the program finders knows by that name.
 */
public class JavaSystemInterface implements SystemInterface {

    private final List<String> packages;
    private final List<RpgProgramFinder> programFinders;
    private final Consumer<Program> setup;

    public JavaSystemInterface(List<String> packages, List<RpgProgramFinder> programFinders, Consumer<Program> setup) {
        this.packages = packages;
        this.programFinders = programFinders;
        this.setup = setup;
    }

    @Override
    public Program findProgram(String name) {
        for (String javaPackage : packages) {
            try {
                Class<?> programClass = Class.forName(javaPackage + "." + name.replace("£", "ua3"));
                if (Program.class.isAssignableFrom(programClass)) {
                    Program program = (Program) programClass.getDeclaredConstructor().newInstance();
                    setup.accept(program);
                    return program;
                }
            } catch (ClassNotFoundException e) {
                // not in this package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Program " + name + " cannot be created", e);
            }
        }
        for (RpgProgramFinder finder : programFinders) {
            RpgProgram program = finder.findRpgProgram(name);
            if (program != null) {
                return program;
            }
        }
        return null;
    }

    @Override
    public RpgFunction findFunction(ISymbolTable symbolTable, String name) {
        return symbolTable.getFunction(name);
    }
}
