/*
 * Supplies test helpers that write a YAML configuration and install it process-wide, build an
 * execution context for user abc of app demo, and send funs through the service caller. Answers
 * are parsed as JSON. configure must run before send or programCaller, because both work under the
 * configuration it installs.
 */
package com.telbetix.kokos;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.me.configuration.KokosConfiguration;
import com.telbetix.kokos.me.configuration.MeJavaRpgleStdConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.caller.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sends funs as the server does, for user abc of app demo, on a configuration the test writes and
 * hands to the program as its start does.
 */
public abstract class FunTestSupport {

    protected static Path configure(Path folder, String yaml) throws Exception {
        // Each call overwrites the same config.yaml in the folder.
        Path file = folder.resolve("config.yaml");
        Files.writeString(file, yaml);
        // The file is read into a tree, turned into MeJavaRpgleStdConfiguration, and handed to the
        // shared KokosConfiguration instance that later calls in this JVM read.
        JsonNode tree = MicroExecutorBaseConfiguration.load(file);
        KokosConfiguration.getInstance().initConfiguration(
                MicroExecutorBaseConfiguration.YAML_MAPPER.treeToValue(tree, MeJavaRpgleStdConfiguration.class));
        return file;
    }

    protected static ExecutionContext context() throws Exception {
        KokosUser user = new KokosUser();
        user.setUsername("abc");
        user.setApp("demo");
        // A fixed session id, so every context made here shares session s1.
        user.setSessionId("s1");
        return new ExecutionContext(user);
    }

    protected static JsonNode send(String fun) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExecutionContext context = context();
        // The answer is written to an in-memory buffer, then parsed as JSON.
        context.getServiceCaller().dispatch(Fun.fromString(fun), context, out, true);
        return ObjectMapperWrapper.getMapper().readTree(out.toByteArray());
    }

    /**
     * Calls programs by name as RPG code does, with the program finders of the app.
     */
    protected static ProgramCaller programCaller() throws Exception {
        // The fun only identifies the caller. The output stream is a fresh buffer the test never
        // reads.
        return new ProgramCaller(Fun.fromString("F(EXB;TEST;)"), context(), new ByteArrayOutputStream(),
                new TelbetixDataStructurePrinter(), null);
    }

    protected static String errorOf(JsonNode answer) {
        // path never throws on missing nodes, so an answer with no messages gives empty text here.
        JsonNode message = answer.path("messages").path(0);
        // Returns the first message's text only when its gravity is ERROR, and null otherwise,
        // including when there are no messages.
        return "ERROR".equals(message.path("gravity").asText()) ? message.path("message").asText() : null;
    }
}
