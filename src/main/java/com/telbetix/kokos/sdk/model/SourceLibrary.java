package com.telbetix.kokos.sdk.model;

import java.nio.file.Path;

/**
 * A library of an app: a folder of sources.
 */
public class SourceLibrary {

    private Path path;

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }
}
