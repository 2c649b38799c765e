package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.annotations.Action;
import com.telbetix.kokos.entities.annotations.Oav;
import com.telbetix.kokos.entities.annotations.ServiceDataSource;
import com.telbetix.kokos.entities.annotations.ServiceParameter;
import com.telbetix.kokos.entities.annotations.TableDataSource;
import com.telbetix.kokos.entities.annotations.TelbetixEntity;
import com.telbetix.kokos.entities.dao.document.MongoExternalEntityDefinitionDAO;
import com.telbetix.kokos.entities.model.EntityAction;
import com.telbetix.kokos.entities.model.definition.ColumnFieldDefinition;
import com.telbetix.kokos.entities.model.definition.DataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.DataTypeDefinition;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.entities.model.definition.ServiceDataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.TableDataSourceDefinition;
import com.telbetix.kokos.entities.utils.EntityUtils;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Reads entity definitions from the ENTITIES folder of the app libraries: ENTITIES/<class>.java,
 * a class marked {@link TelbetixEntity} compiled at run time, else ENTITIES/<class>.yaml, the
 * definition model written as YAML. Classes that no library file defines may be defined
 * externally, for each app, in the document database.
 */
public class EntityDefinitionManager {

    private static final String ENTITIES_FOLDER = "ENTITIES";

    /**
     * The type of the class OG, whose instances are the entity classes: an instance's parameter
     * followed by its code names the class (OG;CN;CLI and OG;;CNCLI are both class CNCLI).
     */
    public static final String CLASS_TYPE = "OG";

    /**
     * The classes compiled from each source, kept while the source is not modified.
     */
    private static final Map<Path, CompiledClass> COMPILED_CLASSES = new ConcurrentHashMap<>();

    private record CompiledClass(long modified, Class<?> type) {
    }

    /**
     * The definition of the entity class, from the first library that has its file, else the
     * external one stored for the app in the document database, when one is configured.
     */
    public static EntityDefinition getDefinition(String type, String parameter, ExecutionContext context) throws Exception {
        EntityDefinition definition = findDefinition(type, parameter, context);
        if (definition == null) {
            throw new Exception("Entity definition " + type + parameter + " not found");
        }
        return definition;
    }

    /**
     * As {@link #getDefinition(String, String, ExecutionContext)}, or null when the class has no
     * definition. The class OG is defined by this program, with no attributes.
     */
    public static EntityDefinition findDefinition(String type, String parameter, ExecutionContext context) throws Exception {
        if (type.equals(CLASS_TYPE)) {
            EntityDefinition definition = new EntityDefinition();
            definition.setType(type);
            definition.setParameter(parameter);
            return definition;
        }
        Path path = getDefinitionPath(context, type + parameter);
        return path != null ? getDefinition(path, context) : getExternalDefinition(type, parameter, context);
    }

    /**
     * The definition in the file, or null when a .java file declares no entity.
     */
    public static EntityDefinition getDefinition(Path path, ExecutionContext context) throws Exception {
        EntityDefinition definition = path.toString().endsWith(".yaml")
                ? MicroExecutorBaseConfiguration.YAML_MAPPER.readValue(path.toFile(), EntityDefinition.class)
                : fromClass(getClassByPath(path, context));
        return keySlices(definition);
    }

    public static EntityDefinition getExternalDefinition(String type, String parameter, ExecutionContext context) throws Exception {
        if (MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource() == null) {
            return null;
        }
        return keySlices(new MongoExternalEntityDefinitionDAO().find(context.getUser().getApp(), type, parameter));
    }

    /**
     * Stores the definition for the context's app as an external one.
     */
    public static void storeEntityDefinition(ExecutionContext context, EntityDefinition definition) throws Exception {
        definition.setExternalDefined(true);
        new MongoExternalEntityDefinitionDAO().save(context.getUser().getApp(), definition);
    }

    /**
     * Gives each slice the entity's type and parameter and the id attribute as key; null stays null.
     */
    private static EntityDefinition keySlices(EntityDefinition definition) {
        if (definition == null) {
            return null;
        }
        for (EntitySliceDefinition slice : definition.getSlices()) {
            slice.setType(definition.getType());
            slice.setParameter(definition.getParameter());
            slice.setKeyOav(definition.getIdOav());
        }
        return definition;
    }

    /**
     * The .java file, else the .yaml file, that defines the entity class, or null.
     */
    public static Path getDefinitionPath(ExecutionContext context, String entityClass) {
        String name = EntityUtils.getFilesystemType(entityClass);
        Path path = SourceManager.findFilePath(context.getApp().getLibraries(), Path.of(ENTITIES_FOLDER, name + ".java"));
        return path != null ? path : SourceManager.findFilePath(context.getApp().getLibraries(), Path.of(ENTITIES_FOLDER, name + ".yaml"));
    }

