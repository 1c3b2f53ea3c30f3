/*
 * Exposes one agent tool, run_munit, that launches MUnit suites through MunitRunner and turns the
 * outcome into text for the agent. execute parses the JSON arguments, and run checks the mode,
 * suites and tests against the suite files found under src/test/munit. It refuses while edits
 * proposed this turn are pending or another run is active, then starts the runner. In run mode,
 * results polls the runner until results are reported, the run goes quiet, a start or overall
 * timeout passes, or the user cancels; debug mode only waits for the run to start. Reports give
 * counts, each failing test's cause and a digest of the run's console.
 */
package com.syrara.studio.ai.launch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.edit.ChangeSet;
import com.syrara.studio.ai.edit.FileChange;
import com.syrara.studio.ai.edit.ProjectFiles;
import com.syrara.studio.ai.http.AppConsole;
import com.syrara.studio.ai.llm.SecretMask;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonArraySchema;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.model.chat.request.json.JsonStringSchema;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The one tool that runs the project's MUnit tests. It drives Studio's own Run MUnit suite
 * ({@link MunitRunner}) and reports each test result with the underlying failure message:
 * enough to show whether a failure is a test that asserts the wrong thing, a producer that
 * mocks the wrong payload, or a bug in the flow.
 *
 * <p>I run what sits on disk. If the user has proposed edits this turn I do not save them
 * myself; I tell the agent to show the proposals and ask for a rerun once they are accepted.
 */
public final class MunitTools {

	/**
	 * Tool name matched by handles and advertised in SPECIFICATIONS; execute does not check the
	 * name itself.
	 */
	public static final String RUN = "run_munit";
	/** The only folder I run. */
	public static final String FOLDER = "src/test/munit/";

	/** Default for how long to wait for a run's results. */
	public static final Duration RUN_TIMEOUT = Duration.ofMinutes(10);
	/** How long Studio may take to start a run. */
	private static final Duration START_TIMEOUT = Duration.ofSeconds(60);
	/** How long to wait, once the run stops, for its results to be reported. */
	private static final long RESULTS_CATCH_UP_MS = 3000;
	/**
	 * Pause between polls of runner.running() and runner.run() in both waiting loops, about two
	 * checks per second.
	 */
	private static final long POLL_MS = 500;

	/**
	 * Cap in characters on one test cause or run error; cut adds an ellipsis beyond it.
	 */
	private static final int MAX_CAUSE = 1500;
	/**
	 * Once the report reaches this length, later failing tests are listed without their cause; the
	 * check comes before appending, so one cause can push past it.
	 */
	private static final int MAX_CAUSES = 8_000;
	/** Size of the console digest the agent sees. */
	private static final int MAX_CONSOLE = 6_000;
	/**
	 * Limit passed to files.list when looking for suite files.
	 */
	private static final int MAX_SUITES = 200;

	/**
	 * Accepted mode values; run strips and lowercases the argument before checking it, and the
	 * schema offers them as an enum.
	 */
	private static final List<String> MODES = List.of("run", "debug");

	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * All three properties are optional: run treats missing suites or tests as all of them, and a
	 * missing mode as run.
	 */
	public static final List<ToolSpecification> SPECIFICATIONS = List.of(
			ToolSpecification.builder()
					.name(RUN)
					.description("Run this project's MUnit tests in Studio, as Run MUnit suite does, "
							+ "and return each test's result with the failure messages. It runs the "
							+ "suites as saved on disk: changes you proposed are only there once the "
							+ "user accepted them. Mode run waits for the results (packaging the app "
							+ "first can take a few minutes); mode debug starts the run so the tests "
							+ "stop at Studio's breakpoints and returns at once. Use it when the user "
							+ "asks to run or rerun tests, or to check suites they have accepted.")
					.parameters(JsonObjectSchema.builder()
							.addProperty("suites", JsonArraySchema.builder()
									.description("Optional. Suite files to run, e.g. src/test/munit/employees-api-test-suite.xml; "
											+ "every suite under src/test/munit when empty")
									.items(new JsonStringSchema())
									.build())
							.addProperty("tests", JsonArraySchema.builder()
									.description("Optional. Test names to run in those suites, e.g. "
											+ "get-employee-not-found-test; every test when empty")
									.items(new JsonStringSchema())
									.build())
							.addEnumProperty("mode", MODES)
							.build())
					.build());

	private final ProjectFiles files;
	private final MunitRunner runner;
	private final ChangeSet proposed;
	private final SecretMask secrets;
	private final BooleanSupplier cancelled;
	/**
	 * Overall wait for results; it is compared in whole seconds against the elapsed time.
	 */
	private final Duration runTimeout;

