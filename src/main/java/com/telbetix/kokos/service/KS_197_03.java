/*
 * Exposes two GraphQL functions over the application's entity definitions. Both build a map from
 * entity file name to EntityDefinition by scanning the ENTITIES folder of every source library and
 * then the same folder among the resources. They generate schema text from that map and store it
 * as schema.graphqls in a directory for the user's app. EXE.QRY builds and stores the schema only
 * when GraphQLUtils reports that none exists; it then decodes a Base64 query, runs it and writes a
 * JSON object holding either "data" or "error". CRT.SCH always regenerates the schema and then
 * reports an info message.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.utils.EntityUtils;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.kokos.util.ExtensionDictionary;
import com.telbetix.kokos.util.GraphQLUtils;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KS_197_03 extends KokosService {
    protected static final Logger LOGGER = LoggerFactory.getLogger(KS_197_03.class);

    @ServiceMethod(value = "EXE.QRY")
    public void executeQuery(Fun fun, ExecutionContext context) throws Exception {

        // When a schema is already reported as existing, it is used as it is and is not rebuilt
        // from the current entity files.
        if (!GraphQLUtils.schemaExists(context)) {
            String schema = GraphQLUtils.generateGraphQLSchema(context, getEntityDefinitionFromContext(context));
            writeGraphQLSchema(schema, context);
        }
        // A malformed Base64 INPUT throws here, outside the try below, so the exception propagates
        // instead of becoming an "error" entry; the decoded bytes are turned into text with the
        // platform default charset.
        String query = new String(Base64.getDecoder().decode(fun.getINPUT()));
        List<String> methodsName = GraphQLUtils.getQueryMethodName(query);
        Map<String, Object> output = new HashMap<>();
        try {
            GraphQL graphQL = GraphQLUtils.createGraphQL(methodsName, context);
            ExecutionResult resultQL = graphQL.execute(ExecutionInput.newExecutionInput().query(query).build());
            // Errors take precedence: if the result carries any error, its data is not written,
            // even when some data was produced.
            if (resultQL.getErrors() != null && !resultQL.getErrors().isEmpty()) {
                output.put("error", resultQL.getErrors());
            } else {
                output.put("data", resultQL.getData());
            }
        } catch (Exception e) {
            // Failures while building or running GraphQL are serialized under "error" as the
            // exception object itself and are not rethrown.
            output.put("error", e);
        }
        out.write(ObjectMapperWrapper.getWriter().writeValueAsBytes(output));
        out.flush();

    }

    @ServiceMethod(value = "CRT.SCH")
    public void createSchema(Fun fun, ExecutionContext context) throws Exception {
        var definitionMap = getEntityDefinitionFromContext(context);
        var schema = GraphQLUtils.generateGraphQLSchema(context, definitionMap);
        writeGraphQLSchema(schema, context);
        writeMessage(TelbetixMessageBuilder.builder()
                .mode(TelbetixMessage.TelbetixMessageMode.TN)
                .message("GraphQL Schema created correctly")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO).build());
    }

    /**
     * Libraries are read first and resources second, and both feed a single map keyed by file
     * name, so a resource entity with the same name as a library entity replaces it.
     */
    private Map<String, EntityDefinition> getEntityDefinitionFromContext(ExecutionContext context) throws Exception {

        Map<String, EntityDefinition> definitionMap = new HashMap<>();
        var entitiesFolder = "ENTITIES";
        var ext = ExtensionDictionary.getExtensionByFolder(entitiesFolder);
        for (SourceLibrary lib : context.getApp().getLibraries().values()) {
            Stream<Path> entityFiles = Arrays.stream(SourceManager.listFiles(lib.getPath().resolve(entitiesFolder))).filter(
                    path -> path.toString().endsWith(ext) || path.toString().endsWith(".yaml")
            );
            readEntityFiles(entityFiles, context, definitionMap, ext);
        }
        // Resource names that cannot be resolved to a path are dropped by the nonNull filter
        // before the extension check.
        final Stream<Path> entityFiles = SourceManager.listFilesNamesInResourceFolder(Path.of(entitiesFolder), ext).stream()
                .map(fileName -> SourceManager.findFilePathInResources(Path.of(entitiesFolder, fileName)))
                .filter(Objects::nonNull)
                .filter(path -> path.toString().endsWith(ext) || path.toString().endsWith(".yaml"));
        readEntityFiles(entityFiles, context, definitionMap, ext);



        return definitionMap;
    }

    /**
     * Each entity class is split into a two-character type and the remaining parameter; for
     * example, class "ABXYZ" gives type "AB" and parameter "XYZ". Null classes and "JL" are
     * skipped, and a class shorter than two characters makes substring throw. Any exception is
     * logged and rethrown wrapped, which stops the stream and aborts the whole definition build.
     */
    private void readEntityFiles(Stream<Path> entityFiles, ExecutionContext context, Map<String, EntityDefinition> definitionMap, String ext) {
        entityFiles.forEach(file -> {
            try {
                final var entityClass = EntityUtils.getEntityClassFromPath(file, context);
                if (entityClass != null && !entityClass.equals("JL")) {
                    // The map key is the file name with ext and ".yaml" removed wherever they
                    // occur in it.
                    var entityFileName = file.getFileName().toString().replace(ext, "").replace(".yaml", "");
                    // Each EntityManager is closed as soon as its definition has been stored.
                    try (EntityManager em = new EntityManager(context, entityClass.substring(0, 2), entityClass.substring(2))) {
                        definitionMap.put(entityFileName, em.getEntityDefinition());
                    }
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                throw new RuntimeException(e);
            }
        });
    }

    private void writeGraphQLSchema(String schema, ExecutionContext context) throws Exception {

        Path schemaDirPath = Path.of(GraphQLUtils.GRAPHQL_BASEDIR.resolve(context.getUser().getApp()).toUri());
        Path schemaFilePath = schemaDirPath.resolve("schema.graphqls");


        // The old file is deleted first because CREATE and WRITE without TRUNCATE_EXISTING
        // overwrite in place, so a shorter new schema would otherwise keep the tail of the old
        // one. The text is encoded with the platform default charset.
        if (Files.notExists(schemaDirPath)) {
            Files.createDirectories(schemaDirPath);
        } else {
            Files.deleteIfExists(schemaFilePath);
        }
        Files.write(schemaFilePath, schema.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);

    }

}
