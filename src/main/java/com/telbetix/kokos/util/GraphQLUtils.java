package com.telbetix.kokos.util;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.RawFilterModel;
import com.telbetix.kokos.entities.model.definition.DataTypeDefinition;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.entities.utils.EntityUtils;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.SourceManager;

import graphql.GraphQL;
import graphql.execution.AsyncExecutionStrategy;
import graphql.schema.DataFetcher;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeRuntimeWiring;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class manages GraphQL schemas and queries.
 * 
 */
public class GraphQLUtils {

    public static final Path GRAPHQL_BASEDIR = MicroExecutorBaseConfiguration.BASE_TMP_DIR.resolve("graphql");
    public static final String GRAPHQL_SCHEMA_FILENAME = "schema.graphqls";
    /**
     * Captures a word that follows '{' or '}' and precedes an optional "(...)" and then '{'. For
     * example, "{ getFooList { id } }" yields only "getFooList". A brace consumed by one match
     * cannot start the next match.
     */
    public static final String GRAPHQL_QUERY_METHOD_REGEX = "[\\{\\}]\\s*(\\w+)\\s*(\\([^)]*\\))?\\s*\\{";

    // ------------------- GraphQL Query Execution -------------------

    /**
     * Creates a GraphQL instance for a specific application by loading its schema
     * from a static file.
     * 
     * @param methodsName The names of the fetcher methods available for the GraphQL
     *                    queries.
     * 
     * @param context     the execution context containing user and application
     *                    information.
     * @return A configured GraphQL instance.
     * @throws Exception If the schema file cannot be found, read or if the schema
     *                   cannot be parsed.
     */
    public static GraphQL createGraphQL(List<String> methodsName, ExecutionContext context) throws Exception {
        // The schema is per application, at <GRAPHQL_BASEDIR>/<app>/schema.graphqls, the same path
        // schemaExists checks. A missing file makes Files.readString throw.
        String schema = Files.readString(GRAPHQL_BASEDIR.resolve(context.getUser().getApp()).resolve(GRAPHQL_SCHEMA_FILENAME));

        // Parses the GraphQL schema and generates the schema object
        SchemaParser schemaParser = new SchemaParser();
        TypeRuntimeWiring.Builder queryBuilder = TypeRuntimeWiring.newTypeWiring("Query");

        // Every requested name is bound to the same fetcher. The entity is chosen by the field's
        // return type, not by the method name.
        for (String methodName : methodsName) {
            queryBuilder.dataFetcher(methodName, asyncDataFetcher((env) -> {
                // For list fields the type text is like "[Foo]"; fetchEntityList strips the
                // brackets. "filter" is null for the unfiltered get...List fields.
                String code = env.getFieldType().toString();
                LinkedHashMap<String, Object> filters = env.getArgument("filter");
                return fetchEntityList(context, code, filters);
            }));
        }
        RuntimeWiring runtimeWiring = RuntimeWiring.newRuntimeWiring().type(queryBuilder.build()).build();
        GraphQLSchema graphQLSchema = new SchemaGenerator().makeExecutableSchema(
                schemaParser.parse(schema),
                runtimeWiring);

        // Fetchers return CompletableFutures, so this strategy lets several top-level fields
        // resolve concurrently.
        return GraphQL.newGraphQL(graphQLSchema).queryExecutionStrategy(new AsyncExecutionStrategy()).build();
    }

    // ------------------- Schema Generation -------------------

