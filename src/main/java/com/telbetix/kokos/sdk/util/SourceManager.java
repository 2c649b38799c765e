package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Finds source files in the libraries of an app, and else on the class path.
 */
public class SourceManager {

    /**
     * The file at the relative path in the first library that holds it, else on the class path,
     * else null.
     */
    public static Path findFilePath(Map<String, SourceLibrary> libraries, Path relativePath) {
        for (SourceLibrary library : libraries.values()) {
            Path candidate = library.getPath().resolve(relativePath);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return findFilePathInResources(relativePath);
    }

    /**
     * The file at the relative path on the class path, or null.
     */
    public static Path findFilePathInResources(Path relativePath) {
        URL url = SourceManager.class.getClassLoader().getResource(relativePath.toString().replace('\\', '/'));
        try {
            return url == null || !"file".equals(url.getProtocol()) ? null : Path.of(url.toURI());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * The entries of a folder; none when it is missing.
     */
    public static Path[] listFiles(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return new Path[0];
        }
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.sorted().toArray(Path[]::new);
        }
    }

    /**
     * The names of the files with the extension in the folder on the class path; none when it is
     * missing.
     */
    public static List<String> listFilesNamesInResourceFolder(Path folder, String ext) throws IOException {
        Path path = findFilePathInResources(folder);
        if (path == null) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(path)) {
            return entries.map(p -> p.getFileName().toString()).filter(name -> name.endsWith(ext)).sorted().toList();
        }
    }
}
