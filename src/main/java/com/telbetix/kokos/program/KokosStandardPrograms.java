package com.telbetix.kokos.program;

/**
 * The standard programs that services call by name.
 */
public enum KokosStandardPrograms {

    EntityUpdateManager("B£K89G"),
    EntityDecodingManager("B£DEC0");

    private final String programName;

    KokosStandardPrograms(String programName) {
        this.programName = programName;
    }

    public String programName() {
        return programName;
    }
}
