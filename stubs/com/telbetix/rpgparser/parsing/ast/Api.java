// Stand-in for the RPG interpreter's API: the source of a set of procedures, kept as text.
package com.telbetix.rpgparser.parsing.ast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Api {

    public static final Companion Companion = new Companion();

    private final String source;

    private Api(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public static final class Companion {

        private Companion() {
        }

        public Api loadApi(InputStream inputStream, SourceProgram sourceProgram) throws IOException {
            return new Api(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