	public MunitTools(ProjectFiles files, MunitRunner runner, ChangeSet proposed,
			SecretMask secrets, BooleanSupplier cancelled, Duration runTimeout) {
		this.files = files;
		this.runner = runner;
		this.proposed = proposed;
		this.secrets = secrets;
		// A null supplier becomes one that never cancels, so results can call it without a check.
		this.cancelled = cancelled == null ? () -> false : cancelled;
		this.runTimeout = runTimeout;
	}

	public static boolean handles(String tool) {
		return RUN.equals(tool);
	}

	/** Short label for the tool call while the run goes on. */
	public static String describe(ToolExecutionRequest request) {
		// arguments never returns null; malformed JSON gives an empty object, so size() is 0 and
		// the label reads all suites.
		JsonNode args = arguments(request);
		int suites = args.path("suites").size();
		// Example: ["a.xml"] gives "Running a.xml" and three suites give "Running 3 MUnit suites";
		// mode is not stripped or lowercased here.
		String which = suites == 0 ? "all MUnit suites"
				: suites == 1 ? args.path("suites").get(0).asText() : suites + " MUnit suites";
		return (args.path("mode").asText("run").equals("debug") ? "Debugging " : "Running ") + which;
	}

	public String execute(ToolExecutionRequest request) {
		try {
			// Every failure below is turned into an ERROR string, so the agent always gets text
			// back.
			return run(arguments(request));
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared, so callers further
			// up still see it.
			Thread.currentThread().interrupt();
			return "ERROR: interrupted.";
		} catch (Exception e) {
			// Exceptions without a message report their simple class name.
			return "ERROR: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
		}
	}

	private String run(JsonNode args) throws Exception {
		// A missing mode defaults to run, and " DEBUG " becomes debug.
		String mode = args.path("mode").asText("run").strip().toLowerCase(Locale.ROOT);
		if (!MODES.contains(mode)) {
			return "ERROR: mode must be run or debug.";
		}

		// Requested suites are checked against the files actually present, not trusted as given.
		List<String> available = suites();
		if (available.isEmpty()) {
			return "ERROR: this project has no MUnit suites under " + FOLDER + ". Create one first.";
		}

		List<String> suites = new ArrayList<>();
		for (JsonNode suite : args.path("suites")) {
			// Example: "/src/test/munit/a.xml" and "a.xml" both become "a.xml"; the match is
			// exact, so case and subfolders count.
			String path = underFolder(suite.asText());
			if (!available.contains(path)) {
				return "ERROR: no suite " + FOLDER + path + ". Suites: "
						+ String.join(", ", available) + ".";
			}
			suites.add(path);
		}
		if (suites.isEmpty()) {
			// No suites requested means every suite found.
			suites = available;
		}

		List<String> tests = new ArrayList<>();
		for (JsonNode test : args.path("tests")) {
			// Blank names are dropped, so ["", " "] runs every test.
			if (!test.asText().isBlank()) {
				tests.add(test.asText().strip());
			}
		}

		// MUnit runs the files on disk. Edits proposed this turn are not written yet, so
		// running now would exercise content the user never approved.
		List<String> unsaved = unsaved();
		// Any pending proposal blocks the run, even one for a file outside the test folder.
		if (!unsaved.isEmpty()) {
			return "NOT SAVED: you proposed changes to " + String.join(", ", unsaved)
					+ " in this turn, and MUnit runs the files on disk. Tell the user to accept the "
					+ "proposals and then ask you to run the tests; do not run them now.";
		}
		// Checked after the arguments, so argument errors are reported even while a run is active.
		if (runner.running()) {
			return "ERROR: an MUnit run is already going on in Studio. Wait for it to end, or ask the "
					+ "user to stop it.";
		}

		// Timed from before start, so both timeouts include Studio's startup.
		long started = System.nanoTime();
		runner.start(files.name(), suites, tests, mode);
		return mode.equals("debug") ? debugging(suites, started) : results(started);
	}

	/** Debug releases immediately: each test stops at the breakpoints, and I have no results yet. */
	private String debugging(List<String> suites, long started) throws InterruptedException {
		// Either a live run or a Run object counts as started, so a run that already ended within
		// the poll still returns STARTED.
		while (seconds(started) < START_TIMEOUT.toSeconds()) {
			if (runner.running() || runner.run() != null) {
				return "STARTED: MUnit is running " + String.join(", ", suites) + " in debug mode."
						+ " The tests stop at the breakpoints set in Studio and their results appear in"
						+ " the MUnit view. End your turn; the user can ask you to look at the event"
						+ " when it stops.";
			}
			Thread.sleep(POLL_MS);
		}
		return notStarted();
	}

