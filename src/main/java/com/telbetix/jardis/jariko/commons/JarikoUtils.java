package com.telbetix.jardis.jariko.commons;

import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Names and places of the RPGLE sources a debug session works on. A path names its source by its
 * file name without the extension. A source in a QILEGEN folder, where copy members live, is a
 * copy; any other is a program.
 */
public class JarikoUtils {

    private JarikoUtils() {
    }

    public static boolean isCopy(String path) {
        String[] names = path.replace('\\', '/').split("/");
        return names.length > 1 && "QILEGEN".equalsIgnoreCase(names[names.length - 2]);
    }

    public static String extractCopyName(String path) {
        return extractName(path);
    }

    public static String extractProgramName(String path) {
        return extractName(path);
    }

    private static String extractName(String path) {
        String file = path.substring(path.replace('\\', '/').lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        return dot < 0 ? file : file.substring(0, dot);
    }

    /**
     * Gives the URI of a source by name from the first of the finders (read on each call) that
     * holds it as a program source, or null.
     */
    public static Function<String, URI> sourceUriSupplier(Supplier<List<RpgProgramFinder>> programFinders) {
        return name -> programFinders.get().stream().map(finder -> sourceUri(finder, name))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    private static URI sourceUri(RpgProgramFinder finder, String name) {
        try {
            if (finder instanceof ResourceProgramFinder resourceFinder) {
                URL url = resourceFinder.getRpgProgramURL(name);
                return url == null ? null : url.toURI();
            }
            if (finder instanceof JardisProgramFinder folderFinder) {
                Path file = folderFinder.getDirectory().toPath().resolve(name.toUpperCase() + ".rpgle");
                return Files.isRegularFile(file) ? file.toUri() : null;
            }
            return null;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
}
