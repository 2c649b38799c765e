package com.telbetix.kokos.cube.utils;

import com.telbetix.kokos.cube.model.CubeEntity;
import com.telbetix.kokos.cube.model.Order;
import com.telbetix.kokos.entities.model.EntityOav;

import java.util.Comparator;

/**
 * Orders entities by one attribute. Values compare numerically when both parse as numbers,
 * otherwise by natural order.
 */
public class CubeEntityComparator implements Comparator<CubeEntity> {

    private final Order order;

    public CubeEntityComparator(Order order) {
        this.order = order;
    }

    @Override
    public int compare(CubeEntity entity1, CubeEntity entity2) {
        EntityOav value1 = entity1.getOavs().get(order.getAttribute());
        EntityOav value2 = entity2.getOavs().get(order.getAttribute());

        // Handle null values
        if (value1 == null) {
            return value2 == null ? 0 : -1;
        }
        if (value2 == null) {
            return 1;
        }

        // Get the actual values to compare
        Object rawValue1 = value1.getValue();
        Object rawValue2 = value2.getValue();

        // Try to cast both values to doubles
        Double doubleValue1 = castToDouble(rawValue1);
        Double doubleValue2 = castToDouble(rawValue2);

        int comparison;

        // Numeric comparison keeps "10" after "9", which string order would reverse.
        if (doubleValue1 != null && doubleValue2 != null) {
            // Both values are numeric, compare them as doubles
            comparison = doubleValue1.compareTo(doubleValue2);
        } else {
            // At least one value is not numeric, compare as Comparable
            @SuppressWarnings("unchecked")
            Comparable<Object> comparable1 = (Comparable<Object>) rawValue1;
            @SuppressWarnings("unchecked")
            Comparable<Object> comparable2 = (Comparable<Object>) rawValue2;
            comparison = comparable1.compareTo(comparable2);
        }

        // Adjust comparison result based on the order direction
        return order.getDirection().equalsIgnoreCase("ASC") ? comparison : -comparison;
    }

    /**
     * Numeric strings such as "3.5" count as numbers just like Number instances.
     */
    private Double castToDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else {
            try {
                return Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                return null; // Return null if the value cannot be cast to a double
            }
        }
    }
}
