package com.telbetix.kokos.sdk.rpgle.util;

import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.List;
import java.util.Map;

/**
 * Evaluates the formulae found in script lines, giving each formula's value. This micro executor
 * knows no formula, so none is evaluated and the lines stay as written.
 */
public class FormulaUtilImpl {

    public Map<String, String> resolveFormulae(List<String> formulae, ExecutionContext context) {
        return Map.of();
    }
}
