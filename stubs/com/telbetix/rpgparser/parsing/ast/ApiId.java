// Stand-in for the RPG interpreter's name of an API: library, file and member.
package com.telbetix.rpgparser.parsing.ast;

public class ApiId {

    private final String library;
    private final String file;
    private final String member;

    public ApiId(String library, String file, String member) {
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
