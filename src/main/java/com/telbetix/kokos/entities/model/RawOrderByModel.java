/*
 * Parses order-by text into entries holding an attribute code and a direction, both kept as the
 * raw strings found.
 */
package com.telbetix.kokos.entities.model;

import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An attribute to order by, with its direction (ASC, the default, or DESC).
 */
public class RawOrderByModel {

    private String oav;
    private String direction;

    /**
     * Reads orders written as "Oav(NAME) Dir(DESC)", separated by ';'. Keys ignore case.
     */
    public static List<RawOrderByModel> fromString(String text) {
        List<RawOrderByModel> orderBy = new ArrayList<>();
        // Each ';'-separated piece is parsed on its own, and blank pieces, such as one after a
        // trailing ';', are skipped.
        for (String item : text.split(";")) {
            if (item.isBlank()) {
                continue;
            }
            // Case-insensitive keys let "oav(...)" or "DIR(...)" be found.
            Map<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            args.putAll(RegexManager.parseKeyValueBetweenBrackets(item));
            RawOrderByModel order = new RawOrderByModel();
            order.setOav(args.get("Oav"));
            // A missing Dir leaves the direction null; no default is filled in here, and the text
            // is not checked against ASC or DESC.
            order.setDirection(args.get("Dir"));
            orderBy.add(order);
        }
        return orderBy;
    }

    public String getOav() {
        return oav;
    }

    public void setOav(String oav) {
        this.oav = oav;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
