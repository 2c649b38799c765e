// Stand-in for the RPG interpreter's bridge to Java programs.
package com.telbetix.rpgparser.jvminterop;

import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.SystemInterface;

import java.util.List;
import java.util.function.Consumer;

/**
 * Finds a Java program by its RPG name in the given packages, "£" written "ua3" (B£DEC0 is class
 * Bua3DEC0), and hands each new instance to the setup before it runs.
 */
public class JavaSystemInterface implements SystemInterface {

    private final List<String> packages;
    private final Consumer<Program> setup;

    public JavaSystemInterface(List<String> packages, Consumer<Program> setup) {
        this.packages = packages;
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
        return null;
    }
}
