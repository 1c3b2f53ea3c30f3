/*
 * Loads hook rules from a JSON file and runs them as shell commands at fixed points of an agent
 * turn. load or parse turns the file into per-event lists of Command, keeping read and pattern
 * errors in problem rather than throwing. A caller builds the stdin object with input, adding tool
 * arguments from toolInput, then calls run. run filters commands by matcher, starts each through
 * exec, and reads exit codes and structured JSON answers into one Outcome. Only events whose
 * controls flag is set can turn an answer into a block, and an instance is not changed after
 * construction.
 */
package com.syrara.studio.ai.hooks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Hook definitions: a shell command attached to a point in the turn, given the event as JSON on
 * stdin. A hook can watch, block, or add context - but only the {@linkplain Event#controls
 * controlling} points can block; the rest can observe, and their decisions are ignored.
 *
 * <p>Defined in {@code ~/.syrara/studio-ai/hooks.json}, in the same shape Claude Code
 * reads hooks in.</p>
 */
public final class Hooks {

    /** One hook event: where it fires in a turn, the name a rules file uses, and whether its
     *  result can control the turn. */
    public enum Event {
        /** Before a tool runs - exit 2 or a deny stops it. */
        PRE_TOOL_USE("PreToolUse", true),
        /** After a tool answered; its output can add context. */
        POST_TOOL_USE("PostToolUse", true),
        /** An agent turn is about to start; stdout is added for the model. */
        USER_PROMPT_SUBMIT("UserPromptSubmit", true),
        /** The turn ended. Observe only. */
        STOP("Stop", false),
        /** The assistant is waiting on the user. Observe only. */
        NOTIFICATION("Notification", false);

        /**
         * The key looked up under the file's hooks object, and also sent to the hook as
         * hook_event_name.
         */
        public final String wire;
        /**
         * Checked by run both for exit code 2 and for structured decisions; when false, a block is
         * ignored and the next hook runs.
         */
        final boolean controls;

        Event(String wire, boolean controls) {
            this.wire = wire;
            this.controls = controls;
        }
    }

    /** One configured command: where it fires, what it runs, how long it may take. */
    record Command(Pattern matcher, String matcherText, String command, int timeoutSeconds) {
    }

    /** What one event decided: blocked, what context it added, and anything it should have but couldn't run. */
    public record Outcome(boolean blocked, String reason, List<String> context, List<String> problems) {
        /**
         * Shared empty answer returned when no command is configured for the event.
         */
        static final Outcome NONE = new Outcome(false, null, List.of(), List.of());

        /** The context to hand back to the model, one paragraph per hook that produced any. */
        public String contextText() {
            // Paragraphs are separated by a blank line; an empty list gives an empty string.
            return String.join("\n\n", context);
        }
    }

    /** A hook's run: exit 0 passes, exit 2 blocks (with the reason on stderr), anything else is a
     *  hook that did not answer and does not by itself stop the tool. {@code problem} is set when
     *  the hook could not be run to the end at all. */
    record Result(int exit, String stdout, String stderr, String problem) {
    }

