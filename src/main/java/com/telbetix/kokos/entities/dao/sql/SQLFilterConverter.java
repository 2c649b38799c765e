package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns filters into the condition of a WHERE clause on the slice's columns. The statement that
 * takes it binds no parameter, so values are written as literals: numbers as parsed, text quoted
 * with its quotes doubled.
 */
public class SQLFilterConverter {

    public String convert(EntitySliceDefinition entitySliceDefinition, List<FilterModel> filters) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (FilterModel filter : filters) {
            if (!sql.isEmpty()) {
                sql.append(filter.getLogicalOperator() == FilterModel.LogicalOperator.OR ? " OR " : " AND ");
            }
            sql.append("(").append(condition(entitySliceDefinition, filter)).append(")");
        }
        return sql.toString();
    }

    private String condition(EntitySliceDefinition entitySliceDefinition, FilterModel filter) throws Exception {
        OavDefinition oavDef = entitySliceDefinition.getOavs().get(filter.getOav());
        if (oavDef == null) {
            throw new Exception("Oav " + filter.getOav() + " isn't defined in the entity slice");
        }
        String column = "\"" + oavDef.getMapping().asColumnField().getColumnName() + "\"";
        return switch (filter.getOperator()) {
            case equals -> column + " = " + literal(oavDef, filter.getValue());
            case contains -> column + " LIKE " + text("%" + filter.getValue() + "%");
            case inlist, outOfList -> {
                List<?> values = (List<?>) filter.getValue();
                // An empty list matches no row for inlist and every row for outOfList.
                if (values.isEmpty()) {
                    yield filter.getOperator() == FilterModel.Operator.inlist ? "1 = 0" : "1 = 1";
                }
                yield column + " " + filter.getOperator().getRawValue() + " ("
                        + values.stream().map(v -> literal(oavDef, v)).collect(Collectors.joining(", ")) + ")";
            }
        };
    }

    private String literal(OavDefinition oavDef, Object value) {
        return oavDef.getDataType().isNumeric() ? new BigDecimal(value.toString().trim()).toPlainString() : text(value.toString());
    }

    private String text(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
