/*
 * Turns projection text into include and exclude entries, then splits such a list back into sets
 * of attribute codes. Both parsers go through addAll, which splits on ';', drops blank pieces and
 * trims the rest; the two set getters then pick entries by their include flag.
 */
package com.telbetix.kokos.entities.model;

import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An attribute that a find includes in or excludes from the entities it returns.
 */
public class ProjectionModel {

    private final String oav;
    private final boolean include;

    public ProjectionModel(String oav, boolean include) {
        this.oav = oav;
        this.include = include;
    }

    /**
     * Reads the attributes to include, written as "A;B".
     */
    public static List<ProjectionModel> fromLegacyString(String text) {
        List<ProjectionModel> projections = new ArrayList<>();
        addAll(projections, text, true);
        return projections;
    }

    /**
     * Reads "INCLUDE(A;B)" and "EXCLUDE(C;D)"; keys ignore case.
     */
    public static List<ProjectionModel> fromString(String text) {
        // The case-insensitive map lets "include(...)" or "Include(...)" be found under the
        // "INCLUDE" key.
        Map<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(text));
        List<ProjectionModel> projections = new ArrayList<>();
        // A missing key gives "", which addAll turns into no entries: "EXCLUDE(C)" yields one
        // excluded C and nothing included.
        addAll(projections, args.getOrDefault("INCLUDE", ""), true);
        addAll(projections, args.getOrDefault("EXCLUDE", ""), false);
        return projections;
    }

    public static Set<String> getIncludedOavsSet(List<ProjectionModel> projections) {
        Set<String> oavs = new HashSet<>();
        // Duplicates collapse and order is lost in the HashSet; an attribute listed in both
        // INCLUDE and EXCLUDE lands in both sets.
        projections.stream().filter(p -> p.include).forEach(p -> oavs.add(p.oav));
        return oavs;
    }

    public static Set<String> getExcludedOavsSet(List<ProjectionModel> projections) {
        Set<String> oavs = new HashSet<>();
        projections.stream().filter(p -> !p.include).forEach(p -> oavs.add(p.oav));
        return oavs;
    }

    private static void addAll(List<ProjectionModel> projections, String text, boolean include) {
        // Example: " A ; ;B" splits into " A ", " " and "B"; the blank piece is skipped and the
        // others are trimmed, giving A and B.
        for (String oav : text.split(";")) {
            if (!oav.isBlank()) {
                projections.add(new ProjectionModel(oav.trim(), include));
            }
        }
    }
}
