package com.telbetix.kokos.dsl.scpsch.model;

import java.util.EnumSet;
import java.util.Set;

/**
 * Interprets the script statements whose prefix, command and suffix it handles. A statement is
 * written {@code ::<prefix>.<command>[.<suffix>] <attributes>}, e.g. {@code ::D.FUN.STD F(..)}; an
 * interpreter that lists no suffix handles any.
 */
public abstract class SchStatementInterpreter {

    public enum Prefix { D, G, I, S }

    public enum Command { DIN, EXD, FUN, IF, INC, OGG, POP, SCH, SET, SEZ, SUB }

    /**
     * NULL stands for a missing suffix and for one that is not listed here.
     */
    public enum Suffix { END, INI, LAY, MBR, NULL, OAV, OPE, STD, UCF }

    protected final Set<Prefix> handledPrefixes = EnumSet.noneOf(Prefix.class);
    protected final Set<Command> handledCommands = EnumSet.noneOf(Command.class);
    protected final Set<Suffix> handledSuffixes = EnumSet.noneOf(Suffix.class);

    public abstract void interpret(String line, InterpretationContext context) throws Exception;

    public boolean handles(String line) {
        return handledPrefixes.contains(getPrefix(line)) && handledCommands.contains(getCommand(line))
                && (handledSuffixes.isEmpty() || handledSuffixes.contains(getSuffix(line)));
    }

    protected Prefix getPrefix(String line) {
        return find(Prefix.class, part(line, 0), null);
    }

    protected Command getCommand(String line) {
        return find(Command.class, part(line, 1), null);
    }

    protected Suffix getSuffix(String line) {
        return find(Suffix.class, part(line, 2), Suffix.NULL);
    }

    /**
     * A part of the statement's head, e.g. part 1 of "::D.FUN.STD F(..)" is "FUN"; "" when missing.
     */
    private static String part(String line, int index) {
        String[] parts = line.substring(2).split("\\s", 2)[0].split("\\.");
        return index < parts.length ? parts[index] : "";
    }

    private static <E extends Enum<E>> E find(Class<E> type, String name, E otherwise) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return otherwise;
    }
}
