package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Finds source files in the libraries of an app.
 */
public class SourceManager {

    /**
     * The file at the relative path in the first library that holds it, or null.
     */
    public static Path findFilePath(Map<String, SourceLibrary> libraries, Path relativePath) {
        for (SourceLibrary library : libraries.values()) {
            Path candidate = library.getPath().resolve(relativePath);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
