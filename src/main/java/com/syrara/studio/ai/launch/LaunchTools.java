/*
 * Serves two model tools, run_app and stop_app, carrying each call from its JSON arguments through
 * an AppLauncher to a plain-text answer. A run looks at what is running, stops a different project
 * or mode and waits for it to end, snapshots the console, starts the launch, then polls every 250
 * ms. Polling ends when the launcher or the newly printed console output decides the deploy, when
 * the launch ends, when a timeout passes or when the user cancels. Console output returned is only
 * the part added since the snapshot, digested to a size limit and masked. Failures come back as
 * "ERROR:" strings, never as exceptions.
 */
package com.syrara.studio.ai.launch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.edit.ProjectFiles;
import com.syrara.studio.ai.http.AppConsole;
import com.syrara.studio.ai.llm.SecretMask;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts and stops the project's Mule app in Studio and reports what the console printed.
 *
 * <p>{@code run} is Run As > Mule Application, {@code debug} is Debug As > Mule
 * Application.</p>
 */
public final class LaunchTools {

    /**
     * The dispatch in handles and execute and the specification names below all use these two
     * constants, so they must stay equal.
     */
    public static final String RUN = "run_app";
    public static final String STOP = "stop_app";

    /** Time between looks at the console and the launcher while waiting. */
    private static final long POLL_MS = 250;

    /**
     * Grace given to the console to show an outcome the launcher has already reported.
     */
    private static final long CONSOLE_CATCH_UP_MS = 1500;


    /**
     * Serves as the schema's enum for mode and as the check in run, so both stay in step.
     */
    private static final List<String> MODES = List.of("run", "debug");

    /**
     * The model sees these specifications; a call arrives with one of their names and execute
     * routes it by that name.
     */
    public static final List<ToolSpecification> SPECIFICATIONS = List.of(
            ToolSpecification.builder()
                    .name(RUN)
                    .description("Start this project's Mule app in Studio, as Run As > Mule Application "
                            + "(mode run) or Debug As > Mule Application (mode debug) do, and wait until "
                            + "it has deployed or failed. Returns what the console printed. Use it only "
                            + "when the user asks to run, debug or restart the app. It only starts the "
                            + "app: do not call an endpoint afterwards unless the user also asked for "
                            + "that call. "
                            + "Another project's app, or this one in the other mode, is stopped first; "
                            + "this one already running in the same mode is left alone unless "
                            + "restart is true.")
                    .parameters(JsonObjectSchema.builder()
                            .addEnumProperty("mode", MODES)
                            .addBooleanProperty("restart", "Optional, default false. true stops and starts "
                                    + "the app even when it already runs in this mode; only when the user "
                                    + "asked to restart or redeploy it")
                            .required("mode")
                            .build())
                    .build(),
            ToolSpecification.builder()
                    .name(STOP)
                    .description("Stop the Mule app running in Studio, like the Terminate button in the Console view."
                            + " Use it only when the user asks to stop the app.")
                    .parameters(JsonObjectSchema.builder().build())
                    .build());

    /** The outcome of a deploy. */
    private enum Deploy { DEPLOYED, FAILED }

    /** Default for how long to wait for the deploy before handing back with whatever was printed. */
    public static final Duration DEPLOY_TIMEOUT = Duration.ofMinutes(3);
    /**
     * Bounds the wait in stopped, both for stop_app and for the stop that comes before a new
     * start.
     */
    public static final Duration STOP_TIMEOUT = Duration.ofSeconds(30);

    /** How long Studio gets to start a launch before the tool declares failure. */
    private static final Duration START_TIMEOUT = Duration.ofSeconds(20);
    /** Console characters returned with a successful deploy. */
    private static final int MAX_CONSOLE = 4_000;
    /** Console characters returned with a failed or unfinished deploy. */
    private static final int MAX_FAILURE_CONSOLE = 6_000;

    /** The instruction that goes with a failure's console. */
    public static final String FROM_CONSOLE =
            "Read the console below and say what went wrong, quoting the error lines "
                    + "(Message, Error type, Element with its file and line, Caused by) and the fix "
                    + "they point to. Do not guess a cause the console does not show; if it shows "
                    + "none, say so.";

