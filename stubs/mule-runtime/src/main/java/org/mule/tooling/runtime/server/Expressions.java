/*
 * Part of the Mule runtime stand-in: the plain subset of DataWeave the stand-in evaluates, in the
 * server (set-payload, set-variable and logger values), in the debugger (executeScript) and in the
 * MUnit stand-in (assertions). An expression is a literal ('text', "text", numbers, true, false,
 * null), a field path into the event (payload.items[0].id, attributes.queryParams.name, vars.x,
 * payload."a key"), typeOf(e), sizeOf(e), isEmpty(e), or two of those compared with == or !=.
 * A #[...] wrapper and a script header ending in --- are dropped. Anything else is refused with
 * UnsupportedOperationException.
 */
package org.mule.tooling.runtime.server;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expressions {

	private static final Pattern HEADER = Pattern.compile("(?s)^\\s*(?:%dw|output|import|var|ns)\\b.*?---(.*)$");

	private final String text;
	private final Map<String, Object> scope;
	private int at;

	private Expressions(String text, Map<String, Object> scope) {
		this.text = text;
		this.scope = scope;
	}

	/** Whether the value is written as an expression, #[...], rather than as literal text. */
	public static boolean isExpression(String value) {
		return value != null && value.strip().startsWith("#[") && value.strip().endsWith("]");
	}

	/** Evaluates the expression against the event's payload, attributes and vars in scope. */
	public static Object eval(String expression, Map<String, Object> scope) {
		String body = expression.strip();
		if (isExpression(body)) body = body.substring(2, body.length() - 1).strip();
		Matcher header = HEADER.matcher(body);
		if (header.matches()) body = header.group(1).strip();
		Expressions parser = new Expressions(body, scope);
		Object value = parser.comparison();
		parser.space();
		if (parser.at < body.length()) throw parser.unsupported();
		return value;
	}

	/** A value as DataWeave writes it in text: strings as they are, the rest as JSON. */
	public static String text(Object value) {
		return value instanceof String s ? s : Json.write(value);
	}

	private Object comparison() {
		Object left = unary();
		space();
		if (text.startsWith("==", at) || text.startsWith("!=", at)) {
			boolean equal = text.charAt(at) == '=';
			at += 2;
			Object right = unary();
			return equal == same(left, right);
		}
		return left;
	}

	static boolean same(Object a, Object b) {
		if (a instanceof Number x && b instanceof Number y) return x.doubleValue() == y.doubleValue();
		return Objects.equals(a, b);
	}

	private Object unary() {
		space();
		if (at >= text.length()) throw unsupported();
		char c = text.charAt(at);
		if (c == '(') {
			at++;
			Object value = comparison();
			expect(')');
			return value;
		}
		if (c == '\'' || c == '"') return quoted();
		if (Character.isDigit(c) || c == '-') {
			int start = at++;
			while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) at++;
			String number = text.substring(start, at);
			return number.contains(".") ? (Object) Double.valueOf(number) : (Object) Long.valueOf(number);
		}
		String name = identifier();
		switch (name) {
			case "true": return Boolean.TRUE;
			case "false": return Boolean.FALSE;
			case "null": return null;
			case "typeOf", "sizeOf", "isEmpty": {
				expect('(');
				Object argument = comparison();
				expect(')');
				return function(name, argument);
			}
			default:
				break;
		}
		if (!scope.containsKey(name)) throw unsupported();
		Object value = scope.get(name);
		while (at < text.length()) {
			if (text.charAt(at) == '.') {
				at++;
				String key = at < text.length() && (text.charAt(at) == '"' || text.charAt(at) == '\'')
						? quoted() : identifier();
				value = value instanceof Map<?, ?> map ? map.get(key) : null;
			} else if (text.charAt(at) == '[') {
				at++;
				space();
				Object index = text.charAt(at) == '\'' || text.charAt(at) == '"' ? quoted() : unary();
				expect(']');
				if (index instanceof Number n) {
					int i = n.intValue();
					value = value instanceof List<?> list && i >= 0 && i < list.size() ? list.get(i)
							: value instanceof List<?> list && i < 0 && -i <= list.size() ? list.get(list.size() + i) : null;
				} else {
					value = value instanceof Map<?, ?> map ? map.get(String.valueOf(index)) : null;
				}
			} else {
				break;
			}
		}
		return value;
	}

	private static Object function(String name, Object value) {
		return switch (name) {
			case "typeOf" -> value == null ? "Null" : value instanceof String ? "String" : value instanceof Map ? "Object"
					: value instanceof List ? "Array" : value instanceof Number ? "Number" : value instanceof Boolean ? "Boolean" : "Any";
			case "sizeOf" -> (long) (value instanceof Map<?, ?> m ? m.size() : value instanceof List<?> l ? l.size()
					: value instanceof String s ? s.length() : 0);
			default -> value == null || value instanceof Map<?, ?> m && m.isEmpty() || value instanceof List<?> l && l.isEmpty()
					|| value instanceof String s && s.isEmpty();
		};
	}

	private String quoted() {
		char quote = text.charAt(at++);
		StringBuilder out = new StringBuilder();
		while (at < text.length() && text.charAt(at) != quote) {
			char c = text.charAt(at++);
			out.append(c == '\\' && at < text.length() ? text.charAt(at++) : c);
		}
		expect(quote);
		return out.toString();
	}

	private String identifier() {
		space();
		int start = at;
		while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_'
				|| text.charAt(at) == '-' && at > start)) at++;
		if (start == at) throw unsupported();
		return text.substring(start, at);
	}

	private void space() {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
	}

	private void expect(char c) {
		space();
		if (at >= text.length() || text.charAt(at) != c) throw unsupported();
		at++;
	}

	private UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("Unable to evaluate \"" + text + "\" at character " + (at + 1)
				+ ": this runtime evaluates literals, field paths into payload, attributes and vars, typeOf, sizeOf,"
				+ " isEmpty, == and !=.");
	}
}
