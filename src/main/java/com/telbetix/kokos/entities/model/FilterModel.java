package com.telbetix.kokos.entities.model;

/**
 * A filter on one attribute as the data accesses take it: the operator and the value (a list for
 * inlist and outOfList), joined to the filter before it by its logical operator.
 */
public class FilterModel {

    /**
     * The comparisons of a filter. The raw value is the text form of a FILTER argument, the
     * alphanumeric value the form that GraphQL names allow.
     */
    public enum Operator {
        equals("="),
        inlist("IN"),
        outOfList("NOT IN"),
        contains("LIKE");

        private final String rawValue;

        Operator(String rawValue) {
            this.rawValue = rawValue;
        }

        public String getRawValue() {
            return rawValue;
        }

        public String getAlphanumericValue() {
            return name();
        }
    }

    /**
     * How a filter is joined to the one before it.
     */
    public enum LogicalOperator {
        AND,
        OR;

        public String getValue() {
            return name();
        }
    }

    private String oav;
    private Operator operator;
    private Object value;
    private LogicalOperator logicalOperator = LogicalOperator.AND;

    public String getOav() {
        return oav;
    }

    public void setOav(String oav) {
        this.oav = oav;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public LogicalOperator getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(LogicalOperator logicalOperator) {
        this.logicalOperator = logicalOperator;
    }
}
