/*
 * Searches source libraries for a file that sits in a directory with a given name. It records how
 * far the last check got in three flags: library present, directory found, file found.
 * searchInLibrary wraps one entry in a map and reuses searchLibrary, which tries libraries in map
 * order and returns the key of the first match.
 */
package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class LibraryFinder {

    /**
     * Flags are overwritten by each check, so after searching several libraries they describe only
     * the last one checked.
     */
    private boolean existLibrary;

    private boolean existDirectory;

    private boolean existFile;
    
    public boolean existLibrary() {
        return existLibrary;
    }

    public boolean existDirectory() {
        return existDirectory;
    }

    public boolean existFile() {
        return existFile;
    }

    public boolean searchInLibrary(Map.Entry<String, SourceLibrary> libraryCandidate, Path dirMatch) throws IOException {
        LinkedHashMap<String, SourceLibrary> map = new LinkedHashMap<>();
        map.put(libraryCandidate.getKey(), libraryCandidate.getValue());
        return searchLibrary(map, dirMatch) != null;
    }

    /**
     * Returns null when no library matches; an empty map leaves the flags untouched.
     */
    public String searchLibrary(LinkedHashMap<String, SourceLibrary> libraries, Path dirMatch) throws IOException {
        Iterator<Map.Entry<String, SourceLibrary>> iterator = libraries.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, SourceLibrary> next = iterator.next();
            if (check(next.getValue(), dirMatch)) {
                return next.getKey();
            }
        }
        return null;
    }

    /**
     * The match compares the searched path's whole parent string with a single directory name. So
     * "ENTITIES/X.java" matches a directory named ENTITIES holding a file X.java at any depth.
     */
    private boolean check(SourceLibrary library, Path entityPathSearched) throws IOException {
        if (library == null) {
            existLibrary = false;
            return false;
        }

        // Reset first so results from an earlier library don't carry over.
        existLibrary = true;
        existDirectory = false;
        existFile = false;

        Path[] paths = SourceManager.listFiles(library.getPath());
        if (!List.of(paths).isEmpty()) {
            Iterator<Path> iterator = Arrays.stream(paths).iterator();
            while (iterator.hasNext()) {
                try (Stream<Path> found = Files.find(iterator.next(), Integer.MAX_VALUE, (p, bfa) -> {
                    File f = p.toFile();

                    // A match is a directory named like the searched parent that contains the searched file
                    if (f.isDirectory() && entityPathSearched.toFile().getParent().equals(f.getName())) {
                        // Set even when the file turns out not to be in this directory.
                        existDirectory = true;

                        for (File element : f.listFiles()) {
                            if (!element.isDirectory() && element.getName().equals(entityPathSearched.toFile().getName())) {
                                existFile = true;
                                return true;
                            }
                        }
                    }
                    return false;
                })) {
                    // Collecting the stream drives the walk; the predicate's side effects set the
                    // flags.
                    List<Path> matchPath = found.toList();
                    if (!matchPath.isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
