/*
 * Stands in for the DataWeave command-line tool (`dw`), which cannot be had here. It answers the
 * calls the plug-in makes (dataweave/DataWeaveCli.java) and the stand-in editor in
 * stubs/dataweave-editor makes:
 *   dw --version                                  prints "Command Line : V<version>"
 *   dw validate [-i name]... -f script.dwl        "No errors found." and exit 0, or problems
 *   dw run [-s] [--untrusted] [-i name=file]... -f script.dwl   the output, or problems
 * A problem is printed as "[ERROR] <message>" with a location line "(line: L, column: C)" after it,
 * and the exit code is then 1.
 *
 * validate checks syntax only: closed strings and comments, balanced brackets, a header of
 * directives (%dw 2.x, output, input, import, ns, type, var, fun) that ends with `---`, and a body
 * after it.
 *
 * run does the same checks, then evaluates a plain subset of the language: the header's output type
 * (JSON, which application/java is also written as, or text/plain), fun definitions (such as the
 * p() and lookup() DataWeaveCli adds) and calls to them, string, number, boolean and null literals,
 * objects and arrays, the selectors .a ."a" [i] ["k"] (.a on an array selects from each item), and
 * ++ joining strings. An input given as -i name=file is read as JSON when the file ends in .json,
 * else as text. Anything outside this subset (var, lambdas, functions such as map, other operators,
 * other output types) is an [ERROR] saying it is not supported by this stand-in.
 */

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Dw {

	static final String VERSION = "1.0.0";

	static final Set<String> DIRECTIVES = Set.of("%dw", "output", "input", "import", "ns", "type", "var", "fun");
	/** A header line that starts with one of these words, or follows a line ending in one, goes on a statement. */
	static final Set<String> CONTINUES = Set.of("and", "or", "not", "as", "is", "default", "if", "else", "do", "match",
			"case", "map", "filter", "mapObject", "pluck", "orderBy", "groupBy", "reduce", "joinBy", "splitBy", "flatMap",
			"distinctBy", "to", "update", "then");
	/** Words that start no expression this stand-in evaluates. */
	static final Set<String> KEYWORDS = Set.of("if", "else", "not", "do", "match", "unless", "using", "var", "fun");

	public static void main(String[] args) {
		System.exit(command(args));
	}

	static int command(String[] args) {
		if (args.length > 0 && args[0].equals("--version")) {
			System.out.println("Command Line : V" + VERSION);
			System.out.println("(a stand-in for the DataWeave CLI: stubs/dw in the SyraRa Studio AI sources)");
			return 0;
		}
		boolean run = args.length > 0 && args[0].equals("run");
		if (!run && (args.length == 0 || !args[0].equals("validate"))) {
			System.out.println("[ERROR] Usage: dw --version | dw validate [-i name]... -f file"
					+ " | dw run [-s] [--untrusted] [-i name=file]... -f file");
			return 1;
		}
		Map<String, String> inputs = new LinkedHashMap<>();
		String file = null;
		for (int i = 1; i < args.length; i++) {
			String a = args[i];
			if (a.equals("-s") || a.equals("--untrusted")) continue;
			if (a.equals("-i") && i + 1 < args.length) {
				String value = args[++i];
				int eq = value.indexOf('=');
				inputs.put(eq < 0 ? value : value.substring(0, eq), eq < 0 ? null : value.substring(eq + 1));
			} else if (a.equals("-f") && i + 1 < args.length) {
				file = args[++i];
			} else {
				System.out.println("[ERROR] Unknown option `" + a + "`: this stand-in takes -i, -f, -s and --untrusted.");
				return 1;
			}
		}
		try {
			if (file == null) throw new Failure("No script: give -f <file>.", 0, 0);
			List<Tok> toks = lex(Files.readString(Path.of(file), StandardCharsets.UTF_8));
			List<Failure> problems = check(toks);
			if (!problems.isEmpty()) return report(problems);
			System.out.println(run ? run(toks, inputs) : "No errors found.");
			return 0;
		} catch (Failure f) {
			return report(List.of(f));
		} catch (Exception | StackOverflowError e) {
			return report(List.of(new Failure(e.getMessage() == null ? e.toString() : e.getMessage(), 0, 0)));
		}
	}

	static int report(List<Failure> problems) {
		for (Failure f : problems) {
			System.out.println("[ERROR] " + f.getMessage());
			if (f.line > 0) System.out.println("  (line: " + f.line + ", column: " + f.col + ")");
		}
		return 1;
	}

	/** A problem with the script or its inputs, at a place in the script when line is above 0. */
	static final class Failure extends RuntimeException {
		final int line;
		final int col;

		Failure(String message, Tok at) {
			this(message, at.line, at.col);
		}

		Failure(String message, int line, int col) {
			super(message, null, false, false);
			this.line = line;
			this.col = col;
		}
	}

	static Failure unsupported(String what, Tok at) {
		return new Failure(at.kind == K.EOF ? "The script ends where more was expected." : "`" + what
				+ "` is not supported by this stand-in dw, which runs a plain subset of DataWeave: literals, objects,"
				+ " arrays, selectors, ++ on strings and the header's fun.", at);
	}

	// ---- Tokens ----

	enum K { NUM, STR, ID, SYM, EOF }

	/** first: the token is the first on its line. */
	record Tok(K kind, String text, int line, int col, boolean first) {
		boolean is(String s) {
			return kind != K.STR && kind != K.EOF && text.equals(s);
		}
	}

	static List<Tok> lex(String s) {
		List<Tok> out = new ArrayList<>();
		boolean first = true;
		int line = 1;
		int col = 1;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = i + 1;
			K kind = K.SYM;
			if (s.startsWith("//", i)) {
				end = s.indexOf('\n', i);
				end = end < 0 ? s.length() : end;
				kind = null;
			} else if (s.startsWith("/*", i)) {
				end = s.indexOf("*/", i + 2);
				if (end < 0) throw new Failure("Unterminated comment: this `/*` is never closed with `*/`.", line, col);
				end += 2;
				kind = null;
			} else if (Character.isWhitespace(c)) {
				kind = null;
			} else if (c == '"' || c == '\'' || c == '`') {
				while (end < s.length() && s.charAt(end) != c) end += s.charAt(end) == '\\' ? 2 : 1;
				if (end >= s.length()) throw new Failure("Unterminated string: the " + c + " here is never closed.", line, col);
				end++;
				kind = K.STR;
			} else if (Character.isDigit(c)) {
				// Digits, a fraction and an exponent, which JSON inputs may carry.
				while (end < s.length() && (Character.isDigit(s.charAt(end)) || (s.charAt(end) == '.'
						&& end + 1 < s.length() && Character.isDigit(s.charAt(end + 1))))) end++;
				if (end + 1 < s.length() && "eE".indexOf(s.charAt(end)) >= 0) {
					end += "+-".indexOf(s.charAt(end + 1)) >= 0 ? 2 : 1;
					while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
				}
				kind = K.NUM;
			} else if (Character.isLetter(c) || c == '_' || (c == '%' && end < s.length() && Character.isLetter(s.charAt(end)))) {
				while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_')) end++;
				kind = K.ID;
			} else if (s.startsWith("---", i) || s.startsWith("++", i)) {
				end = i + (c == '-' ? 3 : 2);
			}
			if (kind != null) {
				out.add(new Tok(kind, s.substring(i, end), line, col, first));
				first = false;
			}
			for (; i < end; i++) {
				if (s.charAt(i) == '\n') {
					line++;
					col = 1;
					first = true;
				} else {
					col++;
				}
			}
		}
		out.add(new Tok(K.EOF, "end of script", line, col, first));
		return out;
	}

	// ---- Checks (validate, and before every run) ----

	static List<Failure> check(List<Tok> toks) {
		int n = toks.size() - 1;
		int[] depth = new int[n];
		List<Tok> open = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Tok t = toks.get(i);
			if (t.kind == K.SYM && ")]}".contains(t.text)) {
				if (open.isEmpty()) return List.of(new Failure("Unexpected `" + t.text + "`: nothing is open here to close.", t));
				Tok o = open.remove(open.size() - 1);
				if (!closing(o).equals(t.text)) {
					return List.of(new Failure("Expected `" + closing(o) + "` to close the `" + o.text + "` at line " + o.line
							+ ", column " + o.col + ", but found `" + t.text + "`.", t));
				}
			}
			depth[i] = open.size();
			if (t.kind == K.SYM && "([{".contains(t.text)) open.add(t);
		}
		if (!open.isEmpty()) {
			Tok o = open.get(open.size() - 1);
			return List.of(new Failure("The `" + o.text + "` here is never closed with `" + closing(o) + "`.", o));
		}

		List<Failure> out = new ArrayList<>();
		int sep = separator(toks);
		if (sep < 0 && (n == 0 || !directive(toks.get(0)))) return out;
		int end = sep < 0 ? n : sep;
		for (int i = 0; i < end; i++) {
			Tok t = toks.get(i);
			Tok prev = i == 0 ? null : toks.get(i - 1);
			if (!t.first || depth[i] > 0 || directive(t) || t.kind == K.SYM || CONTINUES.contains(t.text) || prev != null
					&& (prev.kind == K.SYM && !")]}".contains(prev.text) || CONTINUES.contains(prev.text))) {
				continue;
			}
			if (sep < 0) {
				out.add(new Failure("Missing `---` between the header and the body: the body seems to start here.", t));
				break;
			}
			out.add(new Failure("Unexpected `" + t.text + "` in the header: a directive (%dw, output, input, import,"
					+ " ns, type, var, fun) or `---` goes here.", t));
		}
		if (sep < 0 && out.isEmpty()) out.add(new Failure("Missing `---` after the header, and the body after it.", toks.get(n - 1)));
		for (int i = 0; i < end; i++) {
			if (toks.get(i).is("%dw") && !toks.get(i + 1).text.startsWith("2")) {
				out.add(new Failure("Unsupported DataWeave version `%dw " + toks.get(i + 1).text + "`: scripts are 2.x.", toks.get(i)));
			}
		}
		if (sep >= 0 && sep + 1 == n) out.add(new Failure("Missing the body after `---`.", toks.get(sep)));
		return out;
	}

	/** The index of the `---` outside any brackets, or -1. */
	static int separator(List<Tok> toks) {
		int depth = 0;
		for (int i = 0; i < toks.size(); i++) {
			Tok t = toks.get(i);
			if (t.is("---") && depth == 0) return i;
			if (t.kind == K.SYM) depth += "([{".contains(t.text) ? 1 : ")]}".contains(t.text) ? -1 : 0;
		}
		return -1;
	}

	static boolean directive(Tok t) {
		return t.kind == K.ID && DIRECTIVES.contains(t.text);
	}

	static String closing(Tok open) {
		return open.text.equals("(") ? ")" : open.text.equals("[") ? "]" : "}";
	}

	// ---- Running: header, body and inputs ----

	/** A function the header defines with fun: its parameters, and its body after the `=` at index 0. */
	record Fun(List<String> params, List<Tok> body) {
	}

	static String run(List<Tok> toks, Map<String, String> inputs) throws Exception {
		Map<String, Object> env = new HashMap<>();
		for (Map.Entry<String, String> input : inputs.entrySet()) {
			if (input.getValue() == null) throw new Failure("Input `" + input.getKey() + "` needs a file: -i name=file.", 0, 0);
			env.put(input.getKey(), read(input.getKey(), Path.of(input.getValue())));
		}
		int sep = separator(toks);
		String output = "application/json";
		Tok outputAt = toks.get(0);
		// The header's statements start at the directives that begin a line outside brackets.
		List<Integer> starts = new ArrayList<>();
		for (int i = 0, depth = 0; i < sep; i++) {
			Tok t = toks.get(i);
			if (depth == 0 && directive(t) && t.first) starts.add(i);
			if (t.kind == K.SYM) depth += "([{".contains(t.text) ? 1 : ")]}".contains(t.text) ? -1 : 0;
		}
		starts.add(Math.max(sep, 0));
		for (int s = 0; s + 1 < starts.size(); s++) {
			int from = starts.get(s);
			int to = starts.get(s + 1);
			Tok kw = toks.get(from);
			if (kw.is("output")) {
				// The type is the run of tokens with no space between them, e.g. application/json.
				StringBuilder mime = new StringBuilder();
				for (int i = from + 1; i < to && (i == from + 1 || toks.get(i).col == toks.get(i - 1).col
						+ toks.get(i - 1).text.length()); i++) {
					mime.append(toks.get(i).text);
				}
				output = mime.toString();
				outputAt = kw;
			} else if (kw.is("fun") && from + 2 < to && toks.get(from + 2).is("(")) {
				// The parameters are the names that open the parentheses or follow a comma in them.
				List<String> params = new ArrayList<>();
				int i = from + 2;
				for (int depth = 0; i < to && !(depth == 0 && toks.get(i).is("=")); i++) {
					Tok t = toks.get(i);
					if (t.kind == K.SYM) depth += "([{".contains(t.text) ? 1 : ")]}".contains(t.text) ? -1 : 0;
					if (depth == 1 && t.kind == K.ID && (toks.get(i - 1).is("(") || toks.get(i - 1).is(","))) params.add(t.text);
				}
				if (i == to) throw new Failure("Expected `=` and the body of this fun.", kw);
				env.put(toks.get(from + 1).text, new Fun(params, toks.subList(i, to)));
			} else if (kw.is("var") || kw.is("fun")) {
				throw unsupported(kw.text + " " + toks.get(from + 1).text, kw);
			}
			// %dw, input, import, ns and type change nothing this stand-in evaluates.
		}
		Object result = evaluate(toks, sep + 1, toks.size() - 1, env, true);

		String mime = output.toLowerCase();
		if (mime.contains("json") || mime.contains("java")) {
			StringBuilder out = new StringBuilder();
			json(result, out, "");
			return out.toString();
		}
		if (!mime.startsWith("text")) {
			throw new Failure("The output `" + output + "` is not supported by this stand-in dw: it writes JSON and text/plain.", outputAt);
		}
		if (result instanceof Map || result instanceof List || result instanceof Fun) {
			throw new Failure("Cannot write " + kind(result) + " as " + output + ": give it a String.", outputAt);
		}
		return text(result);
	}

	/** An input file: JSON when its name ends in .json, else its text. */
	static Object read(String name, Path file) throws Exception {
		String content = Files.readString(file, StandardCharsets.UTF_8);
		if (!file.getFileName().toString().toLowerCase().endsWith(".json")) return content;
		try {
			List<Tok> toks = lex(content);
			return evaluate(toks, 0, toks.size() - 1, Map.of(), false);
		} catch (Failure f) {
			throw new Failure("Could not read input `" + name + "` as JSON: " + f.getMessage() + " At line " + f.line
					+ ", column " + f.col + " of " + file.getFileName() + ".", 0, 0);
		}
	}

	// ---- Evaluation ----

	/** Evaluates toks[from, to) as one expression over env; script is false for a JSON input. */
	static Object evaluate(List<Tok> toks, int from, int to, Map<String, Object> env, boolean script) {
		List<Tok> part = new ArrayList<>(toks.subList(from, to));
		Tok last = toks.get(Math.max(0, to - 1));
		part.add(new Tok(K.EOF, "end of script", last.line, last.col + last.text.length(), false));
		Evaluator e = new Evaluator(part, env, script);
		Object v = e.expr();
		if (e.peek().kind != K.EOF) throw unsupported(e.peek().text, e.peek());
		return v;
	}

	/** Reads an expression and works out its value as it goes. */
	static final class Evaluator {
		final List<Tok> toks;
		final Map<String, Object> env;
		final boolean script;
		int p;

		Evaluator(List<Tok> toks, Map<String, Object> env, boolean script) {
			this.toks = toks;
			this.env = env;
			this.script = script;
		}

		Tok peek() {
			return toks.get(p);
		}

		Tok next() {
			return toks.get(p++);
		}

		void expect(String s) {
			if (!peek().is(s)) throw unsupported(peek().text, peek());
			next();
		}

		Object expr() {
			Object left = postfix(primary());
			while (peek().is("++")) {
				Tok op = next();
				Object right = postfix(primary());
				if (!scalar(left) || !scalar(right)) {
					throw new Failure("`++` on " + kind(left) + " and " + kind(right)
							+ " is not supported by this stand-in dw: it joins Strings, Numbers and Booleans.", op);
				}
				left = text(left) + text(right);
			}
			return left;
		}

		Object postfix(Object v) {
			while (true) {
				Tok t = peek();
				if (t.is(".")) {
					next();
					Tok key = next();
					if (key.kind != K.ID && key.kind != K.STR) throw unsupported("." + key.text, key);
					v = select(v, key.kind == K.STR ? unquote(key) : key.text, key);
				} else if (t.is("[")) {
					next();
					Object index = expr();
					expect("]");
					v = index(v, index, t);
				} else {
					return v;
				}
			}
		}

		Object primary() {
			Tok t = next();
			if (t.kind == K.NUM) return new BigDecimal(t.text);
			if (t.is("-") && peek().kind == K.NUM) return new BigDecimal(next().text).negate();
			if (t.kind == K.STR) {
				if (script && t.text.contains("$(")) throw unsupported("$( )", t);
				return unquote(t);
			}
			if (t.is("true") || t.is("false")) return Boolean.valueOf(t.text);
			if (t.is("null")) return null;
			if (t.is("[")) {
				List<Object> out = new ArrayList<>();
				while (!peek().is("]")) {
					out.add(expr());
					if (!peek().is("]")) expect(",");
				}
				next();
				return out;
			}
			if (t.is("{")) {
				Map<String, Object> out = new LinkedHashMap<>();
				while (!peek().is("}")) {
					Tok k = next();
					if (k.kind != K.ID && k.kind != K.STR) throw unsupported(k.text, k);
					expect(":");
					out.put(k.kind == K.STR ? unquote(k) : k.text, expr());
					if (!peek().is("}")) expect(",");
				}
				next();
				return out;
			}
			if (t.kind != K.ID || KEYWORDS.contains(t.text) || t.text.startsWith("%")) throw unsupported(t.text, t);
			if (peek().is("(")) {
				if (!(env.get(t.text) instanceof Fun f)) {
					throw new Failure("Calling `" + t.text + "` is not supported by this stand-in dw: it calls only the"
							+ " functions the header defines with fun.", t);
				}
				next();
				Map<String, Object> scope = new HashMap<>(env);
				for (String param : f.params) scope.put(param, null);
				for (int i = 0; !peek().is(")"); i++) {
					Object arg = expr();
					if (i < f.params.size()) scope.put(f.params.get(i), arg);
					if (!peek().is(")")) expect(",");
				}
				next();
				return evaluate(f.body, 1, f.body.size(), scope, true);
			}
			if (!env.containsKey(t.text)) throw new Failure("Unable to resolve reference of: `" + t.text + "`.", t);
			return env.get(t.text);
		}

		/** A string literal's text, its escapes decoded. */
		static String unquote(Tok t) {
			String raw = t.text.substring(1, t.text.length() - 1);
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < raw.length(); i++) {
				char c = raw.charAt(i);
				if (c != '\\' || i + 1 == raw.length()) {
					out.append(c);
					continue;
				}
				char e = raw.charAt(++i);
				int k = "ntr".indexOf(e);
				if (e == 'u') {
					out.append((char) Integer.parseInt(raw.substring(i + 1, Math.min(i + 5, raw.length())), 16));
					i += 4;
				} else {
					out.append(k >= 0 ? "\n\t\r".charAt(k) : e);
				}
			}
			return out.toString();
		}
	}

	static Object select(Object v, String key, Tok at) {
		if (v == null) return null;
		if (v instanceof Map<?, ?> o) return o.get(key);
		if (v instanceof List<?> l) {
			List<Object> out = new ArrayList<>();
			for (Object item : l) {
				Object x = item instanceof Map || item instanceof List ? select(item, key, at) : null;
				if (x != null) out.add(x);
			}
			return out;
		}
		throw new Failure("Cannot select `" + key + "` on " + kind(v) + ".", at);
	}

	static Object index(Object v, Object i, Tok at) {
		if (v == null || i == null) return null;
		if (i instanceof String key) return select(v, key, at);
		if (!(v instanceof List<?> l) || !(i instanceof BigDecimal n)) {
			throw new Failure("Indexing " + kind(v) + " by " + kind(i) + " is not supported by this stand-in dw.", at);
		}
		int j = n.intValue() < 0 ? l.size() + n.intValue() : n.intValue();
		return j >= 0 && j < l.size() ? l.get(j) : null;
	}

	static boolean scalar(Object v) {
		return v instanceof String || v instanceof BigDecimal || v instanceof Boolean;
	}

	static String kind(Object v) {
		return v == null ? "Null" : v instanceof String ? "a String" : v instanceof BigDecimal ? "a Number"
				: v instanceof Boolean ? "a Boolean" : v instanceof List ? "an Array" : v instanceof Map ? "an Object"
				: "a Function";
	}

	static String text(Object v) {
		return v == null ? "" : v instanceof BigDecimal n ? n.toPlainString() : v.toString();
	}

	/** Writes v as JSON, two spaces a level. */
	static void json(Object v, StringBuilder out, String indent) {
		if (v instanceof String s) {
			out.append('"');
			for (char c : s.toCharArray()) {
				int escape = "\"\\\n\r\t".indexOf(c);
				out.append(escape >= 0 ? "\\" + "\"\\nrt".charAt(escape) : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			out.append('"');
		} else if (v instanceof List || v instanceof Map) {
			boolean list = v instanceof List;
			int i = 0;
			out.append(list ? '[' : '{');
			for (Object item : list ? (List<?>) v : ((Map<?, ?>) v).entrySet()) {
				out.append(i++ == 0 ? "\n" : ",\n").append(indent).append("  ");
				if (item instanceof Map.Entry<?, ?> field) {
					json(field.getKey(), out, "");
					out.append(": ");
					item = field.getValue();
				}
				json(item, out, indent + "  ");
			}
			out.append(i == 0 ? "" : "\n" + indent).append(list ? ']' : '}');
		} else if (v instanceof Fun) {
			throw new Failure("Cannot write a Function.", 0, 0);
		} else {
			out.append(v == null ? "null" : text(v));
		}
	}
}