	private String results(long started) throws InterruptedException {
		// seen records whether the run was ever observed; endedAt marks when it was first found
		// idle and resets to 0 whenever it runs again.
		boolean seen = false;
		long endedAt = 0;
		while (true) {
			if (cancelled.getAsBoolean()) {
				return "ERROR: the user cancelled while the tests ran. The run goes on in Studio's "
						+ "MUnit view.";
			}
			boolean running = runner.running();
			MunitRunner.Run run = runner.run();
			// A finished, reported run returns at once without waiting for the catch-up period.
			if (!running && reported(run)) {
				return masked(report(run, seconds(started)));
			}
			if (running || run != null) {
				seen = true;
			}
			if (running) {
				endedAt = 0;
			} else if (seen) {
				// Example: the run stops at 40 s with nothing reported; endedAt is set then, and
				// the poll near 43 s gives up waiting.
				endedAt = endedAt == 0 ? System.nanoTime() : endedAt;
				if ((System.nanoTime() - endedAt) / 1_000_000 >= RESULTS_CATCH_UP_MS) {
					// The run went quiet but named no results (e.g. a run that broke before
					// it reported): show whatever it did name, and the console.
					run = runner.run();
					return reported(run) ? masked(report(run, seconds(started)))
							: masked("ENDED: the MUnit run stopped before it reported results ("
									+ seconds(started) + " s)."
									+ (run != null && run.error() != null ? " MUnit said: " + run.error() : "")
									+ " Read the console below and say what went wrong, quoting the"
									+ " error lines (Message, Error type, Element with its file and line,"
									+ " Caused by) and the fix they point to. Do not guess a cause the"
									+ " console does not show; if it shows none, say so.\n" + console());
				}
			} else if (!seen && seconds(started) >= START_TIMEOUT.toSeconds()) {
				return notStarted();
			}
			// Checked on every poll; progress is added only when a Run exists.
			if (seconds(started) >= runTimeout.toSeconds()) {
				return masked("STILL RUNNING after " + seconds(started) + " s; the results will appear"
						+ " in Studio's MUnit view. " + (run == null ? "" : progress(run))
						+ "Console so far:\n" + console());
			}
			Thread.sleep(POLL_MS);
		}
	}

	/** A pass that reported tests, or a run that broke and said why. */
	private static boolean reported(MunitRunner.Run run) {
		// A finished run with neither results nor an error is not reported, which sends results
		// into the catch-up wait.
		return run != null && run.finished() && (!run.results().isEmpty() || run.error() != null);
	}

	private String report(MunitRunner.Run run, long seconds) {
		int passed = count(run, MunitRunner.Outcome.PASSED);
		int failed = count(run, MunitRunner.Outcome.FAILED);
		int errors = count(run, MunitRunner.Outcome.ERROR);
		int ignored = count(run, MunitRunner.Outcome.IGNORED);
		StringBuilder out = new StringBuilder();
		// An error with no results means the run failed as a whole, so only the error and the
		// console are returned.
		if (run.error() != null && run.results().isEmpty()) {
			return "ERROR: MUnit could not run the tests (" + seconds + " s): "
					+ cut(AppConsole.withoutFrames(run.error()), MAX_CAUSE)
					+ "\n\nRead the console below and say what went wrong, quoting the error lines"
					+ " (Message, Error type, Element with its file and line, Caused by) and the fix"
					+ " they point to. Do not guess a cause the console does not show; if it shows"
					+ " none, say so.\n\nCONSOLE of the MUnit run:\n" + console();
		}
		// Example: 5 passed, 1 failed, 0 errors, 2 ignored in 12 s gives "FAILED: 5 passed, 1
		// failed, 0 errors, 2 ignored (12 s)."; a run error alone also makes it FAILED.
		out.append(failed + errors == 0 && run.error() == null ? "PASSED" : "FAILED").append(": ")
				.append(passed).append(" passed, ").append(failed).append(" failed, ")
				.append(errors).append(" errors")
				.append(ignored > 0 ? ", " + ignored + " ignored" : "")
				.append(" (").append(seconds).append(" s).\n");
		if (run.error() != null) {
			out.append("\nA suite could not run: ").append(cut(run.error(), MAX_CAUSE)).append('\n');
		}
		for (MunitRunner.Test test : run.results()) {
			out.append("\n").append(test.outcome()).append(' ').append(test.suite())
					.append(" / ").append(test.name());
			// The failure message is the signal: without it the agent cannot tell a bug in
			// the test from a bug in the flow.
			if ((test.outcome() == MunitRunner.Outcome.FAILED || test.outcome() == MunitRunner.Outcome.ERROR)
					&& test.cause() != null && !test.cause().isBlank()
					&& out.length() < MAX_CAUSES) {
				// Stack frames are removed and the cause is capped, leaving the message itself.
				out.append(":\n").append(cut(AppConsole.withoutFrames(test.cause().strip()), MAX_CAUSE));
			}
		}
		// The console is added only when something failed; a passing report leaves it out.
		if (failed + errors > 0 || run.error() != null) {
			out.append("\n\nExplain each failure: a wrong expectation in the test, a wrong mock, or a bug"
					+ " in the flow. ").append("Read the console below and say what went wrong,"
					+ " quoting the error lines (Message, Error type, Element with its file and line,"
					+ " Caused by) and the fix they point to. Do not guess a cause the console does"
					+ " not show; if it shows none, say so.")
					.append(" The console shows how the test app started (a listener that did not bind,"
							+ " a config or API spec that did not load), which the test results leave out.")
					.append("\n\nCONSOLE of the MUnit run:\n").append(console());
		}
		return out.toString();
	}

