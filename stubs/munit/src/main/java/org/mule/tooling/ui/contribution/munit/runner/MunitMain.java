/*
 * Part of the MUnit stand-in: the process an MUnit launch starts.
 *   java -cp munit.jar:mule-runtime.jar ...munit.runner.MunitMain <project dir> <app> <suites,> [tests,]
 * It deploys the project with the runtime stand-in (MuleApp), then runs each munit:test of the
 * chosen suites (all of a suite's tests when none are named): munit:behavior and munit:execution
 * run as flow processors, then munit:validation's munit-tools:assert-equals (actual, expected) and
 * munit-tools:assert-that (expression, is = MunitTools::equalTo, notNullValue, nullValue,
 * containsString, startsWith, endsWith, equalToIgnoringCase) are checked where both sides are
 * values the plain expression subset can evaluate; others are left out. A test is IGNORED when
 * ignore="true", ERROR when it raises an error it did not expect (expectedErrorType), FAILED when
 * an assertion does not hold, else PASSED. Each result is one line: "<STATUS> <suite> / <test>[: cause]".
 */
package org.mule.tooling.ui.contribution.munit.runner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.tooling.runtime.server.Expressions;
import org.mule.tooling.runtime.server.MuleApp;
import org.w3c.dom.Element;

public final class MunitMain {

