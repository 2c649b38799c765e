// Stand-in for the RPG interpreter's name of a copy: library, file and member.
package com.telbetix.rpgparser.parsing.facade;

public class CopyId {

    private final String library;
    private final String file;
    private final String member;

    public CopyId(String library, String file, String member) {
        this.library = library;
        this.file = file;
        this.member = member;
    }

    public String getLibrary() {
        return library;
    }

    public String getFile() {
        return file;
    }

    public String getMember() {
        return member;
    }
}