    /**
     * Generates the GraphQL schema from a map of entity definitions.
     * The schema consists of type definitions, input types, and query fields.
     *
     * @param context        The execution context.
     * @param entityDefinitions A map containing entity definitions where the key
     *                          represents the entity name and the value is an {@link EntityDefinition}
     *                          object describing the entity's structure.
     *
     * @return A string representing the full GraphQL schema.
     * @throws Exception if an error occurs during schema generation.
     */
    public static String generateGraphQLSchema(ExecutionContext context, Map<String, EntityDefinition> entityDefinitions)
            throws Exception {
        // Constants used for schema generation
        String stringFilterOperatorInput = "StringFilterOperatorInput";
        // The three sections are filled in one pass over the entities and joined at the end in the
        // order types, inputs, Query.
        StringBuilder typeBuilder = new StringBuilder();
        StringBuilder queryBuilder = new StringBuilder();
        StringBuilder inputBuilder = new StringBuilder();

        // Initialize the Query section of the schema
        queryBuilder.append("\ntype Query {\n");

        // Define the reusable StringFilterOperatorInput block
        inputBuilder.append("input ").append(stringFilterOperatorInput).append(" {\n");
        // One shared input type lists every filter operator. inlist and outOfList take a list of
        // strings; all others take a single string.
        for (FilterModel.Operator operatorItem : FilterModel.Operator.values()) {
            // Handle list-type fields differently
            if (operatorItem.equals(FilterModel.Operator.inlist)
                    || operatorItem.equals(FilterModel.Operator.outOfList)) {
                inputBuilder.append("  ").append(operatorItem.getAlphanumericValue()).append(": [String]\n");
            } else {
                inputBuilder.append("  ").append(operatorItem.getAlphanumericValue()).append(": String\n");
            }
        }
        inputBuilder.append("}\n");

        // Map to keep track of entity descriptions, to avoid conflicts
        Map<String, Integer> entityDescriptionsUsedCounter = new HashMap<>();

        // Iterate over each entity definition to generate schema
        for (String entityName : entityDefinitions.keySet()) {
            EntityDefinition entityDefinition = entityDefinitions.get(entityName);
            String entityType = entityDefinition.getType();
            String entityParameter = entityDefinition.getParameter();

            // Build the type definition for each entity
            typeBuilder.append("type ").append(entityName).append(" {\n");

            // Define the input type and corresponding filter fields
            String inputTypeName = entityName + "FilterInput";
            inputBuilder.append("input ").append(inputTypeName).append(" {\n");

            // Iterate over each attribute (OAV) in the entity definition
            for (Map.Entry<String, OavDefinition> oavEntry : entityDefinition.getOavs().entrySet()) {
                OavDefinition oavDefinition = oavEntry.getValue();
                String oavSecondaryName = oavDefinition.getSecondaryName();
                // The entity's own type+parameter is passed so a field referring to its own entity
                // falls back to a scalar type.
                String graphQLType = oavClassToGraphQLType(oavDefinition, entityType + entityParameter, context);

                // Add the field definition to the type and filter input
                if (oavSecondaryName != null) {
                    typeBuilder.append("  ").append(oavSecondaryName).append(": ").append(graphQLType).append("\n");
                    inputBuilder.append("  ").append(oavSecondaryName).append(": ")
                            .append(stringFilterOperatorInput)
                            .append("\n");
                }
            }

            // Close the type and filter input definitions
            typeBuilder.append("}\n");
            inputBuilder.append("}\n");

            // Process entity description (for query methods)
            String formattedEntityDescription = entityDefinition.getDescription().replaceAll("[^a-zA-Z0-9]", "");

            if (!entityDescriptionsUsedCounter.containsKey(formattedEntityDescription)) {
                entityDescriptionsUsedCounter.put(formattedEntityDescription, 0);
            } else {
                entityDescriptionsUsedCounter.put(formattedEntityDescription,
                        entityDescriptionsUsedCounter.get(formattedEntityDescription) + 1);
                formattedEntityDescription = formattedEntityDescription
                        + entityDescriptionsUsedCounter.get(formattedEntityDescription);
            }

            // Add the query methods for fetching entity data
            queryBuilder.append("    get").append(formattedEntityDescription).append("List: [").append(entityName)
                    .append("]\n");
            queryBuilder.append("    getFiltered").append(formattedEntityDescription).append("List(filter: ")
                    .append(entityName)
                    .append("FilterInput): [").append(entityName).append("]\n");
        }

        // Close the Query block
        queryBuilder.append("}");

        // Combine all parts of the schema: type definitions, input types, and queries
        return typeBuilder.toString() + inputBuilder + queryBuilder;
    }

    // ------------------- Utilities Methods -------------------

    private static String oavClassToGraphQLType(OavDefinition oavDefinition, String type, ExecutionContext context)
            throws Exception {
        // A scalar is used when the OAV has no entity type, points to the enclosing entity, or
        // names an entity that does not exist.
        String typeAndParm = oavDefinition.getEntityType() + oavDefinition.getEntityParameter();
        if (typeAndParm.isEmpty()
                || typeAndParm.equals(type)
                || !EntityUtils.entityExists(context, typeAndParm)) {
            DataTypeDefinition javaClass = oavDefinition.getDataType();
            // If the class is null, return string
            if (javaClass == null) {
                return "String";
            }

            return switch (javaClass) {
            case INTEGER -> "Int";
            case BOOLEAN -> "Boolean";
            case STRING -> "String";
            // GraphQL Int is a signed 32-bit value, so longs are exposed as Float.
            case LONG -> "Float";
            default -> "String";
            };
        }

        // A JL prefix yields a GraphQL list of the type resolved from the rest of the code.
        if (typeAndParm.startsWith("JL")) {
            typeAndParm = typeAndParm.substring(2);
            typeAndParm = EntityUtils.getFilesystemType(typeAndParm);
            return "[" + typeAndParm + "]";
        }

        return EntityUtils.getFilesystemType(typeAndParm);
    }

