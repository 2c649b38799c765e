package com.telbetix.kokos.cube.utils;

import com.telbetix.kokos.cube.model.ConditionItem;
import com.telbetix.kokos.cube.model.CubeEntity;
import com.telbetix.kokos.cube.model.Filter;
import com.telbetix.kokos.cube.model.FilterItem;
import com.telbetix.kokos.cube.model.Measure;
import com.telbetix.kokos.entities.model.EntityOav;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class CubeUtils {

    /**
     * True only when each item's field in leftKey equals the attribute named by its value in
     * rightKey. An empty item list matches.
     */
    public static boolean matchCondition(
            LinkedHashMap<String, EntityOav> leftKey,
            LinkedHashMap<String, EntityOav> rightKey,
            List<ConditionItem> conditionItems) {

        // Iterate through condition items to check for matches
        for (ConditionItem conditionItem : conditionItems) {
            EntityOav leftEntityOav = leftKey.get(conditionItem.getField());
            EntityOav rightEntityOav = rightKey.get(conditionItem.getValue());

            // Check if either of leftOav and rightOav is null
            Object leftValue = leftEntityOav != null ? leftEntityOav.getValue() : null;
            Object rightValue = rightEntityOav != null ? rightEntityOav.getValue() : null;

            // Compare values if both are not null
            if (leftValue != null && rightValue != null) {
                if (!leftValue.equals(rightValue)) {
                    // Condition not satisfied, return false immediately
                    return false;
                }
            } else {
                // If either value is null, treat it as a non-match
                return false;
            }
        }

        // All conditions satisfied, return true
        return true;
    }

    /**
     * Filters are checked in list order, and the items inside one filter must all match. A failing
     * AND filter returns false at once, and a matching OR filter returns true at once. E.g.
     * [matching OR, failing AND] returns true because the OR stops the loop first.
     */
    public static boolean applyFilters(CubeEntity entity, List<Filter> filters) {

        if (filters == null || filters.isEmpty()) {
            return true; // No filters to apply
        }

        boolean orFailed = false;
        for (Filter filter : filters) {
            // Default to true for the initial filter to support both AND and OR operators correctly
            boolean filterMatch = true;

            for (FilterItem item : filter.getItems()) {
                EntityOav oav = entity.getOavs().get(item.getField());

                // Null safety and type casting
                String fieldValue = null;
                if (oav != null) {
                    fieldValue = oav.getValue().toString();
                }

                if (fieldValue == null) {
                    // If the field is not present, filter does not match
                    filterMatch = false;
                    break;
                }

                // apply the filter to the entity
                boolean itemMatch = matchFilterItem(fieldValue, item.getOperator(), item.getValue());

                // All items of a filter must match
                if (!itemMatch) {
                    filterMatch = false;
                    break; // No need to check further items in this filter
                }
            }

            // Apply the operator logic
            if (filter.getOperator().equals("AND")) {
                if (!filterMatch) {
                    return false; // If any filter does not match in an AND group, return false
                }
            } else if (filter.getOperator().equals("OR")) {
                if (filterMatch) {
                    return true; // If any filter matches in an OR group, return true immediately
                }
                orFailed = true;
            } else {
                throw new IllegalArgumentException("Unsupported filter operator: " + filter.getOperator());
            }
        }

        // No AND filter failed and no OR filter matched: the row passes unless an OR filter failed
        return !orFailed;
    }

    /**
     * GT, LT, GE and LE parse both sides and throw NumberFormatException on non-numbers. SC, NS,
     * BG and ED ignore case.
     */
    private static boolean matchFilterItem(String fieldValue, String operator, String value) {
        switch (operator) {
            // EQ and NE compare exact text, so "5" and "5.0" differ.
            case "EQ": // Equal
                return fieldValue.equals(value);
            case "NE": // Not Equal
                return !fieldValue.equals(value);
            case "GT": // Greater Than
                return Double.parseDouble(fieldValue) > Double.parseDouble(value);
            case "LT": // Less Than
                return Double.parseDouble(fieldValue) < Double.parseDouble(value);
            case "GE": // Greater or Equal
                return Double.parseDouble(fieldValue) >= Double.parseDouble(value);
            case "LE": // Less or Equal
                return Double.parseDouble(fieldValue) <= Double.parseDouble(value);
            case "SC": // Strings Contain
                return fieldValue.toLowerCase().contains(value.toLowerCase());
            case "NS": // Not Strings Contain
                return !fieldValue.toLowerCase().contains(value.toLowerCase());
            case "BG": // Begins With
                return fieldValue.toLowerCase().startsWith(value.toLowerCase());
            case "ED": // Ends With
                return fieldValue.toLowerCase().endsWith(value.toLowerCase());
            default:
                // Unknown operator
                throw new IllegalArgumentException("Unsupported filter operator: " + operator);
        }
    }

    /**
     * A null function counts rows like COUNT. SUM and AVG read only the first source field.
     */
    public static Collector<Object, ?, ?> getCollectorByMeasureFunction(Measure measure) {
        String function = measure.getFunction();
        if (function == null || function.equals("COUNT")) {
            return Collectors.counting();
        }

        // the function is SUM or AVG; values are parsed as numbers
        ToDoubleFunction<Object> valueExtractor = entity -> {
            // The stored value must be a String; any other type fails this cast with
            // ClassCastException.
            String value = (String) ((CubeEntity) entity).getOav(measure.getSourceFields()[0]).getValue();
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Measure value '" + value + "' for attribute '" + measure.getAttribute() + "' is not a valid number.");
            }
        };

        switch (function) {
            case "SUM":
                return Collectors.summingDouble(valueExtractor);
            case "AVG":
                return Collectors.averagingDouble(valueExtractor);
            default:
                throw new IllegalArgumentException("Unsupported measure function: " + function);
        }
    }

}
