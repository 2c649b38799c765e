package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

@DocsService(name = "KS_191_05A", description = "DSL library Handler")
public class KS_191_05A extends KokosService {

    /**
     * Discards all local work in a workspace library and resets it to the given branch as last
     * fetched from origin.
     */
    @ServiceMethod("RST.DSL")
    @DocsServiceMethod(
            component = "FBK",
            description = "Reset a specified DSL library in workspace",
            function = "RST.DSL",
            obj1 = @DocsServiceParam(param = ";;[K1]", description = "The name of DSL library (i.e kokos-dsl)"),
            obj2 = @DocsServiceParam(param = ";;[K1]", description = "The branch to restore")
    )
    public void restoreDSLLibrary(Fun fun, ExecutionContext context) throws Exception {
        String libraryName = fun.getObj1().getK();
        String branch = fun.getObj2().getK();
        if(libraryName.isBlank()){
            throw new Exception("Library name in object 1 was not found");
        }
        if(branch.isBlank()){
            throw new Exception("Branch name in object 2 was not found");
        }
        // Matches the last names of the path, so "kokos-dsl" matches a path ending in "kokos-dsl"
        // but not one ending in "my-kokos-dsl". The first hit in map order wins.
        SourceLibrary library = context.getApp().getLibraries().values().stream().filter(l -> l.getPath().endsWith(libraryName)).findFirst().orElse(null);
        if (library == null) {
            throw new Exception(libraryName + " not found in library list. Remember that you can reset only your workspace libraries");
        }
        // Checked before any git command runs, so a non-clone is left untouched.
        if (!Files.exists(library.getPath().resolve(".git"))) {
            throw new Exception(String.format("Unable to find directory %s, was it cloned from a git repository?", library.getPath()));
        }
        // Lets git operate on the directory even when another user owns it. --add appends one more
        // global entry on every call.
        executeCommand(List.of("git", "config", "--global", "--add", "safe.directory", library.getPath().toString()), library.getPath());
        // The branch is checked out first, dropping local changes, so that the reset moves it.
        executeCommand(List.of("git", "checkout", "-f", branch), library.getPath());
        // Targets the local origin ref; no fetch is done, so commits pushed since the last fetch
        // are not included.
        executeCommand(List.of("git", "reset", "--hard", String.format("origin/%s", branch)), library.getPath());
        // Removes untracked files and directories. Ignored files stay.
        executeCommand(List.of("git", "clean", "-fd"), library.getPath());
        writeMessage(TelbetixMessageBuilder.builder().message("Library " + libraryName + " restored successfully")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .build());
    }

    // Arguments are passed straight to the process, without a shell, so user input is never interpreted
    private static void executeCommand(List<String> command, Path directory) throws Exception {
        ProcessBuilder processBuilder = new ProcessBuilder();
        if (directory != null) {
            processBuilder.directory(directory.toFile());
        }
        processBuilder.command(command);
        // The output is not read, so it is discarded rather than left to fill the pipe.
        processBuilder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process = processBuilder.start();
        // A nonzero exit stops the remaining commands, while those already run stay applied.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new Exception("Command failed with exit code " + exitCode);
        }
    }
}
