/*
 * Resolves variables through the callback held in KokosScpConfiguration and substitutes evaluated
 * formulae inside a line of script text. resolveFormulae splits the line into tokens and keeps
 * those that look like formulae. It hands them to FormulaUtilImpl in one batch and writes each
 * result back into the line, all inside a tracing span.
 */
package com.telbetix.kokos.dsl.config;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.util.FormulaUtilImpl;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.variable.ITelbetixVariableManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TelbetixFormulaManager extends ITelbetixVariableManager {

	public TelbetixFormulaManager(Fun fun, ExecutionContext context) {
		super(fun, context);
	}

	/**
	 * Matches a whole token that contains at least one '%' or ';'.
	 */
	public static final String SIMPLE_FORMULA_PATTERN = ".*[%;].*";

	@Override
	public Map<String, String> resolveFromEntityOav(ExecutionContext context, String type, String parameter, String code, String oavId)
			throws Exception {
		return KokosScpConfiguration.getInstance().getVariableCallback().resolveFromEntityOav(context, type, parameter, code,
				oavId);
	}

	@Override
	public String resolveFromCache(ExecutionContext context, String variableName) throws Exception {
		return KokosScpConfiguration.getInstance().getVariableCallback().resolveFromCache(context, variableName);
	}

	public String resolveFormulae(String line, ExecutionContext context) {
		var formulaSpan = new TelbetixSpan().startSpan("Formulae Resolution in Interpreter");

		List<String> formulaeToSolve = tokenizeString(line).stream()
				.filter(this::isValidFormula)
				.toList();

		Map<String, String> evaluatedFormulae = new FormulaUtilImpl().resolveFormulae(formulaeToSolve, context);

		if (evaluatedFormulae != null && !evaluatedFormulae.isEmpty()) {
			for (Map.Entry<String, String> entry : evaluatedFormulae.entrySet()) {
				String key = entry.getKey();
				String value = (entry.getValue() != null) ? entry.getValue() : "";

				// Replaces every occurrence literally. For example, in X = "A%B" the token A%B is
				// replaced while the surrounding quotes stay, and a null result becomes an empty
				// string.
				line = line.replace(key, value);
			}
		}

		formulaSpan.endSpan();

		return line;
	}

	private boolean isValidFormula(String token) {
		return java.util.regex.Pattern.matches(SIMPLE_FORMULA_PATTERN, token);
	}

	/**
	 * Splitting on runs of spaces, '=' and parentheses yields an empty first token when the line
	 * starts with one of them. That token is dropped later because it contains no '%' or ';'.
	 */
	private List<String> tokenizeString(String inputString) {
		String regex = "[ =()]+"; // Splits on spaces, '=' and parentheses
		Pattern pattern = Pattern.compile(regex);
		String[] tokens = pattern.split(inputString);

		return Arrays.stream(tokens)
				.map(token -> token.replaceAll("^\"|\"$", "")) // Remove double quotes at the beginning and end
				.toList();
	}

}