    /**
     * Compiles a Java source and loads the class named as the file. The source may use the
     * classes of this program. Null when the source does not exist.
     */
    public static Class<?> getClassByPath(Path source, ExecutionContext context) throws Exception {
        if (!Files.exists(source)) {
            return null;
        }
        long modified = Files.getLastModifiedTime(source).toMillis();
        CompiledClass compiled = COMPILED_CLASSES.get(source);
        if (compiled != null && compiled.modified() == modified) {
            return compiled.type();
        }
        Path output = Files.createTempDirectory("entities");
        String classPath = Path.of(EntityDefinitionManager.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + System.getProperty("java.class.path");
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        if (compiler.run(null, null, errors, "-d", output.toString(), "-classpath", classPath, source.toString()) != 0) {
            throw new Exception("Compilation of " + source + " failed: " + errors);
        }
        String className = source.getFileName().toString().replaceFirst("\\.java$", "");
        Path classFile;
        try (Stream<Path> files = Files.walk(output)) {
            classFile = files.filter(p -> p.getFileName().toString().equals(className + ".class")).findFirst()
                    .orElseThrow(() -> new Exception("Class " + className + " not found in " + source));
        }
        String binaryName = output.relativize(classFile).toString().replaceFirst("\\.class$", "").replace(File.separatorChar, '.');
        URLClassLoader loader = new URLClassLoader(new URL[]{output.toUri().toURL()}, EntityDefinitionManager.class.getClassLoader());
        Class<?> type = loader.loadClass(binaryName);
        COMPILED_CLASSES.put(source, new CompiledClass(modified, type));
        return type;
    }

    /**
     * The definition that the annotations of the class declare, or null without {@link TelbetixEntity}.
     */
    private static EntityDefinition fromClass(Class<?> type) {
        TelbetixEntity entity = type.getAnnotation(TelbetixEntity.class);
        if (entity == null) {
            return null;
        }
        EntityDefinition definition = new EntityDefinition();
        definition.setType(entity.type());
        definition.setParameter(entity.parameter());
        definition.setDescription(entity.description());
        definition.setIdOav(entity.idOav());
        definition.setDescriptionOav(entity.descriptionOav());
        for (Action action : entity.actions()) {
            EntityAction entityAction = new EntityAction();
            entityAction.setExec(action.exec());
            entityAction.setDescription(action.description());
            entityAction.setI(action.i());
            definition.getActions().put(action.name(), entityAction);
        }
        List<Class<?>> sliceClasses = new ArrayList<>(List.of(type));
        sliceClasses.addAll(Arrays.asList(type.getDeclaredClasses()));
        for (Class<?> sliceClass : sliceClasses) {
            DataSourceDefinition dataSource = dataSourceOf(sliceClass);
            if (dataSource != null) {
                definition.getSlices().add(sliceOf(sliceClass, dataSource));
            }
        }
        return definition;
    }

    private static DataSourceDefinition dataSourceOf(Class<?> sliceClass) {
        TableDataSource table = sliceClass.getAnnotation(TableDataSource.class);
        if (table != null) {
            TableDataSourceDefinition dataSource = new TableDataSourceDefinition();
            dataSource.setId(table.id());
            dataSource.setTable(table.name());
            dataSource.setQuery(table.query());
            return dataSource;
        }
        ServiceDataSource service = sliceClass.getAnnotation(ServiceDataSource.class);
        if (service != null) {
            ServiceDataSourceDefinition dataSource = new ServiceDataSourceDefinition();
            dataSource.setName(service.name());
            for (ServiceParameter parameter : service.serviceParameters()) {
                dataSource.getServiceParameters().put(parameter.name(), parameter.value());
            }
            return dataSource;
        }
        return null;
    }

    private static EntitySliceDefinition sliceOf(Class<?> sliceClass, DataSourceDefinition dataSource) {
        EntitySliceDefinition slice = new EntitySliceDefinition();
        slice.setDataSourceDefinition(dataSource);
        for (Field field : sliceClass.getDeclaredFields()) {
            Oav oav = field.getAnnotation(Oav.class);
            if (oav == null) {
                continue;
            }
            OavDefinition oavDefinition = new OavDefinition();
            oavDefinition.setDescription(oav.description());
            oavDefinition.setSecondaryName(oav.secondaryName().isEmpty() ? field.getName() : oav.secondaryName());
            oavDefinition.setEntityType(oav.entityType());
            oavDefinition.setEntityParameter(oav.entityParameter());
            oavDefinition.setDataType(dataTypeOf(field.getType()));
            if (dataSource instanceof TableDataSourceDefinition table) {
                ColumnFieldDefinition column = new ColumnFieldDefinition();
                column.setTableName(oav.table().isEmpty() ? table.getTable() : oav.table());
                column.setColumnName(oav.column().isEmpty() ? field.getName() : oav.column());
                oavDefinition.setMapping(column);
            }
            slice.getOavs().put(field.getName(), oavDefinition);
        }
        return slice;
    }

    private static DataTypeDefinition dataTypeOf(Class<?> fieldType) {
        if (fieldType == Integer.class || fieldType == int.class) {
            return DataTypeDefinition.INTEGER;
        }
        if (fieldType == Long.class || fieldType == long.class) {
            return DataTypeDefinition.LONG;
        }
        if (fieldType == BigDecimal.class) {
            return DataTypeDefinition.DECIMAL;
        }
        if (fieldType == Boolean.class || fieldType == boolean.class) {
            return DataTypeDefinition.BOOLEAN;
        }
        return DataTypeDefinition.STRING;
    }
}
