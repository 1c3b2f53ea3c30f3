/*
 * Chooses between a provider's fast and strong model for the Auto setting, and runs a turn across
 * a list of models, moving to the next one when a call fails. choose first asks onlyRuns whether
 * the prompt is a short, pure run request; if not, strongReason applies its rules and the first
 * one that fires names why the strong tier is needed. The tier that was not picked becomes the
 * fallback. The six-argument choose wraps that decision so a chat stays on the strong model. send
 * then tries the options in order, using retryable and shortReason to decide whether and how to
 * move on, and stops moving once any call has been answered.
 */
package com.syrara.studio.ai.llm;

import com.syrara.studio.ai.edit.ProjectFiles;
import com.syrara.studio.ai.edit.TodoItem;
import com.syrara.studio.ai.settings.Provider;

import dev.langchain4j.exception.HttpException;
import dev.langchain4j.exception.RetriableException;
import dev.langchain4j.model.chat.ChatModel;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Picks the model for {@code Auto}: the fast one for small questions and plain run requests,
 * the strong one when the work needs to understand code or change it. Also keeps a chat on the
 * strong model once it has used it, since changing model loses the prompt cache.
 */
public final class AutoRouter {

    /** The value the combo stores to mean "let Studio pick". Never a real model name. */
    public static final String AUTO = "Auto";

    /** Anything longer than this is treated as needing the stronger model. */
    private static final int LONG_PROMPT_CHARS = 1_500;
    /** Attached content above this many characters means real reasoning is needed. */
    private static final int LARGE_CONTEXT_CHARS = 24_000;

    /** Words that signal the task is more than reading or renaming a little. */
    private static final Pattern NEEDS_STRONG = Pattern.compile(
            "\\b(review|fix\\w*|bugs?|wrong|broken|fail\\w*|errors?|exceptions?|debug\\w*|refactor\\w*"
                    + "|improve\\w*|optimi[sz]\\w*|migrat\\w*|secur\\w*|vulnerab\\w*|write|generate|create"
                    + "|implement\\w*|design\\w*|convert\\w*|rewrite|test(s|ing)?|munit)\\b");

    // The remaining patterns back onlyRuns(ChatMode, ...).

    /** Longest prompt that can still mean "just run it" rather than "run it and do something else". */
    private static final int SHORT_RUN_CHARS = 60;

    /**
     * A single long token (a flow name, a trace id, a version, a path): replaced with {@code value}
     * so it does not count against {@link #SHORT_RUN_CHARS}.
     */
    private static final Pattern LONG_VALUE = Pattern.compile("[a-z0-9+/=._~-]{16,}");

    /**
     * A short run request with nothing else asked along: optional filler words, a run verb, an
     * optional target and an optional "again".
     */
    private static final Pattern RUN_ONLY = Pattern.compile("\\W*(?:(?:lets?|let's|please|now|can you)\\s+)*(?:re-?\\s?)?(?:run|test|call|start|stop|deploy|send)\\b[\\w\\s/:.-]*?(?:again)?\\W*");

    /** Words that turn a run request into a task. */
    private static final Pattern ASKS_MORE = Pattern.compile(
            "\\b(fix\\w*|change\\w*|edit\\w*|update\\w*|add\\w*|write|create|refactor\\w*|why|explain\\w*|and then|then)\\b");

    private AutoRouter() {}

    /** Whether the user selected {@code Auto}. */
    public static boolean isAuto(String model) {
        // The value is trimmed and compared ignoring case, so " auto " and "AUTO" both count. Null
        // never counts as Auto.
        return model != null && AUTO.equalsIgnoreCase(model.trim());
    }

    /** The fast and the strong model for a provider. */
    public record Models(String fast, String strong) {}

