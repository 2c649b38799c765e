package com.telbetix.kokos.entities.utils;

import com.telbetix.kokos.entities.EntityDefinitionManager;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entity classes (type followed by parameter, e.g. "CNCLI") and their definition files.
 */
public class EntityUtils {

    /**
     * Whether an ENTITIES file of the app libraries defines the class, or an external definition.
     */
    public static boolean entityExists(ExecutionContext context, String entityClass) {
        if (EntityDefinitionManager.getDefinitionPath(context, entityClass) != null) {
            return true;
        }
        try {
            return entityClass.length() > 1 && EntityDefinitionManager.getExternalDefinition(entityClass.substring(0, 2),
                    entityClass.substring(2), context) != null;
        } catch (Exception e) {
            throw new IllegalStateException("External definition of " + entityClass + " cannot be read", e);
        }
    }

    /**
     * The name of the ENTITIES file, without extension, that defines the class: the class itself.
     */
    public static String getFilesystemType(String entityClass) {
        return entityClass;
    }

    /**
     * The class that the definition file declares, or null for no file or no entity declared.
     */
    public static String getEntityClassFromPath(Path path, ExecutionContext context) throws Exception {
        if (path == null) {
            return null;
        }
        EntityDefinition definition = EntityDefinitionManager.getDefinition(path, context);
        return definition != null ? definition.getType() + definition.getParameter() : null;
    }

    /**
     * The code of the attribute with the secondary name, or null.
     */
    public static String getOavCodeBySecondaryName(LinkedHashMap<String, OavDefinition> oavs, String secondaryName) {
        for (Map.Entry<String, OavDefinition> entry : oavs.entrySet()) {
            if (secondaryName.equals(entry.getValue().getSecondaryName())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