	private static String progress(MunitRunner.Run run) {
		// Example: "3 of 10 tests have finished. ", with run.tests() as the total.
		return run.results().size() + " of " + run.tests() + " tests have finished. ";
	}

	private static int count(MunitRunner.Run run, MunitRunner.Outcome outcome) {
		return (int) run.results().stream().filter(test -> test.outcome() == outcome).count();
	}

	private String notStarted() {
		return "ERROR: Studio did not start the MUnit run within " + START_TIMEOUT.toSeconds()
				+ " s. A dialog in Studio may be waiting for the user, or MUnit is not set up in pom.xml.";
	}

	private List<String> suites() throws Exception {
		List<String> suites = new ArrayList<>();
		// The folder is passed without its trailing slash; backslashes are then turned into
		// slashes, so Windows paths match FOLDER.
		for (String path : files.list(FOLDER.substring(0, FOLDER.length() - 1), MAX_SUITES)) {
			String normal = path.replace('\\', '/');
			if (normal.startsWith(FOLDER) && normal.endsWith(".xml")) {
				// Kept relative to the folder: src/test/munit/sub/a.xml becomes sub/a.xml, the
				// same form underFolder produces.
				suites.add(normal.substring(FOLDER.length()));
			}
		}
		return suites;
	}

	/** Files this turn proposed: they have no accepted version on disk yet. */
	private List<String> unsaved() {
		// Several changes to one file give one entry, in first-seen order.
		Set<String> paths = new LinkedHashSet<>();
		if (proposed != null) {
			for (FileChange change : proposed.all()) {
				paths.add(change.path());
			}
		}
		return List.copyOf(paths);
	}

	private static String underFolder(String path) {
		String normal = path.strip().replace('\\', '/');
		while (normal.startsWith("/")) {
			normal = normal.substring(1);
		}
		// A path outside the folder is returned as is and then fails the lookup in run.
		return normal.startsWith(FOLDER) ? normal.substring(FOLDER.length()) : normal;
	}

	/** Studio's console for the run: where the test app's errors show when results do not. */
	private String console() {
		String text;
		try {
			// A failing console read becomes the placeholder, so the report is still returned.
			text = runner.console();
		} catch (RuntimeException e) {
			text = null;
		}
		return text == null || text.isBlank() ? "(no MUnit console)" : AppConsole.digest(text, MAX_CONSOLE);
	}

	private static String cut(String text, int max) {
		// Example: 2000 characters with max 1500 gives the first 1500 plus an ellipsis.
		return text.length() <= max ? text : text.substring(0, max) + "…";
	}

	private static long seconds(long started) {
		// Integer division truncates: 59.9 s reads as 59.
		return (System.nanoTime() - started) / 1_000_000_000;
	}

	/** Masks secrets before the text reaches the agent. */
	private String masked(String text) {
		// Only the text of the mask result is kept.
		return secrets.mask(null, text).text();
	}

	private static JsonNode arguments(ToolExecutionRequest request) {
		try {
			// Null or blank arguments parse as an empty object.
			return JSON.readTree(request.arguments() == null || request.arguments().isBlank()
					? "{}" : request.arguments());
		} catch (Exception e) {
			// Unparseable JSON also becomes an empty object, so the call runs with the defaults of
			// every suite in run mode.
			return JSON.createObjectNode();
		}
	}
}