    public static List<String> getQueryMethodName(String query) {
        List<String> methodsName = new ArrayList<>();

        Pattern pattern = Pattern.compile(GRAPHQL_QUERY_METHOD_REGEX);
        Matcher matcher = pattern.matcher(query);

        // Names come back in query order, duplicates kept.
        while (matcher.find()) {
            methodsName.add(matcher.group(1));
        }

        return methodsName;
    }

    public static boolean schemaExists(ExecutionContext context) {
        Path schemaPath = GRAPHQL_BASEDIR.resolve(context.getUser().getApp()).resolve(GRAPHQL_SCHEMA_FILENAME);
        return Files.exists(schemaPath);
    }

    public static List<Map<String, Object>> fetchEntityList(ExecutionContext context, String entityCode,
            LinkedHashMap<String, Object> filters) throws Exception {

        List<Map<String, Object>> results = new ArrayList<>();
        // The same map is handed to every conversion in this fetch, including nested ones.
        Map<String, Entity> cache = new HashMap<>(); // Cache to store entities already processed
        Map<String, Map<String, Object>> converted = new HashMap<>(); // Maps of the entities already converted

        // Remove '[' and ']' from the entity code
        entityCode = entityCode.replace("[", "").replace("]", "");

        // Search for the file using the entity code and the allowed extensions
        String ext = ExtensionDictionary.getExtensionByFolder("ENTITIES");
        // ENTITIES/<code>.java is searched across the application's libraries first, then
        // ENTITIES/<code>.yaml.
        Path path = SourceManager.findFilePath(context.getApp().getLibraries(),
                Path.of("ENTITIES", entityCode + ext));

        // If the file is not found, try searching for a YAML file
        if (path == null) {
            path = SourceManager.findFilePath(context.getApp().getLibraries(),
                    Path.of("ENTITIES", entityCode + ".yaml"));
        }

        // Retrieve the entity class using the file path
        String entityClass = EntityUtils.getEntityClassFromPath(path, context);
        // An unresolved entity class yields an empty list instead of an error.
        if (entityClass == null) {
            return results; // Return an empty list if no class is found
        }

        // Open entity manager with type and parameter derived from the class
        try (EntityManager manager = new EntityManager(context, entityClass.substring(0, 2),
                entityClass.substring(2))) {
            EntityDefinition definition = manager.getEntityDefinition();

            // Prepare list for filter models (filter is optional)
            List<RawFilterModel> filtersModel = new ArrayList<>();
            // Without a filter argument, the empty list means no filtering.
            if (filters != null) {
                filtersModel = convertFilters(definition, filters);
            }

            // Find entities using the manager
            Iterator<Entity> entityIterator = manager.find(new EntityContext(), filtersModel, null);

            // Process each entity
            while (entityIterator.hasNext()) {
                Entity entity = entityIterator.next();
                Map<String, Object> map = convertEntityToMap(entity, definition, context, cache, converted);
                results.add(map);
            }
        }

        return results;
    }

    /**
     * Builds the text form RawFilterModel parses: "Oav(name) Ope(op) Val(v)" joined by ';'. List
     * values are joined by ',', so {a: {op: ["X","Y"]}} becomes "Oav(a) Ope(op) Val(X,Y)". Only
     * the first operator given for each field is used.
     */
    public static List<RawFilterModel> convertFilters(EntityDefinition definition,
            LinkedHashMap<String, Object> filters) throws Exception {
        // Convert filters to string format
        String stringFilters = String.join(";",
                filters.entrySet().stream().map((entry) -> {
                    String oav = entry.getKey();
                    Map<String, Object> opeAndVar = (Map<String, Object>) entry.getValue();
                    String ope = opeAndVar.keySet().iterator().next();
                    Object var = opeAndVar.get(ope);
                    if (var instanceof ArrayList<?>) {
                        var = String.join(",", (ArrayList<String>) var);
                    }
                    return String.format("Oav(%s) Ope(%s) Val(%s)", oav, ope, var);
                }).toList());

        // Create list of filtersModel
        List<RawFilterModel> filtersModel = RawFilterModel.fromString(stringFilters);
        // The schema exposes secondary names, so each is mapped back to its OAV code after
        // parsing.
        for (var filter : filtersModel) {
            filter.setOav(EntityUtils.getOavCodeBySecondaryName(definition.getOavs(), filter.getOav()));
        }
        return filtersModel;
    }