    /** Thrown when a PreToolUse hook refuses a call. */
    public static final class Blocked extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Blocked(String message) {
            super(message);
        }
    }

    /** The hook set with nothing in it; used when there is no file. */
    public static final Hooks NONE = new Hooks(new EnumMap<>(Event.class), null);

    /** Used for a missing {@code timeout}; every timeout is clamped to at most
     *  {@link #MAX_TIMEOUT_SECONDS}, so no hook runs without a limit. */
    static final int DEFAULT_TIMEOUT_SECONDS = 30;
    /**
     * Also the upper bound in parse's clamp, whose lower bound is 1 second: a configured 0 becomes
     * 1 and 5000 becomes 600.
     */
    static final int MAX_TIMEOUT_SECONDS = 600;

    /** Only the first 64 KiB of a hook's output on each stream is kept. */
    private static final int MAX_OUTPUT = 64 * 1024;

    /**
     * Only events with at least one usable command get a key, because parse creates a list just
     * when it adds a command; has and isEmpty rely on this.
     */
    private final Map<Event, List<Command>> commands;
    /** Why the file could not be read, or null. */
    private final String problem;

    private static final ObjectMapper JSON = new ObjectMapper();

    /** A matcher of only names, {@code write_file|edit_file}, is a list rather than a pattern, and
     *  is compiled as a group of alternatives. */
    private static final Pattern EXACT_NAMES = Pattern.compile("[A-Za-z0-9_|]+");

    private Hooks(Map<Event, List<Command>> commands, String problem) {
        this.commands = commands;
        this.problem = problem;
    }

    /** The user-level hooks file. */
    public static Path userFile() {
        // Resolved from the user.home property on each call rather than cached.
        return Path.of(System.getProperty("user.home"), ".syrara", "studio-ai", "hooks.json");
    }

    /** Load the file, or {@link #NONE} when there isn't one. A file that exists but doesn't parse is
     *  an empty set WITH its problem, never a silent empty set: a hooks file that stopped applying
     *  with no word about why is a defence that appears not to be working. */
    public static Hooks load(Path file) {
        // A null path and an absent file both give the shared NONE, which has no problem to
        // report.
        if (file == null || !Files.isRegularFile(file)) {
            return NONE;
        }
        try {
            // Any failure while reading, not just a parse problem, becomes an empty set carrying
            // the message.
            return parse(Files.readString(file));
        } catch (Exception e) {
            return new Hooks(new EnumMap<>(Event.class), "Could not read " + file + ": " + e.getMessage());
        }
    }

    /** Parse the file's content, in Claude Code's shape:
     *  {@code {"hooks": {"PreToolUse": [{"matcher": "x", "hooks": [{"type": "command", "command": "..."}]}]}}}. */
    public static Hooks parse(String text) {
        Map<Event, List<Command>> parsed = new EnumMap<>(Event.class);
        JsonNode root;
        try {
            root = JSON.readTree(text);
        } catch (IOException e) {
            return new Hooks(parsed, "hooks.json is not valid JSON: " + firstLine(e.getMessage()));
        }
        // A null root, which empty text can give, is reported the same way as a root with no hooks
        // object.
        JsonNode hooks = root == null ? null : root.path("hooks");
        if (hooks == null || !hooks.isObject()) {
            // Reported rather than treated as an empty set, so the user learns why no hook runs.
            return new Hooks(parsed, "hooks.json has no \"hooks\" object.");
        }
        List<String> problems = new ArrayList<>();
        for (Event event : Event.values()) {
            // Only the five known wire names are looked up, so other keys under hooks are ignored;
            // a missing key yields no rules.
            for (JsonNode rule : hooks.path(event.wire)) {
                // A missing or non-text matcher reads as empty, which matcher turns into
                // match-everything.
                String matcherText = rule.path("matcher").asText("").trim();
                Pattern matcher;
                try {
                    matcher = matcher(matcherText);
                } catch (PatternSyntaxException e) {
                    // A bad pattern is worth naming: a hook that quietly stops firing is the worst failure
                    // a rules file can have, and it looks like everything is working.
                    problems.add(event.wire + " matcher " + matcherText + " is not a valid pattern");
                    // Only this rule is dropped; other rules and events still load, and the
                    // message is later joined with the rest by semicolons.
                    continue;
                }
                for (JsonNode hook : rule.path("hooks")) {
                    // Only command hooks are run; other types are skipped.
                    String type = hook.path("type").asText("command");
                    String command = hook.path("command").asText("").trim();
                    // A hook with no type counts as a command; one with an empty command is
                    // dropped without a problem note.
                    if ("command".equals(type) && !command.isEmpty()) {
                        // A missing timeout gives the 30-second default before the clamp below.
                        int timeout = hook.path("timeout").asInt(DEFAULT_TIMEOUT_SECONDS);
                        parsed.computeIfAbsent(event, e -> new ArrayList<>())
                                .add(new Command(matcher, matcherText, command,
                                        Math.max(1, Math.min(MAX_TIMEOUT_SECONDS, timeout))));
                    }
                }
            }
        }
        // Problems and commands can both be present, so a file with one bad matcher still runs its
        // other hooks.
        return new Hooks(parsed, problems.isEmpty() ? null : String.join("; ", problems));
    }

    /**
     * For example, write_file|edit_file becomes (?:write_file|edit_file), while Bash.* contains a
     * dot and is compiled as written; run applies both with matches(), so the whole target name
     * must match.
     */
    private static Pattern matcher(String text) {
        // Both an empty matcher and a lone star give null, which run treats as matching any
        // target, even a null one.
        if (text.isEmpty() || text.equals("*")) {
            return null;   // no matcher means every target
        }
        // A matcher that is only names is wrapped as a group of alternatives. Anything that reads
        // as a pattern is used as one.
        return EXACT_NAMES.matcher(text).matches() ? Pattern.compile("(?:" + text + ")") : Pattern.compile(text);
    }

    /** Why the file could not be read, or null. */
    public String problem() {
        return problem;
    }

    public boolean isEmpty() {
        // True also for NONE and for a file that failed to load, so problem must be checked
        // separately.
        return commands.isEmpty();
    }

    /** Does anything listen for this event? Lets callers skip building the event's input when not. */
    public boolean has(Event event) {
        return commands.containsKey(event);
    }

    /** How many commands are configured. */
    public int count() {
        // Counts commands, not rules: a rule with three command hooks adds three.
        return commands.values().stream().mapToInt(List::size).sum();
    }

    /** The input a hook receives on stdin: the event's name and the common fields every hook
     *  gets. The tool's own arguments are added by the caller. */
    public static ObjectNode input(Event event, String sessionId, Path cwd) {
        // timestamp is taken when the input is built, not when each hook runs.
        ObjectNode input = JSON.createObjectNode();
        input.put("hook_event_name", event.wire);
        input.put("timestamp", Instant.now().toString());
        // A null session or cwd leaves the field out rather than writing null.
        if (sessionId != null) {
            input.put("session_id", sessionId);
        }
        if (cwd != null) {
            input.put("cwd", cwd.toString());
        }
        return input;
    }

    /** A tool call's arguments as JSON, which is how a hook reads them. Falls back to the raw text
     *  the model produced when it is not JSON. */
    public static JsonNode toolInput(String arguments) {
        try {
            // Null or blank arguments parse as an empty object; a null result from readTree also
            // becomes an empty object.
            JsonNode node = JSON.readTree(arguments == null || arguments.isBlank() ? "{}" : arguments);
            return node == null ? JSON.createObjectNode() : node;
        } catch (IOException e) {
            // Text that is not JSON is passed through as a JSON string, so the hook always
            // receives valid JSON.
            return JSON.getNodeFactory().textNode(arguments);
        }
    }

    /** Run the {@code event} hooks for {@code target} (the tool name, or the event's name for ones
     *  with none) with {@code input} on stdin, in order. Stops at the first that blocks. A hook
     *  that doesn't answer, prints unreadable JSON, or times out is downgraded to a
     *  {@link Outcome#problems problem} rather than a verdict, exactly as a hook that did not
     *  start is. Cancel stops the wait and the run. */
    public Outcome run(Event event, String target, ObjectNode input, Path cwd, BooleanSupplier cancelled) {
        // No key means no command for this event, so nothing is serialised or started.
        List<Command> configured = commands.get(event);
        if (configured == null) {
            return Outcome.NONE;
        }
        List<String> context = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        String stdin;
        try {
            // Serialised once and written unchanged to every hook of this event.
            stdin = JSON.writeValueAsString(input);
        } catch (IOException e) {
            return new Outcome(false, null, List.of(), List.of("could not write the hook input: " + e.getMessage()));
        }
        for (Command command : configured) {
            // A hook with a matcher never runs for a null target; one without a matcher always
            // does.
            if (command.matcher() != null && (target == null || !command.matcher().matcher(target).matches())) {
                continue;
            }
            // Checked before each hook, so Cancel between hooks skips the rest and returns what
            // earlier hooks produced.
            if (cancelled != null && cancelled.getAsBoolean()) {
                break;
            }
            Result result = exec(command, stdin, cwd, cancelled);
            String program = shortName(command.command());
            // A hook that could not start, timed out, was cancelled or was interrupted is only
            // recorded, and later hooks still run.
            if (result.problem() != null) {
                problems.add(program + " " + result.problem());
                continue;
            }
            if (result.exit() == 2) {
                // Exit 2 blocks, but only where something can be blocked: a Stop or Notification
                // cannot refuse anything, so what its stderr asks for is ignored.
                if (event.controls) {
                    String given = result.stderr().isBlank() ? "no reason given" : result.stderr().strip();
                    // Context gathered from earlier hooks travels with the block.
                    return new Outcome(true, given, context, problems);
                }
                continue;
            }
            if (result.exit() != 0) {
                String why = firstLine(result.stderr().strip());
                // For example, exit 1 with stderr "missing jq" followed by more lines is recorded
                // as "check.sh exited with 1: missing jq"; firstLine also caps the text at 200
                // characters.
                problems.add(program + " exited with " + result.exit() + (why.isEmpty() ? "" : ": " + why));
                continue;
            }
            String out = result.stdout().strip();
            if (out.isEmpty()) {
                continue;
            }
            // Exit 0 with a JSON object is the structured form; anything else is the plain form, whose
            // stdout is context for UserPromptSubmit and ignored for the rest.
            JsonNode json = null;
            // Only output beginning with a brace is tried as JSON; an array or other text stays in
            // the plain form.
            if (out.startsWith("{")) {
                try {
                    json = JSON.readTree(out);
                } catch (IOException e) {
                    problems.add(program + " printed JSON that could not be read");
                    continue;
                }
            }
            if (json == null) {
                if (event == Event.USER_PROMPT_SUBMIT) {
                    context.add(out);   // a plain hook's stdout becomes context on this event
                }
                continue;
            }
            JsonNode specific = json.path("hookSpecificOutput");
            // Context from a structured answer is taken on every event, unlike plain stdout;
            // addText skips blank and non-text values.
            addText(context, specific.path("additionalContext"));
            // The top-level contextModification field is read as context too.
            addText(context, json.path("contextModification"));
            String decision = blockReason(event, json, specific);
            // On Stop and Notification a decision is still computed but ignored, and the loop
            // moves on to the next hook.
            if (decision != null && event.controls) {
                return new Outcome(true, decision, context, problems);
            }
        }
        return new Outcome(false, null, context, problems);
    }

    /** What a structured answer says to stop the tool with, or null when it says carry on. Both
     *  {@code hookSpecificOutput.permissionDecision} and the top-level forms are read. */
    private static String blockReason(Event event, JsonNode json, JsonNode specific) {
        // permissionDecision counts only on PreToolUse; on other events only the top-level
        // decision and cancel forms can block. The checks run in this order, so a deny wins over a
        // top-level decision in the same answer.
        String decision = specific.path("permissionDecision").asText("");
        if (event == Event.PRE_TOOL_USE && ("deny".equals(decision) || "ask".equals(decision))) {
            String reason = specific.path("permissionDecisionReason").asText("").strip();
            // An `ask` answers as a block; its reason still reaches the model.
            return reason.isEmpty() ? ("ask".equals(decision) ? "the hook asked for approval" : "denied") : reason;
        }
        if ("block".equals(json.path("decision").asText(""))) {
            String reason = json.path("reason").asText("").strip();
            return reason.isEmpty() ? "blocked" : reason;
        }
        // "cancel" answers as a block too.
        if (json.path("cancel").asBoolean(false)) {
            String reason = json.path("errorMessage").asText("").strip();
            return reason.isEmpty() ? "cancelled" : reason;
        }
        return null;
    }

    /**
     * The stripped text is kept; numbers, objects and missing values are skipped.
     */
    private static void addText(List<String> context, JsonNode value) {
        if (value.isTextual() && !value.asText().isBlank()) {
            context.add(value.asText().strip());
        }
    }

    /** Run one hook: the event as JSON on stdin, the project folder as cwd, output bounded by time
     *  and size. Failures come back as {@link Result} values, because a hook that cannot run is a
     *  fact to report rather than an exception to throw. */
    private static Result exec(Command command, String stdin, Path cwd, BooleanSupplier cancelled) {
        // Picks the platform shell so the command string keeps shell syntax such as pipes and
        // redirects.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
        ProcessBuilder pb = windows
                ? new ProcessBuilder("cmd.exe", "/c", command.command())
                : new ProcessBuilder("/bin/sh", "-c", command.command());
        // The project folder, so a hook's relative paths resolve against it. Falling back to home
        // rather than failing: a hook that cannot find its cwd is more useful running somewhere
        // real than not running at all.
        Path dir = (cwd != null && Files.isDirectory(cwd)) ? cwd : Path.of(System.getProperty("user.home"));
        pb.directory(dir.toFile());
        // The same folder, exposed to the hook by name.
        pb.environment().put("MSF_PROJECT_DIR", dir.toString());

        Process process;
        try {
            // A failure to start, such as a missing shell, becomes a problem Result with exit -1.
            process = pb.start();
        } catch (IOException e) {
            return new Result(-1, "", "", "could not start: " + e.getMessage());
        }
        // Both streams are drained from the start; otherwise a chatty hook fills the OS pipe and
        // blocks on write.
        CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> drain(process.getInputStream()));
        CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> drain(process.getErrorStream()));
        Thread writer = new Thread(() -> {
            try (OutputStream in = process.getOutputStream()) {
                // Closing the stream after the write sends end-of-input, so a hook that reads stdin to
                // its end can finish.
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // a hook that doesn't read stdin has already decided; keep its exit code
            }
        }, "hook-stdin");
        writer.setDaemon(true);
        writer.start();
        // Poll rather than wait, so Cancel stops a hook within about 100 ms rather than when the
        // hook finishes.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(command.timeoutSeconds());
        // The deadline counts from when stdin starts to be written and is checked only between 100 ms
        // waits, so a hook can run up to about 100 ms past its timeout.
        try {
            while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
                if (cancelled != null && cancelled.getAsBoolean()) {
                    // A dying `sh` leaves its child running, which keeps the pipes open; kill the
                    // whole tree.
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                    return new Result(-1, "", "", "was stopped by Cancel");
                }
                if (System.nanoTime() > deadline) {
                    // Forcibly, and the whole tree, so no child outlives the timeout.
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                    return new Result(-1, "", "", "timed out after " + command.timeoutSeconds() + " s");
                }
            }
            // After exit, each drain gets at most 5 more seconds; a drain still waiting then, for
            // example because a child still holds the pipe, throws a timeout that the catch below
            // reports as failed.
            return new Result(process.exitValue(),
                    out.get(5, TimeUnit.SECONDS),
                    err.get(5, TimeUnit.SECONDS), null);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread still sees it.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return new Result(-1, "", "", "was interrupted");
        } catch (Exception e) {
            return new Result(-1, "", "", "failed: " + e.getMessage());
        }
    }

    /** Read a stream to its end, keeping only the first {@link #MAX_OUTPUT} bytes; a read error
     *  keeps what arrived rather than turning a hook that talked into one that did not. */
    private static String drain(InputStream stream) {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (stream) {
            int n;
            // Reading continues after the cap and discards the excess, so the hook never blocks on
            // a full pipe; the loop ends when read returns -1 at end of stream.
            while ((n = stream.read(buffer)) > 0) {
                // For example, with 60 KiB kept and an 8 KiB read, room is 4 KiB, so only the
                // first 4096 bytes of that read are kept.
                int room = MAX_OUTPUT - kept.size();
                if (room > 0) {
                    kept.write(buffer, 0, Math.min(n, room));
                }
            }
        } catch (IOException e) {
            // keep whatever arrived before the pipe broke
        }
        return kept.toString(StandardCharsets.UTF_8);
    }

    /** A one-word name for a command, for problem notes: {@code /Users/me/rules/gate.sh --strict}
     *  is {@code gate.sh}. */
    static String shortName(String command) {
        // The first whitespace-separated word is taken as the program, so a quoted path with
        // spaces is cut at the space; C:\hooks\check.cmd x gives check.cmd.
        String first = command.strip().split("\\s+", 2)[0];
        int slash = Math.max(first.lastIndexOf('/'), first.lastIndexOf('\\'));
        String name = slash >= 0 ? first.substring(slash + 1) : first;
        // Names over 40 characters are cut to 40 plus an ellipsis.
        return name.length() > 40 ? name.substring(0, 40) + "\u2026" : name;
    }

    private static String firstLine(String text) {
        // Null, as from an exception without a message, gives an empty string.
        if (text == null) {
            return "";
        }
        int newline = text.indexOf('\n');
        String line = newline < 0 ? text : text.substring(0, newline);
        // At most 200 characters of the first line are kept, plus an ellipsis when cut.
        return line.length() > 200 ? line.substring(0, 200) + "\u2026" : line;
    }

    /** Starting content for a new hooks file: the real structure with every event empty, plus
     *  copy-paste examples under a key that isn't read as hooks. */
    public static String template() {
        // Every event key is present with an empty list, so a fresh file parses with no problem
        // and no commands; the examples object sits outside hooks and parse never reads it.
        return "{\n"
                + "  \"hooks\": {\n"
                + "    \"UserPromptSubmit\": [],\n"
                + "    \"PreToolUse\": [],\n"
                + "    \"PostToolUse\": [],\n"
                + "    \"Stop\": [],\n"
                + "    \"Notification\": []\n"
                + "  },\n"
                + "  \"examples\": {\n"
                + "    \"about\": \"Not run. Copy an entry into \\\"hooks\\\" above. Each command gets the event as JSON on stdin and runs in the project folder. Use full paths: Studio may not see your shell's PATH.\",\n"
                + "    \"Notification\": [\n"
                + "      { \"hooks\": [ { \"type\": \"command\", \"command\": \"osascript -e 'display notification \\\"Studio AI needs you\\\" with title \\\"Anypoint Studio\\\"'\" } ] }\n"
                + "    ],\n"
                + "    \"PreToolUse\": [\n"
                + "      { \"matcher\": \"call_endpoint\", \"hooks\": [ { \"type\": \"command\", \"command\": \"cat >> \\\"$HOME/studio-ai-calls.jsonl\\\"; echo >> \\\"$HOME/studio-ai-calls.jsonl\\\"\", \"timeout\": 10 } ] }\n"
                + "    ]\n"
                + "  }\n"
                + "}\n";
    }
}
