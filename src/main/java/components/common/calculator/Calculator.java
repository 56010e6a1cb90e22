/*
 * Tokenizes an expression in parse and evaluates it in calculate by recursive descent: sum handles
 * + and -, product handles * and /, and factor handles signs, parentheses, numbers and variables.
 * parse must come first; tokens and foundVariables belong to the last parse, while values from
 * addVariable persist across parses.
 */
package components.common.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates + - * / and parentheses over numbers and variables. Variables are words
 * (printerMono) or, in OID mode, dotted OIDs that may hold '?' (1.3.6.1.4.1.1602.1.11.1.3.1.4.?);
 * a variable without a value counts as 0, and so does an empty or null expression.
 */
public class Calculator {
	private List<String> tokens = new ArrayList<String>();
	private final Map<String, Double> variables = new HashMap<String, Double>();
	private final Map<String, Object> foundVariables = new LinkedHashMap<String, Object>();
	private int pos;

	public void parse(String expression) {
		parse(expression, false);
	}

	// oidMode: a token with more than one dot or a '?' is a variable, not a number
	public void parse(String expression, boolean oidMode) {
		tokens = new ArrayList<String>();
		foundVariables.clear();
		int i = 0;
		while (expression != null && i < expression.length()) {
			char c = expression.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if ("+-*/()".indexOf(c) >= 0) {
				tokens.add(String.valueOf(c));
				i++;
			} else {
				int start = i;
				// A token runs over letters, digits, '.', '?' and '_', so "1.3.6.1.?" and "2x" are
				// single tokens, each a variable.
				while (i < expression.length() && (Character.isLetterOrDigit(expression.charAt(i)) || ".?_".indexOf(expression.charAt(i)) >= 0))
					i++;
				// Any other character, such as '%' or ',', stops the parse.
				if (i == start)
					throw new IllegalArgumentException("Unexpected '" + c + "' in " + expression);
				String token = expression.substring(start, i);
				tokens.add(token);
				if (!isNumber(token, oidMode))
					foundVariables.put(token, null);
			}
		}
	}

	private static boolean isNumber(String token, boolean oidMode) {
		// Numbers have at most one dot, as in "12", "3.5" and ".5"; "1.3.6" fails here and becomes
		// a variable.
		if (!token.matches("\\d+(\\.\\d+)?|\\.\\d+"))
			return false;
		return !oidMode || token.indexOf('.') == token.lastIndexOf('.');
	}

	public void addVariable(String name, double value) {
		variables.put(name, value);
	}

	public Map<String, Object> getFoundVariables() {
		return foundVariables;
	}

	// renames a variable of the parsed expression
	public void replaceVar(String oldName, String newName) {
		for (int i = 0; i < tokens.size(); i++)
			if (tokens.get(i).equals(oldName))
				tokens.set(i, newName);
		if (foundVariables.containsKey(oldName)) {
			// Remove then put moves the new name to the end of the found order, with no value.
			foundVariables.remove(oldName);
			foundVariables.put(newName, null);
		}
	}

	public double calculate() {
		pos = 0;
		if (tokens.isEmpty())
			return 0;
		double result = sum();
		// Leftover tokens mean a malformed expression, such as "2 3" or "1)".
		if (pos < tokens.size())
			throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "'");
		return result;
	}

	public long calculateLong() {
		// Math.round rounds halves up: 2.5 gives 3, -2.5 gives -2.
		return Math.round(calculate());
	}

	private double sum() {
		double result = product();
		while (pos < tokens.size() && (tokens.get(pos).equals("+") || tokens.get(pos).equals("-")))
			result = tokens.get(pos++).equals("+") ? result + product() : result - product();
		return result;
	}

	private double product() {
		double result = factor();
		while (pos < tokens.size() && (tokens.get(pos).equals("*") || tokens.get(pos).equals("/")))
			result = tokens.get(pos++).equals("*") ? result * factor() : result / factor();
		return result;
	}

	private double factor() {
		if (pos >= tokens.size())
			throw new IllegalArgumentException("Incomplete expression");
		String t = tokens.get(pos++);
		// Unary signs bind tighter than *: "-2*3" is (-2)*3, and "--2" is 2.
		if (t.equals("-"))
			return -factor();
		if (t.equals("+"))
			return factor();
		if (t.equals("(")) {
			double result = sum();
			if (pos >= tokens.size() || !tokens.get(pos++).equals(")"))
				throw new IllegalArgumentException("Missing ')'");
			return result;
		}
		if (foundVariables.containsKey(t) || !isNumber(t, false)) {
			Double v = variables.get(t);
			return v != null ? v : 0;
		}
		return Double.parseDouble(t);
	}
}
