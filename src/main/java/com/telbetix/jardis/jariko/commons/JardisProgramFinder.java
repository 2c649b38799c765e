/*
 * Resolves program, API and copy names to .rpgle files in one folder and parses them with the
 * interpreter's own loaders. Programs are found by checking that the file exists before opening
 * it. APIs and copies build their path through memberPath and treat a NoSuchFileException on open
 * as not found. Any other read or parse failure is rethrown unchecked. The folder is fixed at
 * construction, and getDirectory exposes it so that source URIs can be built with the same naming
 * rule.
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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds RPGLE sources in a folder: program PGM as PGM.rpgle, copy or API FILE,MEMBER as
 * FILE/MEMBER.rpgle (MEMBER.rpgle when there is no file), names upper-cased as in
 * {@link ResourceProgramFinder}.
 */
public class JardisProgramFinder implements RpgProgramFinder {

    private final File directory;

    public JardisProgramFinder(Path path) {
        // With a null path the directory stays null, and each lookup below then throws
        // NullPointerException when it calls toPath on it.
        this.directory = path == null ? null : path.toFile();
    }

    public File getDirectory() {
        return directory;
    }

    @Nullable
    @Override
    public RpgProgram findRpgProgram(@NotNull String name) {
        // Both the file name and the program name handed to the parser are upper-cased, so "foo"
        // reads FOO.rpgle and the program is named FOO.
        Path file = directory.toPath().resolve(name.toUpperCase() + ".rpgle");
        // Checked before opening, so a missing program gives null; a directory with that name is
        // also treated as missing.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (InputStream is = Files.newInputStream(file)) {
            return RpgProgram.Companion.fromInputStream(is, name.toUpperCase(), SourceProgram.RPGLE);
        } catch (Exception e) {
            // Past the existence check, a read or parse failure is wrapped unchecked instead of
            // being reported as not found.
            throw new RuntimeException(e);
        }
    }

    @Nullable
    @Override
    public Api findApi(@NotNull ApiId apiId) {
        Path file = memberPath(apiId.getLibrary(), apiId.getFile(), apiId.getMember());
        try (InputStream is = Files.newInputStream(file)) {
            return Api.Companion.loadApi(is, SourceProgram.RPGLE);
        } catch (NoSuchFileException e) {
            // Unlike findRpgProgram, absence is detected by the open failing rather than by a
            // check made beforehand.
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    @Override
    public ApiDescriptor findApiDescriptor(@NotNull ApiId apiId) {
        return null;
    }

    @Nullable
    @Override
    public Copy findCopy(@NotNull CopyId copyId) {
        Path file = memberPath(copyId.getLibrary(), copyId.getFile(), copyId.getMember());
        try (InputStream is = Files.newInputStream(file)) {
            return Copy.Companion.fromInputStream(is);
        } catch (NoSuchFileException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Path memberPath(String library, String file, String member) {
        if (library != null) {
            // This runs before the try blocks in findApi and findCopy, so an id with a library
            // makes them throw instead of returning null.
            throw new IllegalArgumentException("Library not supported");
        }
        Path path = directory.toPath();
        if (file != null) {
            // File SRC with member abc gives SRC/ABC.rpgle under the folder; with a null file it
            // gives ABC.rpgle directly in it.
            path = path.resolve(file.toUpperCase());
        }
        return path.resolve(member.toUpperCase() + ".rpgle");
    }
}