    /** The default fast and strong model for a provider. */
    public static Models defaults(Provider provider) {
        // This is a switch expression over the enum with no default, so adding a Provider constant
        // fails to compile until it gets a pair here.
        return switch (provider) {
            case OPENAI -> new Models("gpt-5-mini", "gpt-5");
            case ANTHROPIC -> new Models("claude-haiku-4-5", "claude-sonnet-4-6");
            case GEMINI -> new Models("gemini-3-flash-preview", "gemini-3.1-pro-preview");
            // Both tiers name the same model here, so choose never returns a fallback for this
            // provider.
            case AZURE_OPENAI -> new Models("gpt-5.4-mini", "gpt-5.4-mini");
            // Anthropic's models behind the Bedrock key, under their inference-profile ids.
            case BEDROCK -> new Models("global.anthropic.claude-haiku-5-5", "global.anthropic.claude-sonnet-5-5");
            case OPENROUTER, MULESOFT_AI_GATEWAY -> new Models("openai/gpt-5-mini", "anthropic/claude-sonnet-4.6");
            // Local model: the same one for both tiers.
            case OLLAMA -> new Models("qwen2.5-coder", "qwen2.5-coder");
            // Unknown provider: there is no decent guess, leave it blank for the user to fill in.
            case CUSTOM -> new Models("", "");
        };
    }

    /** What was decided, for progress messages and tests. */
    public record Choice(String model, String fallback, String reason) {}

    /**
     * Picks the model for one request. Agent, Plan and Diagnose always take the strong model. In Ask
     * mode a fix, a live debug event, DataWeave, an image, a large context, a long prompt or a word
     * that asks for more moves the request to the strong model; anything else takes the fast one.
     * A prompt that only runs or calls something takes the fast model in every mode but Plan.
     *
     * @throws IllegalStateException when Auto is selected but a model tier is blank: two models
     *                                must exist before one can be chosen between
     */
    public static Choice choose(ChatMode mode, String prompt, List<Attachment> attachments,
                                boolean fixRequested, Models models) {
        // Null tiers become empty and names are trimmed, so a blank or whitespace-only setting
        // fails the check below instead of reaching a provider.
        var fast = models.fast() == null ? "" : models.fast().trim();
        var strong = models.strong() == null ? "" : models.strong().trim();
        // A tier set to Auto itself is refused as well, since Auto cannot name a real model to
        // call.
        if (fast.isEmpty() || strong.isEmpty() || isAuto(fast) || isAuto(strong)) {
            throw new IllegalStateException(
                    "Auto needs a fast and a strong model. Set them in Preferences > SyraRa Studio AI, next to Model.");
        }
        // A null prompt is treated as empty. An empty prompt cannot match RUN_ONLY, because that
        // needs a run verb, so strongReason then decides by mode and attachments alone.
        var text = prompt == null ? "" : prompt;
        // Whichever tier was not chosen is the fallback, unless both tiers are the same model.
        if (onlyRuns(mode, text, attachments, fixRequested)) {
            // Example: "run the tests" in Agent mode takes this path, because the run check comes
            // before the mode rules in strongReason. When both tiers are equal, the fallback is
            // null.
            return new Choice(fast, strong.equals(fast) ? null : strong, "it only runs or calls something");
        }
        // Null means no rule applied. Otherwise the result is the first rule that fired, and it is
        // shown as the reason.
        var reason = strongReason(mode, text, attachments, fixRequested);
        var model = reason == null ? fast : strong;
        var other = reason == null ? strong : fast;
        var why = reason == null ? "a question with little context" : reason;
        // Both names were trimmed above, so tiers that differ only by surrounding spaces still
        // give a null fallback.
        return new Choice(model, other.equals(model) ? null : other, why);
    }

    /**
     * The same, for a turn that continues an existing chat. When the chat's previous model was the
     * strong one and this turn would pick another, the strong model is kept, with the fresh pick as
     * fallback, since changing model loses the cache. Ask mode does not keep it.
     */
    public static Choice choose(ChatMode mode, String prompt, List<Attachment> attachments,
                                boolean fixRequested, Models models, String pinnedModel) {
        var choice = choose(mode, prompt, attachments, fixRequested, models);
        // This cannot be null here: the call above has already thrown for a null or blank strong
        // tier.
        var strong = models.strong().trim();
        // The pin applies only when the chat last used the strong model, the fresh pick differs
        // from it, and the mode is not Ask. A null pinnedModel never matches. Agent, Plan and
        // Diagnose already pick strong in strongReason, so in practice this catches run-only
        // turns, such as "run it again" in Agent mode after a strong turn.
        if (strong.equals(pinnedModel)
                && !strong.equals(choice.model())
                && mode != ChatMode.ASK) {
            // The fresh pick becomes the fallback, so send can still move to it after a retryable
            // failure.
            return new Choice(strong, choice.model(),
                    "kept for this chat, since changing model loses the cache");
        }
        return choice;
    }

