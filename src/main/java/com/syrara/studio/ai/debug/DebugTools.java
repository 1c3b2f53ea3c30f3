/*
 * Exposes two model tools that act on a paused app through DebugSession. execute reads the current
 * stop, prefixes a note when the stop has moved since construction, and dispatches by tool name to
 * evaluate or expand. Evaluations are checked by refusal before sending, bare expressions are
 * wrapped for JSON output, and every reply is capped and masked. Failures, timeouts included, come
 * back as ERROR text rather than exceptions, so the chat always gets a reply.
 */
package com.syrara.studio.ai.debug;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.llm.SecretMask;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * The two things the model does at a breakpoint, as tools: evaluate an expression against
 * the live event, and load what the debugger deferred. Scripts that reach outside the
 * event, such as {@code readUrl}, are refused before anything is sent.
 *
 * <p>Every answer the model is given goes through the secret mask, and through the
 * personal data mask when there is one.
 */
public final class DebugTools {

    /**
     * These tool names are shared by SPECIFICATIONS, handles and describe, and EXPAND matches the
     * expand_field hint that DebugSnapshot writes.
     */
    public static final String EVALUATE = "evaluate_at_breakpoint";
    public static final String EXPAND = "expand_field";

    /** How long the user waits on one answer from the debugger before it is abandoned. */
    public static final Duration TIMEOUT = Duration.ofSeconds(15);

    /** The longest answer that goes in whole. Past it, the answer is cut and says so. */
    private static final int MAX_RESULT = 8_000;
    /**
     * Scripts longer than this are refused before any pattern check.
     */
    private static final int MAX_SCRIPT = 20_000;

    private static final ObjectMapper JSON = new ObjectMapper();

    public static final List<ToolSpecification> SPECIFICATIONS = List.of(
            ToolSpecification.builder()
                    .name(EVALUATE)
                    .description("Run a DataWeave expression or script against the live Mule event the debugger is stopped at, "
                            + "in the app's own runtime, and get the result. Use it to check values "
                            + "(typeOf(payload), payload.items[0], attributes.queryParams) and to test a DataWeave fix "
                            + "on this event before you propose it. A bare expression is written as JSON; give a full "
                            + "script with an output directive for another format. Read-only: scripts that read URLs, "
                            + "look up flows or call Java are refused.")
                    .parameters(JsonObjectSchema.builder()
                            .addStringProperty("script", "DataWeave expression or script, e.g. typeOf(payload)")
                            .required("script")
                            .build())
                    .build(),
            ToolSpecification.builder()
                    .name(EXPAND)
                    .description("Load the fields Studio has not sent yet for a field of the stopped event marked "
                            + "\"not loaded\", by its DataWeave accessor, e.g. attributes.headers.")
                    .parameters(JsonObjectSchema.builder()
                            .addStringProperty("accessor", "DataWeave accessor shown in [brackets], e.g. attributes.headers")
                            .required("accessor")
                            .build())
                    .build());

    // DataWeave that reaches outside the event.
    private static final Pattern READ_URL = Pattern.compile("\\breadUrl\\s*\\(");
    /**
     * Each pattern is searched over the whole script, including comments and strings, so a mention
     * alone leads to a refusal.
     */
    private static final Pattern LOOKUP = Pattern.compile("\\blookup\\s*\\(");
    private static final Pattern JAVA = Pattern.compile("\\bjava!");
    private static final Pattern RUNTIME = Pattern.compile("\\bdw::Runtime\\b");
    /**
     * Any whole-word payload counts, so both payload.x and typeOf(payload) are treated as reading
     * the payload.
     */
    private static final Pattern PAYLOAD = Pattern.compile("\\bpayload\\b");
    // A full script has a header: a %dw version or a --- separator line; a bare expression does not.
    private static final Pattern HEADER = Pattern.compile("(?m)^\\s*---\\s*$|%dw\\s+\\d");

    private final DebugSession session;
    /**
     * The stop as it was when the tools were built: the baseline that moved() compares against.
     */
    private final DebugStop asked;
    private final SecretMask secrets;
    private final PersonalData personal;
    private final Duration timeout;

    public DebugTools(DebugSession session, SecretMask secrets, PersonalData personal) {
        this(session, secrets, personal, TIMEOUT);
    }

    public DebugTools(DebugSession session, SecretMask secrets, PersonalData personal, Duration timeout) {
        this.session = session;
        // current() is read once here; execute reads it again for every call.
        this.asked = session.current();
        this.secrets = secrets;
        this.personal = personal;
        this.timeout = timeout;
    }

    public static boolean handles(String tool) {
        return EVALUATE.equals(tool) || EXPAND.equals(tool);
    }

    /** What the chat shows for a running call: the first line of its argument. */
    public static String describe(ToolExecutionRequest request) {
        // Any request not named evaluate_at_breakpoint is described by its accessor argument.
        String argument = argument(request, EVALUATE.equals(request.name()) ? "script" : "accessor");
        String first = argument == null ? "" : argument.strip().lines().findFirst().orElse("");
        // Example: a 75-character first line shows its first 60 characters plus an ellipsis.
        String shown = first.length() > 60 ? first.substring(0, 60) + "…" : first;
        return EVALUATE.equals(request.name()) ? "Evaluating at the breakpoint: " + shown : "Loading " + shown;
    }

