package com.telbetix.kokos.entities.model;

import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A filter as text, before the entity manager turns it into a {@link FilterModel}. The operator
 * is the raw or the alphanumeric value of a {@link FilterModel.Operator}; a list value is
 * comma separated.
 */
public class RawFilterModel {

    private String oav;
    private String operator;
    private String value;
    private String logicalOperator;

    /**
     * Reads filters written as "Oav(NAME) Ope(=) Val(Rossi)", separated by ';'. Keys ignore case.
     */
    public static List<RawFilterModel> fromString(String text) {
        List<RawFilterModel> filters = new ArrayList<>();
        for (String item : text.split(";")) {
            if (item.isBlank()) {
                continue;
            }
            Map<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            args.putAll(RegexManager.parseKeyValueBetweenBrackets(item));
            RawFilterModel filter = new RawFilterModel();
            filter.setOav(args.get("Oav"));
            filter.setOperator(args.get("Ope"));
            filter.setValue(args.get("Val"));
            filters.add(filter);
        }
        return filters;
    }

    public String getOav() {
        return oav;
    }

    public void setOav(String oav) {
        this.oav = oav;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(String logicalOperator) {
        this.logicalOperator = logicalOperator;
    }
}