    /** True when the turn's only requested work is running or calling something. */
    static boolean onlyRuns(ChatMode mode, String prompt, List<Attachment> attachments, boolean fixRequested) {
        // The prompt is lower-cased, then each run of 16 or more token characters is replaced by
        // "value". Example: "run order-processing-flow-main" becomes "run value", which is 9
        // characters, so a long flow name does not push it past SHORT_RUN_CHARS.
        var words = LONG_VALUE.matcher(prompt.toLowerCase(Locale.ROOT)).replaceAll("value");
        // Every condition must hold: not Plan, no fix flag, at most 60 characters after shrinking,
        // the whole text matches RUN_ONLY, no ASKS_MORE word anywhere, and no attachment reports a
        // failure. "run the tests" passes. "run the tests and fix them" still matches RUN_ONLY but
        // fails on the word fix.
        return mode != ChatMode.PLAN
                && !fixRequested
                && words.length() <= SHORT_RUN_CHARS
                && RUN_ONLY.matcher(words).matches()
                && !ASKS_MORE.matcher(words).find()
                // A failure in the attachments is about ANALYSING it.
                && attachments.stream().noneMatch(Attachment::reportsFailure);
    }

    /**
     * Rules are checked in a fixed order and the first one that fires wins. The order therefore
     * decides which reason is reported, not whether the strong model is chosen.
     */
    @SuppressWarnings("java:S3776") // a flat list of independent reasons, not one tangled branch
    private static String strongReason(ChatMode mode, String prompt, List<Attachment> attachments,
                                       boolean fixRequested) {
        // The mode is the first signal: Agent changes files and Plan designs before anything runs,
        // so even an empty request gets the strong model, for its own reasons, not inferred ones.
        if (mode == ChatMode.AGENT) return "Agent mode can change files";
        if (mode == ChatMode.PLAN) return "Plan mode";
        if (mode == ChatMode.DIAGNOSE) return "Diagnose mode";
        // This is checked before any text rule, so the fix flag sends even a short Ask prompt to
        // the strong model.
        if (fixRequested) return "it asks for a fix";
        // The lowered copy is used only for the pattern checks. The length check below measures
        // the original prompt.
        var lower = prompt.toLowerCase(Locale.ROOT);
        // A live event (logs, stacktrace...) needs reading, not copying, however short the prompt.
        if (attachments.stream().anyMatch(a -> a.kind() == Attachment.Kind.DEBUG_EVENT)) {
            return "a live debug event is attached";
        }
        // DataWeave stays on the strong model without needing Agent mode or "explain" spelled out.
        if (attachments.stream().anyMatch(AutoRouter::isDataWeave) || DATAWEAVE.matcher(lower).find()) {
            return "it is about DataWeave";
        }
        if (attachments.stream().anyMatch(a -> a.kind() == Attachment.Kind.IMAGE)) return "an image is attached";
        // Null content counts as zero. The sum is taken as a long, so many large attachments
        // cannot overflow an int.
        var context = attachments.stream().mapToLong(a -> a.content() == null ? 0 : a.content().length()).sum();
        // The comparison is strictly greater: exactly 24,000 attached characters still falls
        // through to the next rules.
        if (context > LARGE_CONTEXT_CHARS) return "a lot of context is attached";
        // This uses the raw prompt length, with no LONG_VALUE shrinking, unlike onlyRuns.
        if (prompt.length() > LONG_PROMPT_CHARS) return "a long message";
        // This is the last rule. In Ask mode a short prompt such as "why does this fail" goes
        // strong here through fail\w*.
        if (NEEDS_STRONG.matcher(lower).find()) return "it asks for a review, a fix or new code";
        // Null tells choose to take the fast tier.
        return null;
    }

    /** Mentions of DataWeave in a prompt. */
    private static final Pattern DATAWEAVE = Pattern.compile("dataweave|%dw|\\bdwl\\b|\\.dwl\\b|transform message");

    /** An attachment is DataWeave by its kind or by a ".dwl" path. */
    private static boolean isDataWeave(Attachment attachment) {
        // The path test ignores case, so "Main.DWL" counts. With a null path, only the kind
        // decides.
        return attachment.kind() == Attachment.Kind.DATAWEAVE
                || (attachment.path() != null && attachment.path().toLowerCase(Locale.ROOT).endsWith(".dwl"));
    }