    public String execute(ToolExecutionRequest request) {
        // Re-read on each call, so a released debugger gives an error instead of an answer from a
        // stale stop.
        DebugStop stop = session.current();
        if (stop == null) {
            return "ERROR: the debugger is not stopped at a processor now, so there is no event to use."
                    + " Ask the user to stop at the breakpoint again and attach the event.";
        }
        try {
            // The moved note, when there is one, comes before the tool's own answer, even for an
            // unknown tool name.
            return moved(stop) + (EVALUATE.equals(request.name())
                    ? evaluate(stop, argument(request, "script"))
                    : EXPAND.equals(request.name())
                            ? expand(argument(request, "accessor"))
                            : "ERROR: unknown tool " + request.name());
        } catch (TimeoutException e) {
            // A timeout gets its own message with the configured seconds, 15 s by default.
            return "ERROR: no answer from the debugger after " + timeout.toSeconds()
                    + " s. The app may have moved on; ask the user whether it is still stopped.";
        } catch (Exception e) {
            // Other exceptions return their message, or the class's simple name when the message
            // is null.
            return "ERROR: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /**
     * The stop can move while the chat stays open. When it has moved since the tools
     * were made, the answer says where the debugger is now.
     */
    private String moved(DebugStop stop) {
        if (asked == null) return "";
        // The same correlation ID and the same processor path mean the same stop. If either
        // differs, the note is added.
        if (Objects.equals(asked.correlationId(), stop.correlationId())
                && Objects.equals(asked.processorPath(), stop.processorPath())) return "";
        return "NOTE: the debugger has moved since this message was sent. It is now stopped at "
                + DebugSnapshot.processorLabel(stop) + " in " + stop.flowName()
                + ", and this answer is from there.\n";
    }

    private String evaluate(DebugStop stop, String script) throws Exception {
        if (script == null || script.isBlank()) return "ERROR: script is empty.";
        String refused = refusal(stop, script);
        if (refused != null) return "REFUSED: " + refused;
        // Example: "typeOf(payload)" has no header, so it is sent as "output application/json ---
        // typeOf(payload)". A script with a %dw version, or with a line holding only ---, is sent
        // unchanged.
        String sent = HEADER.matcher(script).find() ? script : "output application/json --- " + script.strip();
        DebugSession.Evaluation result = session.evaluate(sent, timeout);
        if (!result.ok()) {
            // Errors and results both pass through cap and then mask.
            return mask("DATAWEAVE ERROR (" + result.millis() + " ms):\n" + cap(result.error()));
        }
        String type = result.mimeType() == null || result.mimeType().isBlank()
                ? "no media type" : result.mimeType();
        return mask("RESULT (" + type + ", " + result.millis() + " ms):\n" + cap(result.value()));
    }

    /** The reason a script is not sent, or null when it may be. */
    static String refusal(DebugStop stop, String script) {
        // The checks run in order, and the first one that matches gives the reason.
        if (script.length() > MAX_SCRIPT) return "the script is longer than " + MAX_SCRIPT + " characters.";
        if (READ_URL.matcher(script).find()) {
            return "readUrl reads from outside the event. Evaluations are read-only.";
        }
        if (LOOKUP.matcher(script).find()) {
            return "lookup runs another flow. Evaluations are read-only.";
        }
        if (JAVA.matcher(script).find()) {
            return "calling Java is not allowed in evaluations.";
        }
        if (RUNTIME.matcher(script).find()) {
            return "dw::Runtime functions are not allowed in evaluations.";
        }
        // Reading a stream that can be read only once consumes it, and the event goes on
        // into the flow with an empty body. A repeatable stream is left alone.
        DebugField payload = stop.field("payload");
        // All three must hold: a payload field exists, the script mentions payload, and the type
        // contains InputStream but not CursorStreamProvider.
        if (payload != null && PAYLOAD.matcher(script).find()
                && payload.type() != null && payload.type().contains("InputStream")
                && !payload.type().contains("CursorStreamProvider")) {
            return "the payload is a stream that can be read only once, so reading it here would take it"
                    + " from the app. Use what the event already shows, or ask the user to make the"
                    + " stream repeatable.";
        }
        return null;
    }

    private String expand(String accessor) throws Exception {
        if (accessor == null || accessor.isBlank()) return "ERROR: accessor is empty.";
        // The accessor is stripped before it is sent, while the error message quotes it as given.
        DebugField field = session.expand(accessor.strip(), timeout);
        if (field == null) {
            return "ERROR: no field " + accessor + " in the event the debugger showed. Use an accessor"
                    + " shown in [brackets], or evaluate_at_breakpoint.";
        }
        // An expanded field reuses the snapshot's field layout and its caps.
        return mask(DebugSnapshot.field(field));
    }

    private String mask(String text) {
        // Secrets are masked first, then personal data when a mask was given.
        String out = secrets.mask(null, text).text();
        return personal == null ? out : personal.mask(out);
    }

    private static String cap(String text) {
        if (text == null) return "(no value)";
        if (text.length() <= MAX_RESULT) return text;
        // Same format as DebugSnapshot.cap, with the 8,000-character MAX_RESULT limit; null
        // becomes "(no value)".
        return text.substring(0, MAX_RESULT) + " … (cut, " + (text.length() - MAX_RESULT) + " more characters)";
    }

    private static String argument(ToolExecutionRequest request, String name) {
        try {
            // Missing or blank arguments parse as an empty object, so the lookup yields null.
            JsonNode args = JSON.readTree(request.arguments() == null || request.arguments().isBlank()
                    ? "{}" : request.arguments());
            JsonNode value = args.get(name);
            // Non-string values come back through asText, so a number argument arrives as its
            // text.
            return value == null || value.isNull() ? null : value.asText();
        } catch (Exception e) {
            // Malformed JSON yields null, which evaluate and expand report as an empty argument.
            return null;
        }
    }
}