    /**
     * Returns secondary name to value, only for OAVs present in both definition and entity. Values
     * referring to another existing entity become nested maps, or lists of maps for JL types.
     */
    private static Map<String, Object> convertEntityToMap(Entity entity, EntityDefinition definition,
            ExecutionContext context, Map<String, Entity> cache, Map<String, Map<String, Object>> converted) throws Exception {
        // Create result map to store OAVs
        Map<String, Object> result = new HashMap<>();
        // An entity met again (e.g. through two classes that refer to each other) gets the map made
        // for it the first time, so the conversion ends.
        Map<String, Object> known = converted.putIfAbsent(entity.getType() + entity.getParameter() + ";" + entity.getCode(), result);
        if (known != null) {
            return known;
        }

        EntityContext entityContext = new EntityContext();
        entityContext.setCache(cache);

        // Get the map of OAVs
        LinkedHashMap<String, EntityOav> oavs = entity.getOavs();
        LinkedHashMap<String, OavDefinition> definitionOavs = definition.getOavs();

        // Iterate over each OAV
        for (Map.Entry<String, OavDefinition> definitionOav : definitionOavs.entrySet()) {
            String oavCode = definitionOav.getKey();
            OavDefinition oavDefinition = definitionOav.getValue();

            // Check if the OAV exists
            if (!oavs.containsKey(oavCode)) {
                continue;
            }

            // Retrieve the OAV
            EntityOav oav = oavs.get(oavCode);
            String oavSecondaryName = oavDefinition.getSecondaryName(); // secondaryName field in the definition
            String oavFullClass = oav.getType() + oav.getParameter(); // fields in entity
            String fatherFullClass = entity.getType() + entity.getParameter(); // fields in father entity
            Object value;

            // Handle recursive entity lookup
            if (!oavFullClass.equals(fatherFullClass) && EntityUtils.entityExists(context, oavFullClass)) {
                try (EntityManager entityManager = new EntityManager(context, oavFullClass.substring(0, 2),
                        oavFullClass.substring(2))) {
                    EntityDefinition oavEntityDefinition = entityManager.getEntityDefinition();
                    try {
                        if (oavFullClass.startsWith("JL")) {
                            // Split key list by semicolon
                            List<String> keys = Arrays.asList(oav.getValue().toString().split(";"));

                            // Find entities and convert to list of maps
                            List<Map<String, Object>> listOav = new ArrayList<>();
                            // List lookups use a fresh EntityContext; only the single lookup below
                            // goes through the shared cache.
                            Iterator<Entity> entityIterator = (entityManager.findMany(new EntityContext(), keys, null,
                                    null));
                            while (entityIterator.hasNext()) {
                                Entity oavEntity = entityIterator.next();
                                Map<String, Object> singleOav = convertEntityToMap(oavEntity, oavEntityDefinition, context,
                                        cache, converted);
                                listOav.add(singleOav);
                            }

                            value = listOav;
                        } else {
                            Entity oavEntity = entityManager.findById(entityContext, oav.getValue().toString());
                            value = convertEntityToMap(oavEntity, oavEntityDefinition, context, cache, converted);
                        }
                    } catch (Exception e) {
                        // Any lookup or conversion failure falls back to the raw OAV value instead
                        // of failing the whole fetch.
                        value = oav.getValue(); // Use raw value if lookup fails
                    }
                }
            } else if ("".equals(oav.getValue()) && oavDefinition.getDataType() != null
                    && oavDefinition.getDataType() != DataTypeDefinition.STRING) {
                value = null; // An empty number or flag has no value
            } else {
                value = oav.getValue(); // Use raw value if no recursive lookup is needed
            }

            // Put the resolved value into the result map
            if (oavSecondaryName != null) {
                result.put(oavSecondaryName, value);
            }
        }

        // Return the map with OAVs
        return result;
    }

    private static DataFetcher<CompletableFuture<Object>> asyncDataFetcher(DataFetcher<Object> dataFetcher) {
        // supplyAsync without an executor runs on the common ForkJoinPool. A thrown exception
        // completes the future exceptionally.
        return (env) -> CompletableFuture.supplyAsync(() -> {
            try {
                return dataFetcher.get(env);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

}
