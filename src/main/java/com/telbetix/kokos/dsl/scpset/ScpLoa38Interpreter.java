package com.telbetix.kokos.dsl.scpset;

import com.telbetix.kokos.dsl.config.KokosScpConfiguration;
import com.telbetix.kokos.dsl.scpset.model.ScpLoa38;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Reads a loa38 script, SCP_SET/&lt;name&gt;.set in the app libraries, for its gateway line
 * {@code ::GATEWAY Active(Yes) Address(<url>)}; Active other than Yes (any case) leaves it inactive.
 */
public class ScpLoa38Interpreter {

    private static final String GATEWAY_STMT = "::GATEWAY";

    public ScpLoa38 parse(String scriptName, ExecutionContext context) throws Exception {
        Path folder = Paths.get(KokosScpConfiguration.SCP_SET_SOURCE_PATH);
        // Normalizing and then checking the prefix keeps the path inside SCP_SET.
        Path script = folder.resolve(scriptName + ".set").normalize();
        Path filePath = script.startsWith(folder) ? SourceManager.findFilePath(context.getApp().getLibraries(), script) : null;
        if (filePath == null) {
            throw new Exception("Script " + scriptName + " not found");
        }

        for (String line : Files.readAllLines(filePath)) {
            if (line.trim().startsWith(GATEWAY_STMT + " ")) {
                Map<String, String> attributes = RegexManager.parseKeyValueBetweenBrackets(line.trim().substring(GATEWAY_STMT.length()));
                return new ScpLoa38(new ScpLoa38.Gateway("Yes".equalsIgnoreCase(attributes.get("Active")), attributes.get("Address")));
            }
        }
        return new ScpLoa38(null);
    }
}