    // The rest concerns one turn rather than one choice: when an Auto turn may move to the other
    // model after a failure, and what the progress bar says when it does.

    /**
     * Whether the next model may have a go after this failed. Cancellation is never retried, and a
     * client error is answered the same by any model -- a timeout or a rate limit is not, and
     * neither is a 5xx or a dropped connection.
     */
    public static boolean retryable(Throwable error) {
        // Walks the cause chain from the outermost error, and the first link that fits a rule
        // decides. An outer HttpException with status 400 therefore returns false even if a
        // timeout lies deeper.
        for (var e = error; e != null; e = e.getCause()) {
            // This is checked on each link before the other rules, so a cancellation wrapping a
            // timeout is still not retried.
            if (e instanceof CancellationException || e instanceof InterruptedException) {
                return false;
            }
            if (e instanceof HttpException http) {
                var status = http.statusCode();
                // A 408, a 429 or any 5xx allows a retry. Other statuses, such as 400 or 401,
                // return false at once without looking at deeper causes.
                return status == 408 || status == 429 || status >= 500;
            }
            if (e instanceof RetriableException
                    || e instanceof HttpTimeoutException
                    || e instanceof SocketException
                    || e instanceof SocketTimeoutException
                    || e instanceof TransportException) {
                // Timeouts, dropped sockets, transport failures and exceptions the library marks
                // retriable let the next model try.
                return true;
            }
        }
        // A chain with no recognised link is not retried, so the failure reaches the caller.
        return false;
    }

    /** The failure as one short line, for the progress bar while the other model is tried. */
    public static String shortReason(Throwable error) {
        var text = Errors.describe(error).strip();
        var line = text.indexOf('\n');
        // Only the first line of the stripped description is kept.
        var first = line < 0 ? text : text.substring(0, line);
        // The line is cut to 120 characters plus an ellipsis, so a 200-character line shows only
        // its first 120.
        return first.length() > 120 ? first.substring(0, 120) + "…" : first;
    }

    /** One model and the means to call it, tried in the order the list gives them. */
    public record Option(String name, ChatModel model) {}

    /**
     * Sends a turn starting at the first option and moving down the others when one fails, while
     * that is safe: only before any model call has been answered, only when the turn was not
     * cancelled and only for a failure another model may not repeat. The progress bar tells the
     * user it happened.
     */
    public static ChatSession.Turn send(ChatSession session, List<Option> options, ChatMode mode,
                                        String userMessage, List<Attachment> attachments,
                                        ProjectFiles project, Progress progress) {
        // Counts answered calls across every option tried, because the same wrapper is passed to
        // each one.
        var answered = new AtomicInteger();
        // Every callback is forwarded unchanged to the caller's progress; only answered also
        // increments the counter.
        var counting = new Progress() {
            @Override public void step(String message) { progress.step(message); }
            @Override public void answered(CallUsage usage, long seconds) { answered.incrementAndGet(); progress.answered(usage, seconds); }
            @Override public void receiving(String what) { progress.receiving(what); }
            @Override public void partial(String text) { progress.partial(text); }
            @Override public void thinking(String text) { progress.thinking(text); }
            @Override public void thought(String text, long millis) { progress.thought(text, millis); }
            @Override public void todos(List<TodoItem> items) { progress.todos(items); }
            @Override public boolean approve(String summary, String detail) { return progress.approve(summary, detail); }
            @Override public boolean isCancelled() { return progress.isCancelled(); }
        };
        // The loop has no bound: each pass either returns a turn or throws, and the size check
        // below throws on the last option.
        for (var i = 0; ; i++) {
            // options must not be empty, because get(0) on an empty list throws.
            var option = options.get(i);
            try {
                return session.send(option.model(), mode, userMessage, attachments, project, counting);
            } catch (RuntimeException error) {
                // The original error is rethrown when no option is left, when a call in this turn
                // has already been answered, when the caller cancelled, or when retryable refuses
                // the error.
                if (i + 1 >= options.size() || answered.get() > 0 || progress.isCancelled() || !retryable(error)) {
                    throw error;
                }
                // The message reads "<name> failed (<short reason>); trying <next name>", with
                // both names taken from the Option list.
                progress.step(option.name() + " failed (" + shortReason(error) + "); trying "
                        + options.get(i + 1).name());
            }
        }
    }
}
