/*
 * Maps each requested attribute to its double-quoted column name, in the order requested, and
 * joins the items with commas.
 */
package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.model.RawOrderByModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the attributes to order by into the list of an ORDER BY clause on the slice's columns.
 */
public class SQLOrderByConverter {

    public String convert(EntitySliceDefinition entitySliceDefinition, List<RawOrderByModel> orderByOavs) throws Exception {
        List<String> items = new ArrayList<>();
        for (RawOrderByModel orderBy : orderByOavs) {
            OavDefinition oavDef = entitySliceDefinition.getOavs().get(orderBy.getOav());
            if (oavDef == null) {
                // An attribute that the slice doesn't define stops the whole conversion.
                throw new Exception("Oav " + orderBy.getOav() + " isn't defined in the entity slice");
            }
            // A direction of "desc" in any case gives DESC, and anything else, null included,
            // gives ASC; for example, column NAME with "Desc" gives "NAME" DESC.
            items.add("\"" + oavDef.getMapping().asColumnField().getColumnName() + "\""
                    + ("DESC".equalsIgnoreCase(orderBy.getDirection()) ? " DESC" : " ASC"));
        }
        // An empty request list gives the empty string.
        return String.join(", ", items);
    }
}
