// Stand-in for the RPG interpreter's copy member, kept as text.
package com.telbetix.rpgparser.parsing.facade;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Copy {

    public static final Companion Companion = new Companion();

    private final String source;

    private Copy(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public static final class Companion {

        private Companion() {
        }

        public Copy fromInputStream(InputStream inputStream) throws IOException {
            return new Copy(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