    /**
     * Group 1 is the app name and group 2 the status; the optional middle column lets rows with an
     * extra field match too. The status alternation must stay limited to names of Deploy, since
     * deploy passes it to Deploy.valueOf.
     */
    private static final Pattern STATUS_ROW = Pattern.compile(
            "^\\*\\s+(\\S+)\\s+\\*(?:\\s+\\S+\\s+\\*)?\\s+(DEPLOYED|FAILED)\\s+\\*\\s*$");
    /**
     * Any match in the new output decides FAILED before the status table is read.
     */
    private static final Pattern DEPLOY_FAILED = Pattern.compile("Failed to deploy artifact");

    private final ProjectFiles files;
    private final AppLauncher launcher;
    /**
     * May be null; then read returns null, no console text is ever added, and only the launcher
     * can decide a deploy.
     */
    private final AppConsole console;
    private final SecretMask secrets;
    /**
     * Checked once per poll in deployed; a null supplier is replaced by one that never cancels.
     */
    private final BooleanSupplier cancelled;
    /**
     * Compared in whole seconds against the elapsed time; it is not null-checked, so a null here
     * fails the first run.
     */
    private final Duration deployTimeout;

    public LaunchTools(ProjectFiles files, AppLauncher launcher, AppConsole console,
                       SecretMask secrets, BooleanSupplier cancelled, Duration deployTimeout) {
        this.files = files;
        this.launcher = launcher;
        this.console = console;
        this.secrets = secrets;
        this.cancelled = cancelled == null ? () -> false : cancelled;
        this.deployTimeout = deployTimeout;
    }

    /**
     * Lets a caller route a tool call here before calling execute.
     */
    public static boolean handles(String name) {
        return RUN.equals(name) || STOP.equals(name);
    }

    /** The activity line shown while the tool runs. */
    public static String describe(ToolExecutionRequest call) {
        // The mode is compared exactly, so any value other than debug, including a missing one,
        // shows the run line.
        if (STOP.equals(call.name())) {
            return "Stopping the app";
        }
        String mode = arguments(call).path("mode").asText("run");
        return mode.equals("debug")
                ? "Starting the app in debug mode (Debug As > Mule Application)"
                : "Starting the app (Run As > Mule Application)";
    }