	private static final Pattern MATCHER = Pattern.compile("(?s)^#\\[\\s*MunitTools::(\\w+)\\((.*)\\)\\s*\\]$");

	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args[0]);
		MuleApp app;
		try {
			app = MuleApp.load(dir, args[1], System.out);
		} catch (Exception e) {
			System.out.println("ERROR Could not start the test app: " + e.getMessage());
			System.exit(1);
			return;
		}
		List<String> wanted = args.length > 3 && !args[3].isBlank() ? List.of(args[3].split(",")) : List.of();
		Map<String, Object> suites = new LinkedHashMap<>();
		int count = 0;
		for (String suite : args[2].split(",")) {
			if (suite.isBlank()) continue;
			try {
				List<Element> tests = new ArrayList<>();
				for (Element test : MuleApp.children(MuleApp.parse(dir.resolve("src/test/munit").resolve(suite)))) {
					if (test.getTagName().equals("munit:test") && (wanted.isEmpty() || wanted.contains(test.getAttribute("name")))) tests.add(test);
				}
				suites.put(suite, tests);
				count += tests.size();
			} catch (Exception e) {
				suites.put(suite, e.getMessage() == null ? e.toString() : e.getMessage());
			}
		}
		System.out.println("MUnit: running " + count + " tests in " + suites.size() + " suites");
		int[] totals = new int[4];
		for (Map.Entry<String, Object> suite : suites.entrySet()) {
			if (suite.getValue() instanceof String error) {
				System.out.println("Running suite " + suite.getKey() + " (0 tests)");
				System.out.println("SUITE ERROR " + suite.getKey() + ": " + error.replace('\n', ' '));
				continue;
			}
			@SuppressWarnings("unchecked")
			List<Element> tests = (List<Element>) suite.getValue();
			System.out.println("Running suite " + suite.getKey() + " (" + tests.size() + " tests)");
			for (Element test : tests) {
				String[] result = run(app, test);
				totals[List.of("PASSED", "FAILED", "ERROR", "IGNORED").indexOf(result[0])]++;
				System.out.println(result[0] + " " + suite.getKey() + " / " + test.getAttribute("name")
						+ (result[1] == null ? "" : ": " + result[1].replace('\n', ' ')));
			}
		}
		System.out.println("MUnit: " + totals[0] + " passed, " + totals[1] + " failed, " + totals[2] + " errors, " + totals[3] + " ignored");
	}

	/** The test's status and cause. */
	static String[] run(MuleApp app, Element test) throws InterruptedException {
		if ("true".equalsIgnoreCase(test.getAttribute("ignore"))) return new String[] {"IGNORED", null};
		String expectedError = test.getAttribute("expectedErrorType");
		MuleApp.Event event = new MuleApp.Event();
		try {
			for (String part : List.of("munit:behavior", "munit:execution")) {
				Element block = MuleApp.first(test, part);
				if (block != null) app.run(MuleApp.children(block), test.getAttribute("name"), event, null);
			}
		} catch (MuleApp.MuleError e) {
			if (!expectedError.isBlank() && (e.type.equals(expectedError) || e.type.endsWith(":" + expectedError))) {
				return new String[] {"PASSED", null};
			}
			return new String[] {"ERROR", e.type + ": " + e.getMessage()};
		}
		if (!expectedError.isBlank()) {
			return new String[] {"FAILED", "The test expected an error of type " + expectedError + " but none was raised."};
		}
		Element validation = MuleApp.first(test, "munit:validation");
		if (validation == null) return new String[] {"PASSED", null};
		for (Element assertion : MuleApp.children(validation)) {
			String failure = switch (assertion.getTagName()) {
				case "munit-tools:assert-equals" -> equals(app, event, assertion);
				case "munit-tools:assert-that" -> that(app, event, assertion);
				default -> null;
			};
			if (failure != null) {
				String message = assertion.getAttribute("message");
				return new String[] {"FAILED", (message.isBlank() ? "" : message + ": ") + failure};
			}
		}
		return new String[] {"PASSED", null};
	}

	private static String equals(MuleApp app, MuleApp.Event event, Element assertion) {
		Object[] actual = value(app, event, assertion.getAttribute("actual"));
		Object[] expected = value(app, event, assertion.getAttribute("expected"));
		if (actual == null || expected == null) return null;
		return same(actual[0], expected[0]) ? null
				: "Expected " + show(expected[0]) + " but was " + show(actual[0]) + " (" + assertion.getAttribute("actual") + ")";
	}

	private static String that(MuleApp app, MuleApp.Event event, Element assertion) {
		Object[] actual = value(app, event, assertion.getAttribute("expression"));
		Matcher matcher = MATCHER.matcher(assertion.getAttribute("is").strip());
		if (actual == null || !matcher.matches()) return null;
		String name = matcher.group(1);
		Object[] argument = matcher.group(2).isBlank() ? new Object[] {null} : value(app, event, "#[" + matcher.group(2) + "]");
		if (argument == null) return null;
		Object a = actual[0];
		String text = a == null ? null : Expressions.text(a);
		String wanted = argument[0] == null ? null : Expressions.text(argument[0]);
		Boolean holds = switch (name) {
			case "equalTo" -> same(a, argument[0]);
			case "notNullValue" -> a != null;
			case "nullValue" -> a == null;
			case "containsString" -> text != null && text.contains(wanted);
			case "startsWith" -> text != null && text.startsWith(wanted);
			case "endsWith" -> text != null && text.endsWith(wanted);
			case "equalToIgnoringCase" -> text != null && text.toLowerCase(Locale.ROOT).equals(String.valueOf(wanted).toLowerCase(Locale.ROOT));
			default -> null;
		};
		if (holds == null || holds) return null;
		return "Expected " + name + (argument[0] == null ? "" : " " + show(argument[0])) + " but was " + show(a)
				+ " (" + assertion.getAttribute("expression") + ")";
	}

	/** The value in a one-element array, or null when the stand-in cannot evaluate it. */
	private static Object[] value(MuleApp app, MuleApp.Event event, String text) {
		if (text == null || text.isBlank()) return null;
		if (!Expressions.isExpression(text)) return new Object[] {app.resolve(text)};
		try {
			return new Object[] {Expressions.eval(text, event.scope())};
		} catch (RuntimeException unsupported) {
			return null;
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number x && b instanceof Number y) return x.doubleValue() == y.doubleValue();
		return a == null ? b == null : b != null && Expressions.text(a).equals(Expressions.text(b));
	}

	private static String show(Object value) {
		return value == null ? "null" : value instanceof String s ? "\"" + s + "\"" : Expressions.text(value);
	}
}
