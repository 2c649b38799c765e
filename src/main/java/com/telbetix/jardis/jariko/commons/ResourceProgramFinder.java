/*
 * Locates RPG APIs, copy members and programs as class-loader resources under the libraries/std
 * tree and parses them into parser objects. Each find method first builds a resource URL through
 * its matching get...URL method, returns null when the class loader has no such resource, and
 * otherwise opens the stream and parses it. Parse or I/O failures are rethrown wrapped in
 * RuntimeException. API and copy lookups reject ids that carry a library, while program lookups go
 * through the configured rpglePath subfolder.
 */
package com.telbetix.jardis.jariko.commons;

import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.parsing.ast.Api;
import com.telbetix.rpgparser.parsing.ast.ApiDescriptor;
import com.telbetix.rpgparser.parsing.ast.ApiId;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;
import com.telbetix.rpgparser.parsing.facade.Copy;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourceProgramFinder implements RpgProgramFinder {
    /**
     * Subfolder below libraries/std where programs are looked up; it is used exactly as given,
     * without upper-casing.
     */
    private final String rpglePath;
    /**
     * Loader that every lookup goes through, so which jars or folders are searched depends on the
     * loader passed in or produced by the factory.
     */
    private final ClassLoader classLoader;

    private final static Path STD_LIB_PATH = Path.of("libraries/std");

    public ResourceProgramFinder(String rpglePath, ClassLoader classLoader) {
        this.rpglePath = rpglePath;
        this.classLoader = classLoader;
    }

    /**
     * Takes the class loader from the factory, so the jardis.resourcesClassLoaderFactory system
     * property can replace the default loader.
     */
    public ResourceProgramFinder(String rpglePath) {
        this(rpglePath, ResourceProgramFinderClassloaderFactory.newInstance()
                .createClassLoader());
    }

    @Nullable
    @Override
    public Api findApi(@NotNull ApiId apiId) {
        try {
            URL url = getApiURL(apiId);
            if (url == null) {
                return null;
            } else {
                // try-with-resources closes the stream once Api.Companion.loadApi has read from
                // it.
                try (InputStream is = url.openStream()) {
                    return Api.Companion.loadApi(is, SourceProgram.RPGLE);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public URL getApiURL(@NotNull ApiId apiId) throws URISyntaxException {
        if (apiId.getLibrary() != null) {
            throw new IllegalArgumentException("Library not supported");
        }

        Path apiPath = STD_LIB_PATH;
        if (apiId.getFile() != null) {
            apiPath = apiPath.resolve(apiId.getFile().toUpperCase());
        }
        apiPath = apiPath.resolve(apiId.getMember().toUpperCase() + ".rpgle");

        return getResource(apiPath.toString());
    }

    @Nullable
    @Override
    public ApiDescriptor findApiDescriptor(@NotNull ApiId apiId) {
        // This is intentional, ResourceProgramFinder does not support ApiDescriptor
        return null;
    }

    @Nullable
    @Override
    public Copy findCopy(@NotNull CopyId copyId) {
        try {
            URL url = getCopyURL(copyId);
            if (url == null) {
                return null;
            } else {
                try (InputStream is = url.openStream()) {
                    return Copy.Companion.fromInputStream(is);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public URL getCopyURL(@NotNull CopyId copyId) throws URISyntaxException {
        if (copyId.getLibrary() != null) {
            throw new IllegalArgumentException("Library not supported");
        }

        Path copyPath = STD_LIB_PATH;
        if (copyId.getFile() != null) {
            copyPath = copyPath.resolve(copyId.getFile().toUpperCase());
        }
        copyPath = copyPath.resolve(copyId.getMember().toUpperCase() + ".rpgle");

        return getResource(copyPath.toString());
    }

    @Nullable
    @Override
    public RpgProgram findRpgProgram(@NotNull String name) {
        try {
            URL url = getRpgProgramURL(name);
            if (url == null) {
                return null;
            } else {
                try (InputStream is = url.openStream()) {
                    // The program name is upper-cased here as well, so it matches the file name
                    // used by getRpgProgramURL.
                    return RpgProgram.Companion.fromInputStream(is, name.toUpperCase(), SourceProgram.RPGLE);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public URL getRpgProgramURL(@NotNull String name) throws URISyntaxException {
        // With rpglePath "rpg" and name "hello" this resolves to libraries/std/rpg/HELLO.rpgle.
        return getResource(STD_LIB_PATH.resolve(rpglePath).resolve(name.toUpperCase() + ".rpgle").toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResourceProgramFinder that = (ResourceProgramFinder) o;
        // Equality and hashCode use only rpglePath, so two finders with different class loaders
        // compare equal.
        return rpglePath.equals(that.rpglePath);
    }

    @Override
    public int hashCode() {
        return rpglePath.hashCode();
    }

    @Override
    public String toString() {
        // Shows the URL of the libraries/std folder, or the text "null" when the loader cannot
        // find it.
        return "" + getResource(ResourceProgramFinder.STD_LIB_PATH.toString());
    }

    private URL getResource(String path) {
        // Path.toString uses the platform separator, which is a backslash on Windows, while
        // class-loader resource names need forward slashes.
        return classLoader.getResource(path.replace("\\","/"));
    }
}