    /**
     * Never throws: an unknown name, an interrupt or any exception becomes an "ERROR:" answer.
     */
    public String execute(ToolExecutionRequest call) {
        try {
            return switch (call.name()) {
                case RUN -> run(arguments(call));
                case STOP -> stop();
                default -> "ERROR: unknown tool " + call.name();
            };
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that Thread.sleep cleared, so code further up still sees
            // the interrupt.
            Thread.currentThread().interrupt();
            return "ERROR: interrupted.";
        } catch (Exception e) {
            // Falls back to the exception's class name when it carries no message.
            return "ERROR: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private String run(JsonNode arguments) throws Exception {
        // A missing mode means run; stripping and lower-casing let " Debug" pass the check.
        String mode = arguments.path("mode").asText("run").strip().toLowerCase(Locale.ROOT);
        if (!MODES.contains(mode)) {
            return "ERROR: mode must be run or debug.";
        }
        boolean restart = arguments.path("restart").asBoolean(false);

        String project = files.name();
        // May describe another project's launch; the name and mode comparison below decides
        // whether it counts as this one.
        AppLauncher.Running now = launcher.running(project);
        if (now != null && now.name().equals(project) && now.mode().equals(mode) && !restart) {
            // Already running in the same mode and no restart asked for: leave it alone.
            return "ALREADY RUNNING: " + now.name() + " runs in " + mode
                    + " mode, so nothing was restarted. Pass restart true only if the user asked to "
                    + "restart or redeploy it.";
        }

        // Another project's app, or this one in the other mode, is stopped first.
        String stopped = "";
        // Any launch at all is stopped here: another project's, this one in the other mode, or
        // this one with restart true.
        if (now != null) {
            launcher.stop();
            // If the old launch is still up after the stop timeout, nothing is started, so two
            // launches never overlap.
            if (!stopped()) {
                return "ERROR: " + now.name() + " did not stop within " + STOP_TIMEOUT.toSeconds()
                        + " s, so it was not started again. Ask the user to stop it in Studio "
                        + "(Terminate in the Console view).";
            }
            stopped = "Stopped " + now.name() + " (" + now.mode() + " mode) first.\n";
        }

        // Snapshot taken before start so that deployed later counts only output printed after this
        // launch began.
        AppConsole.Text before = read(project);
        // nanoTime gives elapsed time that wall-clock changes cannot skew.
        long started = System.nanoTime();
        launcher.start(project, mode);

        return stopped + deployed(project, mode, before, started);
    }

    /**
     * Polls until an outcome, the end of the launch, a timeout or cancellation; the first
     * condition met in loop order decides the answer.
     */
    private String deployed(String project, String mode, AppConsole.Text before, long started)
            throws Exception {
        // Set once the launch is seen running; a later poll that finds nothing running then means
        // the launch ended before deploying.
        boolean launched = false;
        // Zero means no launcher outcome is waiting on the console; otherwise it holds when the
        // wait began.
        long reportedAt = 0;
        while (!cancelled.getAsBoolean()) {
            // Truncated to whole seconds, so 2.9 s of waiting reads as 2.
            long elapsedSeconds = (System.nanoTime() - started) / 1_000_000_000;

            AppConsole.Text now = read(project);
            // A console that shrank was closed or cleared, and what it holds now is new.
            if (before != null && now != null && now.name().equals(before.name())
                    && now.text().length() < before.text().length()) {
                // The old snapshot no longer describes this console, so the comparison stops using
                // it.
                before = null;
            }
            // Without a readable console this stays empty, and only the launcher can decide the
            // outcome.
            String added = now == null ? "" : AppConsole.clean(AppConsole.added(before, now));

            // The launcher's report wins over what the console shows.
            Deploy logged = deploy(added, project);
            // A launcher report overrides the console: STARTED with a logged FAILED still gives
            // DEPLOYED, while no report falls back to the logged value.
            AppLauncher.Deployment reported = launcher.deployment(project);
            Deploy deploy = reported == AppLauncher.Deployment.STARTED ? Deploy.DEPLOYED
                    : reported == AppLauncher.Deployment.FAILED ? Deploy.FAILED : logged;
            // The grace wait applies only when the launcher has decided, the console has not yet
            // shown it and a console exists.
            if (reported != null && logged == null && console != null) {
                // The launcher reported an outcome the console has not shown yet: give the
                // console a moment to catch up so its output goes with the answer.
                reportedAt = reportedAt == 0 ? System.nanoTime() : reportedAt;
                // With polls every 250 ms, about six polls sleep here; once 1500 ms have passed
                // since the report, the loop answers with the launcher's outcome and whatever the
                // console has. The continue also skips the timeout checks during this wait.
                if ((System.nanoTime() - reportedAt) / 1_000_000 < CONSOLE_CATCH_UP_MS) {
                    Thread.sleep(POLL_MS);
                    continue;
                }
            }
            if (deploy == Deploy.DEPLOYED) {
                // Tells the model to stop at starting the app, and attaches the start-up output
                // cut to 4000 characters.
                return masked("DEPLOYED: " + project + " is running in " + mode + " mode (" + elapsedSeconds + " s)."
                        + (mode.equals("debug")
                        ? " Requests the user sends now stop at the breakpoints set in Studio."
                        : "")
                        + " The app was started as asked: do not call an endpoint unless the user "
                        + "asked for that too; tell the user it is running and end your turn.\n\n"
                        + "CONSOLE, start-up:\n"
                        + AppConsole.digest(added, MAX_CONSOLE));
            }
            if (deploy == Deploy.FAILED) {
                // Failure output gets the larger 6000-character limit, together with the
                // instruction for reading it.
                return masked("FAILED: " + project + " did not deploy (" + elapsedSeconds
                        + " s). " + FROM_CONSOLE + "\n"
                        + AppConsole.digest(added, MAX_FAILURE_CONSOLE));
            }

            // Reached only while neither the launcher nor the console has decided.
            boolean running = launcher.running(project) != null;
            // With no console, nothing can ever decide the deploy except the launcher, so the
            // answer returns as soon as the launch exists.
            if (running && console == null) {
                return "STARTED: " + project + " is starting in " + mode + " mode. The console cannot "
                        + "be read, so ask the user to watch for DEPLOYED in it.";
            }
            if (running) {
                launched = true;
            } else {
                if (launched) {
                    // Running was seen before and is now gone, so the launch ended without a
                    // deploy.
                    return masked("STOPPED: the launch ended before the app deployed (" + elapsedSeconds
                            + " s). " + FROM_CONSOLE + "\n"
                            + AppConsole.digest(added, MAX_FAILURE_CONSOLE));
                }
                // Nothing running and nothing printed within the start timeout.
                if (added.isEmpty() && elapsedSeconds >= START_TIMEOUT.toSeconds()) {
                    // Reached only when nothing has run yet, nothing has been printed and 20 s
                    // have passed.
                    return "ERROR: Studio did not start a launch within "
                            + START_TIMEOUT.toSeconds() + " s. A dialog in Studio may be waiting for the "
                            + "user, or the project cannot run as a Mule application.";
                }
            }
            // Measured from the start call, so the start-timeout window counts toward this limit.
            if (elapsedSeconds >= deployTimeout.toSeconds()) {
                return masked("STILL STARTING after " + elapsedSeconds + " s. Use read_console later to "
                        + "see whether it deployed. Console so far:\n"
                        + AppConsole.digest(added, MAX_FAILURE_CONSOLE));
            }
            Thread.sleep(POLL_MS);
        }
        // Cancelling only ends the wait: stop is not called, so the launch keeps going.
        return "ERROR: the user cancelled while the app was starting. The launch goes on in Studio.";
    }

    /** What the console says about the deploy, or {@code null} while it is undecided. */
    private static Deploy deploy(String console, String project) {
        // Checked first, so a failure message beats a "Started app" line in the same output.
        if (DEPLOY_FAILED.matcher(console).find()) {
            return Deploy.FAILED;
        }
        // The start message only sets a first guess; status rows below may replace it.
        Deploy found = console.contains("Started app '" + project + "'")
                ? Deploy.DEPLOYED : null;
        // Only the rows of the APPLICATION section of the status table count; the DOMAIN
        // section ends it.
        boolean applications = false;
        for (String line : console.split("\\R")) {
            String row = line.strip();
            // Rows count only after this marker and until a DOMAIN marker, so a domain row reading
            // FAILED never fails the app.
            if (row.contains("+ APPLICATION +")) {
                applications = true;
                continue;
            }
            if (row.contains("+ DOMAIN +")) {
                applications = false;
                continue;
            }
            Matcher status = STATUS_ROW.matcher(row);
            if (!applications || !status.matches()) {
                continue;
            }
            Deploy deploy = Deploy.valueOf(status.group(2));
            // A failed application row fails the deploy whatever app it names.
            if (deploy == Deploy.FAILED) {
                return Deploy.FAILED;
            }
            // A row naming this project wins over one naming another app.
            if (status.group(1).equals(project) || found == null) {
                // Example: a Started line for this project gives DEPLOYED, and another app's
                // DEPLOYED row leaves it alone; with no Started line, the first application row
                // sets the value and a row naming this project always replaces it.
                found = deploy;
            }
        }
        // Null means undecided, and the caller keeps polling.
        return found;
    }

    private String stop() throws Exception {
        // The lookup uses this project's name, but the launcher reports whatever is running, and
        // stop ends that launch.
        AppLauncher.Running now = launcher.running(files.name());
        if (now == null) {
            return "NOT RUNNING: no Mule app is running in Studio, so nothing was stopped.";
        }
        // Success is judged by polling in stopped, not by this call's return value.
        launcher.stop();
        return stopped()
                ? "STOPPED: " + now.name() + " (" + now.mode() + " mode)."
                : "ERROR: " + now.name() + " did not stop within " + STOP_TIMEOUT.toSeconds()
                + " s. Ask the user to stop it in Studio (Terminate in the Console view).";
    }

    /** True once nothing is running, waiting up to {@link #STOP_TIMEOUT}. */
    private boolean stopped() throws InterruptedException {
        // Deadline in nanoTime, so comparing against it is unaffected by clock changes.
        long end = System.nanoTime() + STOP_TIMEOUT.toNanos();
        while (System.nanoTime() < end) {
            // Nothing running at all counts as stopped, whichever launch was running before.
            if (launcher.running(files.name()) == null) {
                return true;
            }
            Thread.sleep(POLL_MS);
        }
        // One last look after the deadline.
        return launcher.running(files.name()) == null;
    }

    /** Reads the console, or {@code null} when it cannot be read. */
    private AppConsole.Text read(String project) {
        if (console == null) {
            return null;
        }
        try {
            // A failing console read is treated like no console rather than failing the tool call.
            return console.read(project);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private String masked(String text) {
        // Every answer that carries console text passes through here before it is returned.
        return secrets.mask(null, text).text();
    }

    private static JsonNode arguments(ToolExecutionRequest call) {
        try {
            // Null or blank arguments parse as an empty object, so the lookups fall back to their
            // defaults: mode run and restart false.
            return JSON.readTree(call.arguments() == null || call.arguments().isBlank()
                    ? "{}" : call.arguments());
        } catch (Exception e) {
            // Malformed JSON is treated like empty arguments, so a broken call still starts in run
            // mode.
            return JSON.createObjectNode();
        }
    }

    /**
     * One mapper is shared by all calls, and it is used only to read argument trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
}
