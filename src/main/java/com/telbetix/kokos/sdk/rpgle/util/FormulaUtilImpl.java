package com.telbetix.kokos.sdk.rpgle.util;

import com.telbetix.kokos.entities.EntityManagerFactory;
import com.telbetix.kokos.entities.OAVFormulaResolver;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.OAVFormulaModel;
import com.telbetix.kokos.entities.utils.EntityUtils;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates the formulae found in script lines. A formula is an entity class, an instance and a
 * chain of attributes, separated by '%' or ';' (CNCLI%A1%REF%NAME: the name of the customer who
 * referred customer A1), as the formula resolver reads them; any other text is no formula and
 * gets no value.
 */
public class FormulaUtilImpl {

    public Map<String, String> resolveFormulae(List<String> formulae, ExecutionContext context) {
        Map<String, String> values = new HashMap<>();
        OAVFormulaResolver resolver = new OAVFormulaResolver(context, new EntityManagerFactory());
        for (String formula : formulae) {
            String[] parts = formula.split("[%;]");
            if (parts.length > 2 && EntityUtils.entityExists(context, parts[0])) {
                Iterator<EntityOav> value;
                try {
                    value = resolver.resolve(new OAVFormulaModel(parts[0], Set.of(parts[1]),
                            Arrays.asList(parts).subList(2, parts.length)));
                } catch (Exception e) {
                    throw new IllegalStateException("Formula " + formula + " cannot be resolved", e);
                }
                if (value.hasNext()) {
                    values.put(formula, String.valueOf(value.next().getValue()));
                }
            }
        }
        return values;
    }
}
