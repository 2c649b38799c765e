/*
 * Maps source folder names to file extensions in a fixed table filled once at class load, and
 * answers lookups in both directions. A folder gives its extension by direct lookup; an extension
 * gives its folders by scanning every entry.
 */
package com.telbetix.kokos.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtensionDictionary {

    /**
     * Several folders share an extension, for example JASRC and QILEGEN both map to ".rpgle".
     */
    private static final Map<String, String> extDictionary = new HashMap<>();

    static {
        extDictionary.put("SCP_SCH", ".sch");
        extDictionary.put("SCP_LAY", ".lay");
        extDictionary.put("SCP_SET", ".set");
        extDictionary.put("SCP_CLO", ".clo");
        extDictionary.put("JASRC", ".rpgle");
        extDictionary.put("QILEGEN", ".rpgle");
        extDictionary.put("DSPF", ".dspf");
        extDictionary.put("ENTITIES", ".java");
        extDictionary.put("RELOAD_METADATA", ".json");
        extDictionary.put("COBOL", ".cbl");
        extDictionary.put("SCP_277", ".java");
        extDictionary.put("SCP_K21", ".k21");
    }

    public static String getExtensionByFolder(String folder) {
        // Returns null for a folder not in the table.
        return extDictionary.get(folder);
    }

    /**
     * ".java" yields ENTITIES and SCP_277 in HashMap iteration order, which is unspecified; an
     * unknown extension yields an empty list.
     */
    public static List<String> getFoldersByExtension(String extension) {
        List<String> folders = new ArrayList<>();
        for (Map.Entry<String, String> entry : extDictionary.entrySet()) {
            if (entry.getValue().equals(extension)) {
                folders.add(entry.getKey());
            }
        }
        return folders;
    }

}
