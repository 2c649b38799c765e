// Stand-in for the RPG interpreter's kinds of source.
package com.telbetix.rpgparser.parsing.ast;

public enum SourceProgram {
    RPGLE
}
