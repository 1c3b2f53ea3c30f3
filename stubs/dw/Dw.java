/*
 * Stands in for the DataWeave command-line tool (`dw`), which cannot be had here. It answers the
 * calls the plug-in makes (dataweave/DataWeaveCli.java):
 *   dw --version                                  prints "Command Line : V<version>"
 *   dw validate [-i name]... -f script.dwl        "No errors found." and exit 0, or problems
 *   dw run [-s] [--untrusted] [-i name=file]... -f script.dwl   the output, or problems
 * A problem is printed as "[ERROR] <message>" with a location line "(line: L, column: C)" after it,
 * and the exit code is then 1.
 *
 * validate checks what any DataWeave 2.0 script must get right: closed strings and comments,
 * balanced brackets, a header of directives (%dw 2.x, output, input, import, ns, type, var, fun)
 * that ends with `---`, a body after it, and that the root of every selector (x.a, x[0]) is a
 * declared input (-i), var, fun, lambda parameter or $.
 *
 * run does the same checks, then evaluates a plain subset of the language: the header's output type
 * (JSON, XML, CSV, text/plain; application/java is written as JSON), var and fun definitions,
 * string (with $(...) interpolation), number, boolean and null literals, objects (with (expr) to
 * spread an object in) and arrays, selectors .a ."a" .*a ..a [i] ["k"], + - * / ++, comparisons,
 * and, or, not, default, if/else, as String/Number/Boolean, lambdas with $ and $$, and the
 * functions map, filter, mapObject, pluck, orderBy, joinBy, splitBy, contains, sizeOf, isEmpty,
 * upper, lower, trim, keysOf and valuesOf. Inputs are read by file extension: .json, .xml (elements
 * only), .csv (with a header row); anything else is text. What falls outside this subset is reported
 * as an [ERROR] that names it.
 */

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class Dw {

	static final String VERSION = "1.0.0";

	static final Set<String> DIRECTIVES = Set.of("%dw", "output", "input", "import", "ns", "type", "var", "fun");
	/** Words that are never a selector root or an infix function call. */
	static final Set<String> KEYWORDS = Set.of("if", "else", "and", "or", "not", "as", "is", "default", "do",
			"match", "case", "then", "using", "var", "fun", "true", "false", "null", "unless", "otherwise", "update");
	/** A line in the header that starts with one of these, or follows a line ending in one, goes on a statement. */
	static final Set<String> CONTINUES = Set.of("=", ",", ":", ".", "..", ".*", "+", "-", "*", "/", "++", "--",
			"->", "==", "!=", ">", "<", ">=", "<=", "and", "or", "not", "if", "else", "do", "as", "is", "default",
			"match", "case", "map", "filter", "mapObject", "pluck", "orderBy", "groupBy", "reduce", "joinBy",
			"splitBy", "contains", "distinctBy", "flatMap", "to", "update", "then");
	/** The functions whose second argument may be an expression over $, $$ and $$$. */
	static final Set<String> TAKES_LAMBDA = Set.of("map", "filter", "mapObject", "pluck", "orderBy");

	public static void main(String[] args) {
		System.exit(command(args));
	}

	static int command(String[] args) {
		if (args.length == 0 || args[0].equals("--help") || args[0].equals("help")) {
			System.out.println("Usage: dw --version | dw validate [-i name]... (-f file | script)"
					+ " | dw run [-s] [--untrusted] [-i name=file]... (-f file | script)");
			return args.length == 0 ? 1 : 0;
		}
		if (args[0].equals("--version") || args[0].equals("version")) {
			System.out.println("Command Line : V" + VERSION);
			System.out.println("(a stand-in for the DataWeave CLI: stubs/dw in the SyraRa Studio AI sources)");
			return 0;
		}
		boolean run = args[0].equals("run");
		if (!run && !args[0].equals("validate")) {
			System.out.println("[ERROR] Unknown command `" + args[0] + "`. Try dw --help.");
			return 1;
		}
		Map<String, String> inputs = new LinkedHashMap<>();
		String file = null;
		String script = null;
		for (int i = 1; i < args.length; i++) {
			String a = args[i];
			if (a.equals("-s") || a.equals("--silent") || a.equals("--untrusted")) continue;
			if ((a.equals("-i") || a.equals("--input")) && i + 1 < args.length) {
				String value = args[++i];
				int eq = value.indexOf('=');
				inputs.put(eq < 0 ? value : value.substring(0, eq), eq < 0 ? null : value.substring(eq + 1));
			} else if ((a.equals("-f") || a.equals("--file")) && i + 1 < args.length) {
				file = args[++i];
			} else if (a.startsWith("-")) {
				System.out.println("[ERROR] Unknown option `" + a + "`. Try dw --help.");
				return 1;
			} else {
				script = a;
			}
		}
		try {
			if (file != null) script = Files.readString(Path.of(file), StandardCharsets.UTF_8);
			if (script == null) throw new Failure("No script: give -f <file> or the script itself.", null);
			List<Tok> toks = lex(script, 1, 1);
			List<Failure> problems = check(toks, inputs.keySet());
			if (!problems.isEmpty()) return report(problems);
			if (!run) {
				System.out.println("No errors found.");
				return 0;
			}
			System.out.println(new Script(toks).run(inputs));
			return 0;
		} catch (Failure f) {
			return report(List.of(f));
		} catch (Exception | StackOverflowError e) {
			return report(List.of(new Failure(e.getMessage() == null ? e.toString() : e.getMessage(), null)));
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
			this(message, at == null ? 0 : at.line, at == null ? 0 : at.col);
		}

		Failure(String message, int line, int col) {
			super(message, null, false, false);
			this.line = line;
			this.col = col;
		}
	}

	// ---- Tokens ----

	enum K { NUM, STR, ID, SYM, EOF }

	/** first: the token is the first on its line. */
	record Tok(K kind, String text, int line, int col, boolean first) {
		boolean is(String s) {
			return kind != K.STR && kind != K.EOF && text.equals(s);
		}
	}

	static final String[] SYMBOLS = {"---", "->", "++", "--", "==", "!=", ">=", "<=", "::", "..", ".*", "~="};

	static List<Tok> lex(String s, int line, int col) {
		List<Tok> out = new ArrayList<>();
		boolean first = true;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '\n') {
				i++;
				line++;
				col = 1;
				first = true;
				continue;
			}
			if (Character.isWhitespace(c)) {
				i++;
				col++;
				continue;
			}
			int end;
			K kind;
			if (s.startsWith("//", i)) {
				end = s.indexOf('\n', i);
				i = end < 0 ? s.length() : end;
				continue;
			}
			if (s.startsWith("/*", i)) {
				end = s.indexOf("*/", i + 2);
				if (end < 0) throw new Failure("Unterminated comment: this `/*` is never closed with `*/`.", line, col);
				for (; i < end + 2; i++) {
					if (s.charAt(i) == '\n') {
						line++;
						col = 1;
					} else {
						col++;
					}
				}
				continue;
			}
			if (c == '"' || c == '\'' || c == '`') {
				end = i + 1;
				while (end < s.length() && s.charAt(end) != c) end += s.charAt(end) == '\\' ? 2 : 1;
				if (end >= s.length()) throw new Failure("Unterminated string: the " + c + " here is never closed.", line, col);
				end++;
				kind = K.STR;
			} else if (Character.isDigit(c)) {
				end = i;
				while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
				if (end + 1 < s.length() && s.charAt(end) == '.' && Character.isDigit(s.charAt(end + 1))) {
					end++;
					while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
				}
				kind = K.NUM;
			} else if (c == '$') {
				end = i;
				while (end < s.length() && s.charAt(end) == '$') end++;
				kind = K.ID;
			} else if (Character.isLetter(c) || c == '_' || (c == '%' && i + 1 < s.length() && Character.isLetter(s.charAt(i + 1)))) {
				end = i + 1;
				while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_')) end++;
				kind = K.ID;
			} else {
				end = i + 1;
				for (String sym : SYMBOLS) {
					if (s.startsWith(sym, i)) {
						end = i + sym.length();
						break;
					}
				}
				kind = K.SYM;
			}
			String text = s.substring(i, end);
			out.add(new Tok(kind, text, line, col, first));
			first = false;
			for (; i < end; i++) {
				if (s.charAt(i) == '\n') {
					line++;
					col = 1;
				} else {
					col++;
				}
			}
		}
		out.add(new Tok(K.EOF, "end of script", line, col, first));
		return out;
	}

	// ---- Checks (validate, and before every run) ----

	static List<Failure> check(List<Tok> toks, Set<String> inputs) {
		List<Failure> out = new ArrayList<>();
		int n = toks.size() - 1;
		int[] depth = new int[n + 1];
		List<Tok> open = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Tok t = toks.get(i);
			depth[i] = open.size();
			if (t.kind != K.SYM) continue;
			if ("([{".contains(t.text)) {
				open.add(t);
			} else if (")]}".contains(t.text)) {
				if (open.isEmpty()) return List.of(new Failure("Unexpected `" + t.text + "`: nothing is open here to close.", t));
				Tok o = open.remove(open.size() - 1);
				String want = closing(o.text);
				if (!want.equals(t.text)) {
					return List.of(new Failure("Expected `" + want + "` to close the `" + o.text + "` at line " + o.line
							+ ", column " + o.col + ", but found `" + t.text + "`.", t));
				}
				depth[i] = open.size();
			}
		}
		if (!open.isEmpty()) {
			Tok o = open.get(open.size() - 1);
			return List.of(new Failure("The `" + o.text + "` here is never closed with `" + closing(o.text) + "`.", o));
		}

		int sep = -1;
		for (int i = 0; i < n && sep < 0; i++) {
			if (toks.get(i).is("---") && depth[i] == 0) sep = i;
		}
		boolean header = sep >= 0 || (n > 0 && DIRECTIVES.contains(toks.get(0).text) && toks.get(0).kind == K.ID);
		if (header) {
			int end = sep < 0 ? n : sep;
			for (int i = 1; i < end; i++) {
				Tok t = toks.get(i);
				if (!t.first || depth[i] > 0 || (t.kind == K.SYM && ")]}".contains(t.text)) || (DIRECTIVES.contains(t.text) && t.kind == K.ID)
						|| CONTINUES.contains(toks.get(i - 1).text) || CONTINUES.contains(t.text)) {
					continue;
				}
				if (sep < 0) {
					out.add(new Failure("Missing `---` between the header and the body: the body seems to start here.", t));
					break;
				}
				out.add(new Failure("Unexpected `" + t.text + "` in the header: a directive (%dw, output, input, import,"
						+ " ns, type, var, fun) or `---` goes here.", t));
			}
			if (sep < 0 && out.isEmpty()) {
				Tok last = toks.get(n - 1);
				out.add(new Failure("Missing `---` after the header, and the body after it.", last.line, last.col));
			}
			for (int i = 0; i < end; i++) {
				if (toks.get(i).is("%dw") && !toks.get(i + 1).text.startsWith("2")) {
					out.add(new Failure("Unsupported DataWeave version `%dw " + toks.get(i + 1).text + "`: scripts are 2.x.", toks.get(i)));
				}
			}
			if (sep >= 0 && sep + 1 == n) out.add(new Failure("Missing the body after `---`.", toks.get(sep)));
		}
		if (!out.isEmpty()) return out;

		// The names the script declares, to tell which selector roots refer to nothing.
		Set<String> declared = new HashSet<>(inputs);
		declared.addAll(List.of("$", "$$", "$$$"));
		for (int i = 0; i < n; i++) {
			Tok t = toks.get(i);
			Tok next = toks.get(i + 1);
			if (Set.of("var", "fun", "type", "ns", "input", "case").contains(t.text) && next.kind == K.ID) {
				declared.add(next.text);
			}
			if (t.kind == K.ID && next.is("=")) declared.add(t.text);
			if (t.is("import")) {
				for (int j = i + 1; j < n && !toks.get(j).first; j++) declared.add(toks.get(j).text);
			}
			// Lambda parameters: the group before ->, and a fun's parameters.
			int close = t.is("->") && i > 0 && toks.get(i - 1).is(")") ? i - 1 : -1;
			if (close >= 0) {
				for (int j = close - 1; j >= 0 && depth[j] > depth[close]; j--) declared.add(toks.get(j).text);
			}
			if (t.is("fun") && i + 2 < n && toks.get(i + 2).is("(")) {
				for (int j = i + 3; j < n && depth[j] > depth[i + 2]; j++) declared.add(toks.get(j).text);
			}
		}
		for (int i = 0; i < n; i++) {
			Tok t = toks.get(i);
			Tok next = toks.get(i + 1);
			Tok prev = i == 0 ? null : toks.get(i - 1);
			boolean selector = next.is(".") || next.is("[") || next.is(".*") || next.is("..");
			boolean selected = prev != null && prev.kind == K.SYM && Set.of(".", "::", ".*", "..", "@", "#").contains(prev.text);
			if (t.kind == K.ID && selector && !selected && !KEYWORDS.contains(t.text) && !t.text.startsWith("%")
					&& !declared.contains(t.text)) {
				out.add(new Failure("Unable to resolve reference of: `" + t.text + "`.", t));
			}
		}
		return out;
	}

	static String closing(String open) {
		return open.equals("(") ? ")" : open.equals("[") ? "]" : "}";
	}

	// ---- Parsing ----

	/** One node of the expression tree: op names its kind, text its name or operator. */
	record Expr(String op, Tok at, String text, Object value, List<Expr> kids) {
		Expr(String op, Tok at, String text, Expr... kids) {
			this(op, at, text, null, List.of(kids));
		}
	}

	static final class Parser {
		final List<Tok> toks;
		int p;

		Parser(List<Tok> toks) {
			this.toks = toks;
		}

		Tok peek() {
			return toks.get(p);
		}

		Tok next() {
			return toks.get(p++);
		}

		boolean at(String s) {
			return peek().is(s);
		}

		Tok expect(String s) {
			if (!at(s)) throw new Failure("Expected `" + s + "` but found `" + peek().text + "`.", peek());
			return next();
		}

		Expr whole() {
			Expr e = expr();
			if (KEYWORDS.contains(peek().text)) throw new Failure("The stand-in dw does not evaluate `" + peek().text + "`.", peek());
			if (peek().kind != K.EOF) throw new Failure("Unexpected `" + peek().text + "`.", peek());
			return e;
		}

		/** Lowest: infix function calls such as {@code payload map $.a}. */
		Expr expr() {
			Expr left = binary(0);
			while (peek().kind == K.ID && !KEYWORDS.contains(peek().text) && startsExpr(toks.get(p + 1))) {
				Tok f = next();
				Expr right = binary(0);
				left = new Expr("call", f, f.text, new Expr("ref", f, f.text), left, right);
			}
			return left;
		}

		static final List<Set<String>> LEVELS = List.of(Set.of("default"), Set.of("or"), Set.of("and"),
				Set.of("==", "!=", "~="), Set.of("<", ">", "<=", ">="), Set.of("+", "-", "++", "--"), Set.of("*", "/"),
				Set.of("as"));

		Expr binary(int level) {
			if (level == LEVELS.size()) return unary();
			Expr left = binary(level + 1);
			while (peek().kind != K.STR && LEVELS.get(level).contains(peek().text)) {
				Tok op = next();
				if (op.is("as")) {
					left = new Expr("as", op, next().text, left);
				} else {
					left = new Expr("bin", op, op.text, left, binary(level + 1));
				}
			}
			return left;
		}

		Expr unary() {
			if (at("not") || at("!")) {
				Tok t = next();
				return new Expr("not", t, t.text, binary(3));
			}
			if (at("-")) {
				Tok t = next();
				return new Expr("neg", t, "-", unary());
			}
			return postfix(primary());
		}

		Expr postfix(Expr e) {
			while (true) {
				Tok t = peek();
				if (t.is(".") || t.is(".*") || t.is("..")) {
					next();
					Tok key = next();
					if (key.kind != K.ID && key.kind != K.STR) {
						throw new Failure("The stand-in dw does not evaluate the selector `" + t.text + key.text + "`.", key);
					}
					String name = key.kind == K.STR ? unquote(key) : key.text;
					e = new Expr(t.is(".") ? "sel" : t.is(".*") ? "multi" : "desc", key, name, e);
				} else if (t.is("[")) {
					next();
					Expr index = expr();
					expect("]");
					e = new Expr("idx", t, "[]", e, index);
				} else if (t.is("(") && !t.first) {
					next();
					List<Expr> kids = new ArrayList<>(List.of(e));
					while (!at(")")) {
						kids.add(expr());
						if (!at(")")) expect(",");
					}
					next();
					e = new Expr("call", t, e.op.equals("ref") ? e.text : "(function)", null, kids);
				} else {
					return e;
				}
			}
		}

		Expr primary() {
			Tok t = next();
			switch (t.kind) {
				case NUM:
					return new Expr("lit", t, t.text, new BigDecimal(t.text), List.of());
				case STR:
					return string(t);
				case EOF:
					throw new Failure("The script ends where an expression was expected.", t);
				default:
			}
			switch (t.text) {
				case "true", "false":
					return new Expr("lit", t, t.text, Boolean.valueOf(t.text), List.of());
				case "null":
					return new Expr("lit", t, t.text, null, List.of());
				case "if": {
					expect("(");
					Expr c = expr();
					expect(")");
					Expr a = expr();
					expect("else");
					return new Expr("if", t, "if", c, a, expr());
				}
				case "(": {
					int close = matching(p - 1);
					if (toks.get(close + 1).is("->")) {
						List<String> params = new ArrayList<>();
						boolean expectName = true;
						for (int i = p; i < close; i++) {
							Tok x = toks.get(i);
							if (expectName && x.kind == K.ID) params.add(x.text);
							expectName = x.is(",");
						}
						p = close + 2;
						return new Expr("lambda", t, "->", params, List.of(expr()));
					}
					Expr inner = expr();
					expect(")");
					return inner;
				}
				case "[": {
					List<Expr> items = new ArrayList<>();
					while (!at("]")) {
						items.add(expr());
						if (!at("]")) expect(",");
					}
					next();
					return new Expr("arr", t, "[]", null, items);
				}
				case "{": {
					List<Expr> kids = new ArrayList<>();
					while (!at("}")) {
						Tok k = peek();
						if (k.is("(") && !toks.get(matching(p) + 1).is(":")) {
							next();
							kids.add(new Expr("spread", k, "()", expr()));
							expect(")");
						} else {
							Expr key;
							if (k.is("(")) {
								next();
								key = expr();
								expect(")");
							} else if (k.kind == K.ID || k.kind == K.STR) {
								next();
								key = new Expr("lit", k, k.text, k.kind == K.STR ? unquote(k) : k.text, List.of());
							} else {
								throw new Failure("Expected a key but found `" + k.text + "`.", k);
							}
							if (!at(":")) {
								throw new Failure("The stand-in dw does not evaluate `" + peek().text + "` after a key (attributes"
										+ " and namespaces); expected `:`.", peek());
							}
							next();
							kids.add(new Expr("field", k, "field", key, expr()));
						}
						if (!at("}")) expect(",");
					}
					next();
					return new Expr("obj", t, "{}", null, kids);
				}
				default:
			}
			if (t.kind == K.ID && !KEYWORDS.contains(t.text) && !t.text.startsWith("%")) return new Expr("ref", t, t.text);
			if (KEYWORDS.contains(t.text)) throw new Failure("The stand-in dw does not evaluate `" + t.text + "`.", t);
			throw new Failure("Unexpected `" + t.text + "`.", t);
		}

		int matching(int open) {
			int d = 0;
			for (int i = open; i < toks.size(); i++) {
				if ("([{".contains(toks.get(i).text) && toks.get(i).kind == K.SYM) d++;
				if (")]}".contains(toks.get(i).text) && toks.get(i).kind == K.SYM && --d == 0) return i;
			}
			return toks.size() - 1;
		}

		static boolean startsExpr(Tok t) {
			return t.kind == K.NUM || t.kind == K.STR || (t.kind == K.ID && !KEYWORDS.contains(t.text))
					|| t.is("(") || t.is("[") || t.is("{") || t.is("-") || t.is("if") || t.is("not")
					|| t.is("true") || t.is("false") || t.is("null");
		}

		/** A string literal; in double quotes, each $( ... ) is evaluated and joined in. */
		static Expr string(Tok t) {
			String raw = t.text.substring(1, t.text.length() - 1);
			List<Expr> parts = new ArrayList<>();
			StringBuilder text = new StringBuilder();
			int line = t.line;
			int col = t.col + 1;
			for (int i = 0; i < raw.length(); i++) {
				char c = raw.charAt(i);
				if (c == '\\' && i + 1 < raw.length()) {
					char e = raw.charAt(++i);
					col += 2;
					switch (e) {
						case 'n' -> text.append('\n');
						case 't' -> text.append('\t');
						case 'r' -> text.append('\r');
						case 'u' -> {
							text.append((char) Integer.parseInt(raw.substring(i + 1, Math.min(i + 5, raw.length())), 16));
							i += 4;
							col += 4;
						}
						default -> text.append(e);
					}
					continue;
				}
				if (c == '$' && t.text.charAt(0) == '"' && raw.startsWith("$(", i)) {
					int d = 0;
					int end = i + 1;
					for (; end < raw.length(); end++) {
						if (raw.charAt(end) == '(') d++;
						if (raw.charAt(end) == ')' && --d == 0) break;
					}
					if (end >= raw.length()) throw new Failure("Unclosed `$(` in a string.", line, col);
					parts.add(new Expr("lit", t, "", text.toString(), List.of()));
					text.setLength(0);
					parts.add(new Parser(lex(raw.substring(i + 2, end), line, col + 2)).whole());
					col += end - i + 1;
					i = end;
					continue;
				}
				text.append(c);
				if (c == '\n') {
					line++;
					col = 1;
				} else {
					col++;
				}
			}
			if (parts.isEmpty()) return new Expr("lit", t, t.text, text.toString(), List.of());
			parts.add(new Expr("lit", t, "", text.toString(), List.of()));
			return new Expr("str", t, "\"\"", null, parts);
		}

		static String unquote(Tok t) {
			Expr e = string(t);
			if (!e.op.equals("lit")) throw new Failure("A key cannot hold $( ... ) here.", t);
			return (String) e.value;
		}
	}

	// ---- Values ----

	/** An object: keys in order, repeats allowed (as XML gives them). */
	static final class Obj {
		final List<String> keys = new ArrayList<>();
		final List<Object> values = new ArrayList<>();

		void put(String key, Object value) {
			keys.add(key);
			values.add(value);
		}

		Object get(String key) {
			int i = keys.indexOf(key);
			return i < 0 ? null : values.get(i);
		}
	}

	interface Fn {
		Object call(List<Object> args, Tok at);
	}

	/** Variables in scope, each scope pointing at the one around it. */
	record Env(Map<String, Object> vars, Env outer) {
		Object get(String name, Tok at) {
			for (Env e = this; e != null; e = e.outer) {
				if (e.vars.containsKey(name)) return e.vars.get(name);
			}
			throw new Failure("Unable to resolve reference of: `" + name + "`.", at);
		}

		boolean has(String name) {
			for (Env e = this; e != null; e = e.outer) {
				if (e.vars.containsKey(name)) return true;
			}
			return false;
		}
	}

	// ---- The script: header and body ----

	static final class Script {
		final List<Tok> toks;
		String output = "application/json";
		Tok outputAt;

		Script(List<Tok> toks) {
			this.toks = toks;
		}

		String run(Map<String, String> inputs) throws Exception {
			Env env = new Env(new LinkedHashMap<>(), null);
			for (Map.Entry<String, String> input : inputs.entrySet()) {
				if (input.getValue() == null) throw new Failure("Input `" + input.getKey() + "` needs a file: -i name=file.", null);
				env.vars.put(input.getKey(), read(input.getKey(), Path.of(input.getValue())));
			}
			int sep = -1;
			for (int i = 0; i < toks.size() && sep < 0; i++) {
				if (toks.get(i).is("---")) sep = i;
			}
			if (sep >= 0) header(toks.subList(0, sep), env);
			List<Tok> body = new ArrayList<>(toks.subList(sep + 1, toks.size()));
			Object result = eval(new Parser(body).whole(), env);
			return write(result);
		}

		/** Reads the directives; var and fun are defined in order, the rest only noted. */
		void header(List<Tok> head, Env env) {
			List<Integer> starts = new ArrayList<>();
			int depth = 0;
			for (int i = 0; i < head.size(); i++) {
				Tok t = head.get(i);
				if (depth == 0 && t.kind == K.ID && DIRECTIVES.contains(t.text) && (i == 0 || t.first)) starts.add(i);
				if (t.kind == K.SYM && "([{".contains(t.text)) depth++;
				if (t.kind == K.SYM && ")]}".contains(t.text)) depth--;
			}
			starts.add(head.size());
			for (int s = 0; s + 1 < starts.size(); s++) {
				List<Tok> st = new ArrayList<>(head.subList(starts.get(s), starts.get(s + 1)));
				Tok kw = st.get(0);
				Tok last = st.get(st.size() - 1);
				st.add(new Tok(K.EOF, "end of the directive", last.line, last.col + last.text.length(), false));
				switch (kw.text) {
					case "output" -> {
						StringBuilder mime = new StringBuilder();
						for (int i = 1; i < st.size() - 1; i++) {
							Tok a = st.get(i);
							Tok b = st.get(i - 1);
							if (i > 1 && (a.line != b.line || a.col != b.col + b.text.length())) break;
							mime.append(a.text);
						}
						output = mime.toString();
						outputAt = kw;
					}
					case "var" -> {
						Parser p = new Parser(st);
						p.p = 1;
						Tok name = p.next();
						while (!p.at("=") && p.peek().kind != K.EOF) p.next();
						p.expect("=");
						env.vars.put(name.text, eval(p.whole(), env));
					}
					case "fun" -> {
						Tok name = st.get(1);
						Parser p = new Parser(st);
						p.p = 2;
						Tok open = p.expect("(");
						int close = p.matching(2);
						List<String> params = new ArrayList<>();
						boolean expectName = true;
						for (int i = 3; i < close; i++) {
							if (expectName && st.get(i).kind == K.ID) params.add(st.get(i).text);
							expectName = st.get(i).is(",");
						}
						p.p = close + 1;
						while (!p.at("=") && p.peek().kind != K.EOF) p.next();
						p.expect("=");
						Expr lambda = new Expr("lambda", open, "->", params, List.of(p.whole()));
						// Defined in its own scope, so it can call itself.
						env.vars.put(name.text, eval(lambda, env));
					}
					default -> {
						// %dw, input, import, ns and type change nothing this stand-in evaluates.
					}
				}
			}
		}

		String write(Object v) {
			String mime = output.toLowerCase();
			if (mime.contains("json") || mime.contains("java") || mime.equals("dw") || mime.contains("application/dw")) {
				StringBuilder out = new StringBuilder();
				json(v, out, "");
				return out.toString();
			}
			if (mime.contains("xml")) {
				if (!(v instanceof Obj o) || o.keys.size() != 1) {
					throw new Failure("XML output needs an object with a single key as its root.", outputAt);
				}
				StringBuilder out = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
				xml(o.keys.get(0), o.values.get(0), out, "\n");
				return out.toString();
			}
			if (mime.contains("csv")) return csv(v);
			if (mime.startsWith("text")) {
				if (v instanceof Obj || v instanceof List || v instanceof Fn) {
					throw new Failure("Cannot write " + kind(v) + " as " + output + ": give it a String.", outputAt);
				}
				return text(v);
			}
			throw new Failure("The stand-in dw writes JSON, XML, CSV and text only, not `" + output + "`.", outputAt);
		}
	}

	// ---- Evaluation ----

	static Object eval(Expr e, Env env) {
		List<Expr> k = e.kids;
		switch (e.op) {
			case "lit":
				return e.value;
			case "str": {
				StringBuilder out = new StringBuilder();
				for (Expr part : k) out.append(text(eval(part, env)));
				return out.toString();
			}
			case "ref":
				return env.get(e.text, e.at);
			case "arr": {
				List<Object> out = new ArrayList<>();
				for (Expr item : k) out.add(eval(item, env));
				return out;
			}
			case "obj": {
				Obj out = new Obj();
				for (Expr f : k) {
					Object v = eval(f.kids.get(f.op.equals("spread") ? 0 : 1), env);
					if (f.op.equals("field")) {
						out.put(text(eval(f.kids.get(0), env)), v);
						continue;
					}
					for (Object part : v instanceof List<?> l ? l : List.of(v == null ? new Obj() : v)) {
						if (!(part instanceof Obj o)) throw new Failure("Only objects can be spread into an object, not " + kind(part) + ".", f.at);
						for (int i = 0; i < o.keys.size(); i++) out.put(o.keys.get(i), o.values.get(i));
					}
				}
				return out;
			}
			case "sel":
				return select(eval(k.get(0), env), e.text, e.at);
			case "multi":
			case "desc": {
				List<Object> out = new ArrayList<>();
				collect(eval(k.get(0), env), e.text, e.op.equals("desc"), out);
				return out;
			}
			case "idx":
				return index(eval(k.get(0), env), eval(k.get(1), env), e.at);
			case "if":
				return truth(eval(k.get(0), env), k.get(0).at) ? eval(k.get(1), env) : eval(k.get(2), env);
			case "not":
				return !truth(eval(k.get(0), env), e.at);
			case "neg":
				return number(eval(k.get(0), env), e.at, "-").negate();
			case "as":
				return as(eval(k.get(0), env), e.text, e.at);
			case "lambda": {
				@SuppressWarnings("unchecked")
				List<String> params = (List<String>) e.value;
				return closure(params, k.get(0), env);
			}
			case "bin":
				return binary(e, env);
			case "call":
				return call(e, env);
			default:
				throw new Failure("The stand-in dw does not evaluate this.", e.at);
		}
	}

	static Fn closure(List<String> params, Expr body, Env env) {
		return (args, at) -> {
			Map<String, Object> vars = new LinkedHashMap<>();
			for (int i = 0; i < params.size(); i++) vars.put(params.get(i), i < args.size() ? args.get(i) : null);
			return eval(body, new Env(vars, env));
		};
	}

	static Object binary(Expr e, Env env) {
		String op = e.text;
		Object a = eval(e.kids.get(0), env);
		if (op.equals("default")) return a == null ? eval(e.kids.get(1), env) : a;
		if (op.equals("and")) return truth(a, e.at) && truth(eval(e.kids.get(1), env), e.at);
		if (op.equals("or")) return truth(a, e.at) || truth(eval(e.kids.get(1), env), e.at);
		Object b = eval(e.kids.get(1), env);
		switch (op) {
			case "==":
				return same(a, b);
			case "!=":
				return !same(a, b);
			case "~=":
				return same(a, b) || (a != null && b != null && text(a).equals(text(b)));
			case "<", ">", "<=", ">=": {
				int c;
				if (a instanceof BigDecimal x && b instanceof BigDecimal y) {
					c = x.compareTo(y);
				} else if (a instanceof String x && b instanceof String y) {
					c = x.compareTo(y);
				} else {
					throw new Failure("Cannot compare " + kind(a) + " with " + kind(b) + " using `" + op + "`.", e.at);
				}
				return switch (op) {
					case "<" -> c < 0;
					case ">" -> c > 0;
					case "<=" -> c <= 0;
					default -> c >= 0;
				};
			}
			case "++": {
				if (a instanceof List<?> x && b instanceof List<?> y) {
					List<Object> out = new ArrayList<>(x);
					out.addAll(y);
					return out;
				}
				if (a instanceof Obj x && b instanceof Obj y) {
					Obj out = new Obj();
					for (Obj o : List.of(x, y)) {
						for (int i = 0; i < o.keys.size(); i++) out.put(o.keys.get(i), o.values.get(i));
					}
					return out;
				}
				if (scalar(a) && scalar(b) && a != null && b != null) return text(a) + text(b);
				throw new Failure("Cannot join " + kind(a) + " and " + kind(b) + " with `++`.", e.at);
			}
			default: {
				BigDecimal x = number(a, e.at, op);
				BigDecimal y = number(b, e.at, op);
				switch (op) {
					case "+":
						return x.add(y);
					case "-":
						return x.subtract(y);
					case "*":
						return x.multiply(y);
					default:
						if (y.signum() == 0) throw new Failure("Division by zero.", e.at);
						return x.divide(y, MathContext.DECIMAL128).stripTrailingZeros();
				}
			}
		}
	}

	static Object call(Expr e, Env env) {
		Expr callee = e.kids.get(0);
		List<Expr> argExprs = e.kids.subList(1, e.kids.size());
		boolean builtin = callee.op.equals("ref") && !env.has(callee.text);
		List<Object> args = new ArrayList<>();
		for (int i = 0; i < argExprs.size(); i++) {
			Expr a = argExprs.get(i);
			// `payload map $.a`: an argument over $ is a function of $, $$ and $$$.
			if (builtin && i == 1 && TAKES_LAMBDA.contains(callee.text) && usesDollar(a)) {
				args.add(closure(List.of("$", "$$", "$$$"), a, env));
			} else {
				args.add(eval(a, env));
			}
		}
		if (!builtin) {
			Object f = eval(callee, env);
			if (!(f instanceof Fn fn)) throw new Failure("`" + e.text + "` is " + kind(f) + ", not a function.", e.at);
			return fn.call(args, e.at);
		}
		return builtin(callee.text, args, e.at);
	}

	static boolean usesDollar(Expr e) {
		if (e.op.equals("lambda")) return false;
		if (e.op.equals("ref") && e.text.startsWith("$")) return true;
		for (Expr k : e.kids) {
			if (usesDollar(k)) return true;
		}
		return false;
	}

	static Object builtin(String name, List<Object> args, Tok at) {
		Object a = args.isEmpty() ? null : args.get(0);
		Object b = args.size() < 2 ? null : args.get(1);
		int arity = switch (name) {
			case "map", "filter", "mapObject", "pluck", "orderBy", "joinBy", "splitBy", "contains" -> 2;
			case "sizeOf", "isEmpty", "upper", "lower", "trim", "keysOf", "valuesOf" -> 1;
			default -> throw new Failure("Unable to call `" + name + "`: the stand-in dw knows map, filter, mapObject,"
					+ " pluck, orderBy, joinBy, splitBy, contains, sizeOf, isEmpty, upper, lower, trim, keysOf and valuesOf.", at);
		};
		if (args.size() != arity) throw new Failure("`" + name + "` takes " + arity + " arguments, not " + args.size() + ".", at);
		if (a == null && !name.equals("isEmpty")) return null;
		switch (name) {
			case "sizeOf":
				return BigDecimal.valueOf(a instanceof List<?> l ? l.size() : a instanceof Obj o ? o.keys.size() : text(a).length());
			case "isEmpty":
				return a == null || (a instanceof List<?> l ? l.isEmpty() : a instanceof Obj o ? o.keys.isEmpty() : text(a).isEmpty());
			case "upper":
				return text(a).toUpperCase();
			case "lower":
				return text(a).toLowerCase();
			case "trim":
				return text(a).strip();
			case "keysOf":
			case "valuesOf": {
				Obj o = object(a, name, at);
				return new ArrayList<Object>(name.equals("keysOf") ? o.keys : o.values);
			}
			case "joinBy": {
				StringBuilder out = new StringBuilder();
				for (Object item : list(a, name, at)) out.append(out.isEmpty() ? "" : text(b)).append(text(item));
				return out.toString();
			}
			case "splitBy":
				return new ArrayList<Object>(List.of(text(a).split(java.util.regex.Pattern.quote(text(b)), -1)));
			case "contains":
				return a instanceof List<?> l ? l.stream().anyMatch(x -> same(x, b)) : text(a).contains(text(b));
			default:
		}
		if (!(b instanceof Fn f)) throw new Failure("`" + name + "` needs a function, not " + kind(b) + ".", at);
		List<Object> out = new ArrayList<>();
		if (name.equals("mapObject") || name.equals("pluck")) {
			Obj o = object(a, name, at);
			Obj merged = new Obj();
			for (int i = 0; i < o.keys.size(); i++) {
				Object r = f.call(List.of(o.values.get(i), o.keys.get(i), BigDecimal.valueOf(i)), at);
				if (name.equals("pluck")) {
					out.add(r);
				} else {
					Obj part = object(r, name, at);
					for (int j = 0; j < part.keys.size(); j++) merged.put(part.keys.get(j), part.values.get(j));
				}
			}
			return name.equals("pluck") ? out : merged;
		}
		List<?> items = list(a, name, at);
		List<Object> keys = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			Object r = f.call(java.util.Arrays.asList(items.get(i), BigDecimal.valueOf(i)), at);
			if (name.equals("map")) out.add(r);
			if (name.equals("filter") && truth(r, at)) out.add(items.get(i));
			if (name.equals("orderBy")) keys.add(r);
		}
		if (name.equals("orderBy")) {
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) order.add(i);
			order.sort((x, y) -> keys.get(x) instanceof BigDecimal p && keys.get(y) instanceof BigDecimal q ? p.compareTo(q)
					: text(keys.get(x)).compareTo(text(keys.get(y))));
			for (int i : order) out.add(items.get(i));
		}
		return out;
	}

	static Object select(Object v, String key, Tok at) {
		if (v == null) return null;
		if (v instanceof Obj o) return o.get(key);
		if (v instanceof List<?> l) {
			List<Object> out = new ArrayList<>();
			for (Object item : l) {
				Object x = item instanceof Obj || item instanceof List ? select(item, key, at) : null;
				if (x != null) out.add(x);
			}
			return out;
		}
		throw new Failure("Cannot select `" + key + "` on " + kind(v) + ".", at);
	}

	static void collect(Object v, String key, boolean deep, List<Object> out) {
		if (v instanceof Obj o) {
			for (int i = 0; i < o.keys.size(); i++) {
				if (o.keys.get(i).equals(key)) out.add(o.values.get(i));
				if (deep) collect(o.values.get(i), key, true, out);
			}
		} else if (v instanceof List<?> l) {
			for (Object item : l) collect(item, key, deep, out);
		}
	}

	static Object index(Object v, Object i, Tok at) {
		if (v == null || i == null) return null;
		if (i instanceof String key) return select(v, key, at);
		int n = number(i, at, "[]").intValue();
		if (v instanceof List<?> l) {
			int j = n < 0 ? l.size() + n : n;
			return j >= 0 && j < l.size() ? l.get(j) : null;
		}
		if (v instanceof Obj o) return n >= 0 && n < o.values.size() ? o.values.get(n) : null;
		if (v instanceof String s) {
			int j = n < 0 ? s.length() + n : n;
			return j >= 0 && j < s.length() ? String.valueOf(s.charAt(j)) : null;
		}
		throw new Failure("Cannot index " + kind(v) + ".", at);
	}

	static Object as(Object v, String type, Tok at) {
		if (v == null) return null;
		switch (type) {
			case "String":
				return text(v);
			case "Number":
				try {
					return v instanceof BigDecimal ? v : new BigDecimal(text(v).strip());
				} catch (NumberFormatException e) {
					throw new Failure("Cannot coerce " + kind(v) + " (" + text(v) + ") to Number.", at);
				}
			case "Boolean":
				if (v instanceof Boolean) return v;
				if (text(v).equals("true") || text(v).equals("false")) return Boolean.valueOf(text(v));
				throw new Failure("Cannot coerce " + kind(v) + " (" + text(v) + ") to Boolean.", at);
			case "Object":
			case "Array":
			case "Any":
				return v;
			default:
				throw new Failure("The stand-in dw does not coerce to `" + type + "`.", at);
		}
	}

	static boolean same(Object a, Object b) {
		if (a instanceof BigDecimal x && b instanceof BigDecimal y) return x.compareTo(y) == 0;
		if (a instanceof List<?> x && b instanceof List<?> y) {
			if (x.size() != y.size()) return false;
			for (int i = 0; i < x.size(); i++) {
				if (!same(x.get(i), y.get(i))) return false;
			}
			return true;
		}
		if (a instanceof Obj x && b instanceof Obj y) return x.keys.equals(y.keys) && same(x.values, y.values);
		return a == null ? b == null : a.equals(b);
	}

	static boolean scalar(Object v) {
		return v == null || v instanceof String || v instanceof BigDecimal || v instanceof Boolean;
	}

	static boolean truth(Object v, Tok at) {
		if (v instanceof Boolean b) return b;
		throw new Failure("Expected a Boolean but got " + kind(v) + ".", at);
	}

	static BigDecimal number(Object v, Tok at, String op) {
		if (v instanceof BigDecimal n) return n;
		throw new Failure("`" + op + "` needs Numbers, but got " + kind(v) + (scalar(v) && v != null ? " (" + text(v) + ")" : "") + ".", at);
	}

	static List<?> list(Object v, String fn, Tok at) {
		if (v instanceof List<?> l) return l;
		throw new Failure("`" + fn + "` needs an Array, but got " + kind(v) + ".", at);
	}

	static Obj object(Object v, String fn, Tok at) {
		if (v instanceof Obj o) return o;
		throw new Failure("`" + fn + "` needs an Object, but got " + kind(v) + ".", at);
	}

	static String kind(Object v) {
		return v == null ? "Null" : v instanceof String ? "a String" : v instanceof BigDecimal ? "a Number"
				: v instanceof Boolean ? "a Boolean" : v instanceof List ? "an Array" : v instanceof Obj ? "an Object"
				: "a Function";
	}

	static String text(Object v) {
		if (v == null) return "";
		if (v instanceof BigDecimal n) return n.toPlainString();
		if (v instanceof String || v instanceof Boolean) return v.toString();
		throw new Failure("Cannot turn " + kind(v) + " into a String.", null);
	}

	// ---- Writers ----

	static void json(Object v, StringBuilder out, String indent) {
		if (v == null || v instanceof Boolean || v instanceof BigDecimal) {
			out.append(v == null ? "null" : v instanceof BigDecimal n ? n.toPlainString() : v);
		} else if (v instanceof String s) {
			out.append('"');
			for (char c : s.toCharArray()) {
				switch (c) {
					case '"' -> out.append("\\\"");
					case '\\' -> out.append("\\\\");
					case '\n' -> out.append("\\n");
					case '\r' -> out.append("\\r");
					case '\t' -> out.append("\\t");
					default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
			}
			out.append('"');
		} else if (v instanceof List<?> l) {
			if (l.isEmpty()) {
				out.append("[]");
				return;
			}
			out.append("[\n");
			for (int i = 0; i < l.size(); i++) {
				out.append(indent).append("  ");
				json(l.get(i), out, indent + "  ");
				out.append(i + 1 < l.size() ? ",\n" : "\n");
			}
			out.append(indent).append(']');
		} else if (v instanceof Obj o) {
			if (o.keys.isEmpty()) {
				out.append("{}");
				return;
			}
			out.append("{\n");
			for (int i = 0; i < o.keys.size(); i++) {
				out.append(indent).append("  ");
				json(o.keys.get(i), out, "");
				out.append(": ");
				json(o.values.get(i), out, indent + "  ");
				out.append(i + 1 < o.keys.size() ? ",\n" : "\n");
			}
			out.append(indent).append('}');
		} else {
			throw new Failure("Cannot write a Function.", null);
		}
	}

	static void xml(String name, Object v, StringBuilder out, String indent) {
		if (v instanceof List<?> l) {
			for (Object item : l) xml(name, item, out, indent);
			return;
		}
		out.append(indent).append('<').append(name);
		if (v == null) {
			out.append("/>");
		} else if (v instanceof Obj o) {
			out.append('>');
			for (int i = 0; i < o.keys.size(); i++) xml(o.keys.get(i), o.values.get(i), out, indent + "  ");
			out.append(indent).append("</").append(name).append('>');
		} else {
			out.append('>').append(text(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(name).append('>');
		}
	}

	static String csv(Object v) {
		if (!(v instanceof List<?> rows) || !rows.stream().allMatch(r -> r instanceof Obj)) {
			throw new Failure("CSV output needs an Array of Objects, not " + kind(v) + ".", null);
		}
		StringBuilder out = new StringBuilder();
		if (rows.isEmpty()) return "";
		List<String> header = ((Obj) rows.get(0)).keys;
		out.append(String.join(",", header.stream().map(Dw::cell).toList()));
		for (Object row : rows) {
			List<String> cells = new ArrayList<>();
			for (String key : header) cells.add(cell(text(((Obj) row).get(key))));
			out.append('\n').append(String.join(",", cells));
		}
		return out.toString();
	}

	static String cell(String s) {
		return s.contains(",") || s.contains("\"") || s.contains("\n") ? '"' + s.replace("\"", "\"\"") + '"' : s;
	}

	// ---- Readers ----

	static Object read(String name, Path file) throws Exception {
		String content = Files.readString(file, StandardCharsets.UTF_8);
		String lower = file.getFileName().toString().toLowerCase();
		try {
			if (lower.endsWith(".json")) {
				Json j = new Json(content);
				Object v = j.value();
				j.space();
				if (j.i < content.length()) throw j.fail("unexpected text after the value");
				return v;
			}
			if (lower.endsWith(".xml")) {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(content))).getDocumentElement();
				Obj o = new Obj();
				o.put(root.getTagName(), element(root));
				return o;
			}
			if (lower.endsWith(".csv")) return csvRows(content);
		} catch (Failure e) {
			throw e;
		} catch (Exception e) {
			throw new Failure("Could not read input `" + name + "` (" + file.getFileName() + "): " + e.getMessage(), null);
		}
		return content;
	}

	static Object element(Element e) {
		Obj o = new Obj();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element child) o.put(child.getTagName(), element(child));
		}
		return o.keys.isEmpty() ? e.getTextContent() : o;
	}

	static List<Object> csvRows(String content) {
		List<List<String>> lines = new ArrayList<>();
		List<String> row = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < content.length() && content.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					cell.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',' || c == '\n') {
				row.add(cell.toString().replace("\r", ""));
				cell.setLength(0);
				if (c == '\n') {
					lines.add(row);
					row = new ArrayList<>();
				}
			} else {
				cell.append(c);
			}
		}
		if (!cell.isEmpty() || !row.isEmpty()) {
			row.add(cell.toString());
			lines.add(row);
		}
		List<Object> out = new ArrayList<>();
		for (int r = 1; r < lines.size(); r++) {
			Obj o = new Obj();
			for (int i = 0; i < lines.get(0).size(); i++) {
				o.put(lines.get(0).get(i), i < lines.get(r).size() ? lines.get(r).get(i) : "");
			}
			out.add(o);
		}
		return out;
	}

	/** A JSON reader that keeps numbers exact and keys in order. */
	static final class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Failure fail(String why) {
			return new Failure("Invalid JSON input at character " + i + ": " + why + ".", null);
		}

		void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		Object value() {
			space();
			if (i >= s.length()) throw fail("the input ends where a value was expected");
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Obj o = new Obj();
				space();
				if (s.startsWith("}", i)) {
					i++;
					return o;
				}
				while (true) {
					space();
					if (i >= s.length() || s.charAt(i) != '"') throw fail("a key in quotes was expected");
					String key = (String) value();
					space();
					if (!s.startsWith(":", i)) throw fail("`:` was expected");
					i++;
					o.put(key, value());
					space();
					if (s.startsWith(",", i)) {
						i++;
					} else if (s.startsWith("}", i)) {
						i++;
						return o;
					} else {
						throw fail("`,` or `}` was expected");
					}
				}
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<>();
				space();
				if (s.startsWith("]", i)) {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					space();
					if (s.startsWith(",", i)) {
						i++;
					} else if (s.startsWith("]", i)) {
						i++;
						return l;
					} else {
						throw fail("`,` or `]` was expected");
					}
				}
			}
			if (c == '"') {
				StringBuilder out = new StringBuilder();
				for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
					char x = s.charAt(i);
					if (x == '\\') {
						char e = s.charAt(++i);
						switch (e) {
							case 'n' -> out.append('\n');
							case 't' -> out.append('\t');
							case 'r' -> out.append('\r');
							case 'b' -> out.append('\b');
							case 'f' -> out.append('\f');
							case 'u' -> {
								out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
								i += 4;
							}
							default -> out.append(e);
						}
					} else {
						out.append(x);
					}
				}
				if (i >= s.length()) throw fail("a string is never closed");
				i++;
				return out.toString();
			}
			for (String word : List.of("true", "false", "null")) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			try {
				return new BigDecimal(s.substring(start, i));
			} catch (NumberFormatException e) {
				i = start;
				throw fail("unexpected `" + c + "`");
			}
		}
	}
}
