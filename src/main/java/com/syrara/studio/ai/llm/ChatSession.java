/*
 * Runs one conversation between the user and a tool-calling chat model, replaying a kept history
 * with every request because the model keeps none. A lock serialises each send, which masks all
 * input, lets the user's hooks inspect it, and builds the system prompt and the tool set the chat
 * mode allows. It then loops: request the model, run the calls it asks for, and feed their results
 * back. The loop ends when the model answers, when a step or cut-off limit is reached, or after
 * answers that pasted code, claimed proposals that were never made or left failing checks are sent
 * back. Notes queued between turns (cancellations, late results, reviews) lead the next request,
 * and clear() advances a generation counter so late results from a discarded chat are dropped.
 * Compaction of old turns and retries with backoff keep long chats and failing providers going.
 */
package com.syrara.studio.ai.llm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.syrara.studio.ai.check.MuleChecks;
import com.syrara.studio.ai.check.Problem;
import com.syrara.studio.ai.dataweave.DataWeaveCli;
import com.syrara.studio.ai.dataweave.DataWeaveTools;
import com.syrara.studio.ai.debug.DebugSession;
import com.syrara.studio.ai.debug.DebugTools;
import com.syrara.studio.ai.debug.PersonalData;
import com.syrara.studio.ai.edit.ChangeOffer;
import com.syrara.studio.ai.edit.ChangeSet;
import com.syrara.studio.ai.edit.FollowUpAsk;
import com.syrara.studio.ai.edit.ProjectFiles;
import com.syrara.studio.ai.edit.ProjectTools;
import com.syrara.studio.ai.edit.TodoItem;
import com.syrara.studio.ai.exchange.ExchangeSearch;
import com.syrara.studio.ai.exchange.ExchangeTools;
import com.syrara.studio.ai.extend.Extension;
import com.syrara.studio.ai.extend.Extensions;
import com.syrara.studio.ai.extend.SkillTools;
import com.syrara.studio.ai.history.ChatRecord;
import com.syrara.studio.ai.hooks.Hooks;
import com.syrara.studio.ai.http.AppConsole;
import com.syrara.studio.ai.http.HttpTools;
import com.syrara.studio.ai.launch.AppLauncher;
import com.syrara.studio.ai.launch.LaunchTools;
import com.syrara.studio.ai.launch.MunitRunner;
import com.syrara.studio.ai.launch.MunitTools;
import com.syrara.studio.ai.mcp.McpHub;
import com.syrara.studio.ai.mcp.McpTools;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.output.FinishReason;

import java.net.http.HttpTimeoutException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * A conversation with the model. It keeps the history across {@link #send} calls, because the
 * model starts every request with no memory of its own. Sends are serialised.
 *
 * <p>A {@link #send} runs in {@link ChatMode#AGENT agent} by default; another mode can be passed
 * instead, and the mode decides the system prompt, which tools are offered and which may actually
 * run inside the project.
 *
 * <p>Before anything reaches the model it is passed through the {@link SecretMask}, so credentials
 * in the prompt, the attachments and the instructions are replaced before sending.
 */
public class ChatSession {

  /** How many reasoning steps one {@link #send} may take before the agent stops, unless told otherwise. */
  public static final int DEFAULT_STEP_LIMIT = 25;

  /** The highest step limit {@link #stepLimit(int)} accepts. */
  public static final int MAX_STEP_LIMIT = 200;

  /** The context-window fraction at which the chat is summarised before the next request. */
  public static final double COMPACT_AT = 0.85;

  /** The answer when the model's final reply is blank and nothing was proposed. */
  public static final String EMPTY_REPLY = "(empty reply)";

  /** Sent back when the answer pasted code instead of proposing it. */
  static final String DRAFT_NUDGE = "You put the changes in your reply as code instead of proposing "
      + "them. Propose them now with edit_file or write_file so the user can review the diffs. "
      + "Do not repeat the explanation; finish with one short line saying what you proposed.";

  /** Sent back when the answer claimed a proposal that was never made. */
  static final String CLAIM_NUDGE = "You said you proposed changes, but you called no edit tool, so "
      + "nothing was proposed and the user has nothing to accept. Propose them now with edit_file "
      + "or write_file, then finish with a short answer that matches what you proposed.";

  /** The message handed back when the project checks still fail on what was proposed. */
  static final String CHECKS_NUDGE = "Before you finish: the project checks still fail on the changes "
      + "you proposed this turn:\n%s\nFix these in the proposed files with edit_file or write_file, "
      + "then answer again. If one cannot be fixed from here, such as a connector the project does "
      + "not depend on yet or a value only the user knows, say so in your answer and what the user "
      + "must do.";

  /** How many times the finish can be sent back over failing checks before the failures stand. */
  static final int MAX_CHECK_NUDGES = 2;

  /** The key the activity recap counts sent-back checks under. */
  public static final String CHECKS_SENT_BACK = "(checks sent back)";

  /**
   * The result fed back for a call whose response was cut off at the output limit: there is nothing
   * complete to run, and the model is told how to reach the same edit in pieces.
   */
  static final String CUT_OFF_CALL = "ERROR: not run. Your response reached the output limit and "
      + "was cut off, so the arguments of this call are incomplete. Do not send it again. "
      + "Change existing files with edit_file, one call per file with a list of small edits; "
      + "keep write_file for new files short enough to fit.";

  /** Told after a cut-off reply that carried nothing else, so the chat does not end in silence. */
  static final String CUT_OFF_EMPTY = "Your last response reached the output limit before you "
      + "wrote anything the user can see. Answer now, briefly. Make file changes with edit_file "
      + "and a list of small edits rather than one large write_file.";

  /** How many {@code LENGTH}-truncated replies one {@link #send} tolerates before it stops. */
  static final int MAX_CUT_OFFS = 2;

  /** The activity key for a reply cut off at the output limit. */
  public static final String CUT_OFF = "(cut off)";

  /** The activity key for a call the chat's mode does not allow. */
  public static final String MODE_REFUSED = "(not in this mode)";

  /** The activity key for a call repeated too often this turn. */
  public static final String REPEATED = "(repeated)";

  /** The activity key for a call the user's PreToolUse hook refused to make. */
  public static final String HOOK_BLOCKED = "(blocked by a hook)";

  /** The heading a hook comment is sent to the model under. */
  static final String HOOK_NOTE = "[From the user's %s hook]\n";

  /** The result for a call the user's PreToolUse hook blocked. */
  static final String HOOK_BLOCKED_CALL = "ERROR: not run. The user's PreToolUse hook blocked this call: ";

  /** The activity key for a turn stopped by the step limit. */
  public static final String STEP_LIMIT = "(step limit)";

  /**
   * How many times the agent may send the same call with the same arguments within one turn. The
   * first run and one retry go through; the third identical call is refused.
   */
  static final int MAX_IDENTICAL_CALLS = 3;

  /** The start of a repeat's result, what decides that a call counts as a repeat. */
  private static final String REPEATED_START = "ERROR: not run. This is call number";

  /** What a repeated call is fed back instead of running; %d counts the call, %s names it. */
  static final String REPEATED_CALL = REPEATED_START
      + " %d to %s with exactly these arguments this turn, and the result would be the same. "
      + "Use the result you already have, or try a different approach.";

  /** What is shown while a streaming model is being waited on. */
  public static final String WAITING_FOR_DATA = "Thinking…";

  /** Retries after a failed request. */
  static final int MAX_RETRIES = 3;

  /** The longest server-asked wait honoured; a longer one ends the retries. */
  static final Duration MAX_RETRY_AFTER = Duration.ofSeconds(60);

  /** The wait before the first retry, doubled for each later one up to the maximum. */
  private static volatile Duration firstRetryWait = Duration.ofSeconds(2);
  /**
   * The backoff ceiling. With the defaults, retries at attempts 0, 1 and 2 wait 2, 4 and 8 s, so
   * this cap only takes effect when retryWaits sets a shorter ceiling or a longer start. Both
   * fields are volatile and non-final so that retryWaits can replace them.
   */
  private static volatile Duration maxRetryWait = Duration.ofSeconds(15);

  /** Compares arguments once JSON spacing and key order can no longer hide a repeat. */
  private static final ObjectMapper CANONICAL =
      new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

  /** A claim that changes were proposed. */
  private static final Pattern CLAIMS_PROPOSED = Pattern.compile(
      "\\bI(?:'ve| have)? (?:now |also )?(?:proposed|re-proposed|drafted)\\b",
      Pattern.CASE_INSENSITIVE);

  /** Words that mean the user asked for a change to the application. */
  private static final Pattern ASKS_FOR_CHANGE = Pattern.compile(
      "\\b(add|create|fix|change|update|replace|remove|delete|rename|refactor|implement|write|"
          + "make|convert|move|migrate|generate|set ?up|configure|apply)\\b");

  /** A prompt that opens as a question, however many more words follow it. */
  private static final Pattern ASKS_A_QUESTION =
      Pattern.compile("^\\W*(what|why|how|which|who|when|where|did|does|do|is|are|was|were|explain|tell me)\\b");

  /**
   * A note the session added to its own earlier reply, echoed back by the model. The end of the
   * line is required so a real answer that holds the model's own bracketed text is left alone.
   */
  private static final Pattern ECHOED_NOTE = Pattern.compile(
      "(?m)^[ \\t]*\\[(?:Proposed for review|Offered to make|What you did this turn): [^\\]\\n]*][ \\t]*(?:\\n|$)");

  /** A question about metadata or warnings. */
  private static final Pattern ASKS_ABOUT_METADATA = Pattern.compile(
      "\\b(metadata|meta data|metadate|application-types|datasense|unable to resolve reference|"
          + "auto-coercing|warnings?)\\b", Pattern.CASE_INSENSITIVE);

  /** A question about MUnit or tests. */
  private static final Pattern ASKS_FOR_MUNIT = Pattern.compile(
      "\\b(munit|unit tests?|tests? for|(re)?run (the |my |all |these |those )?(failing )?tests?|"
          + "test suites?)\\b", Pattern.CASE_INSENSITIVE);

  /**
   * The exchanges replayed before every request. sendLocked appends one per turn, compact replaces
   * its earliest turns with a summary, and restore, dropLastExchange and clear rewrite it.
   */
  private final History history = new History();

  /** The mode of the last completed turn, so a switch can be told to the model on the next request. */
  private volatile ChatMode lastMode;

  /** The tokens the last request filled, as counted or estimated; 0 before any request. */
  private volatile long contextTokens;

  /** Compact before the next request; set by {@link #compactBeforeNext()}. */
  private volatile boolean compactNext;

  /**
   * Filled by noteReview and drained by the next sendLocked under a "REVIEW OF YOUR EARLIER
   * PROPOSALS" heading; a concurrent queue, so adding and draining need no shared lock.
   */
  private final Queue<String> reviewNotes = new ConcurrentLinkedQueue<>();

  /**
   * Filled by noteCancelled and drained first by sendLocked, so a cancellation note always opens
   * the queued text ahead of late results and reviews.
   */
  private final Queue<String> cancelNotes = new ConcurrentLinkedQueue<>();

  /** Results that arrived after the turn that started their request had ended, waiting to be read. */
  private final Queue<String> lateNotes = new ConcurrentLinkedQueue<>();

  /** Advanced by {@link #clear()}; a late result from before the last clear is dropped. */
  private final AtomicInteger generation = new AtomicInteger();

  /** Told when a late result lands; null when nobody watches. */
  private volatile Consumer<HttpTools.Late> lateListener;

  /**
   * Masks credentials in every piece of text built for the model, and unmask restores them in the
   * model's output. Its running total() is read before and after a step, and the difference is how
   * many values that step hid.
   */
  private final SecretMask secrets = new SecretMask();

  /** The same masking for email addresses, phone numbers and like values. */
  private final PersonalData personal = new PersonalData();

  /** Whether personal data is hidden from the model; on by default. */
  private volatile boolean maskPersonal = true;

  /** The live debugging the next turn's tools talk to; null when there is none. */
  private volatile DebugSession debugger;

  /** DataWeave execution; null leaves the tools out. */
  private volatile DataWeaveCli dataWeave;

  /** The app's own console; null leaves HTTP's console responses out. */
  private volatile AppConsole appConsole;

  /** Launching the application; null leaves the launch tools out. */
  private volatile AppLauncher appLauncher;

  /** Running MUnit tests; null leaves the tool out. */
  private volatile MunitRunner munitRunner;

  /**
   * Never null, because the setter maps null to Hooks.NONE. sendLocked reads it once into a local,
   * so one turn uses the same hooks for every event even if the setter runs mid-turn.
   */
  private volatile Hooks hooks = Hooks.NONE;

  /**
   * Never null, for the same reason: sendLocked calls rulesText, skillsCatalog, expand and enabled
   * on it without checks.
   */
  private volatile Extensions extensions = Extensions.NONE;

  /**
   * When null, no ExchangeTools is built, so its specification is not offered and a search call
   * falls through to the "not available now" result.
   */
  private volatile ExchangeSearch exchange;

  /**
   * McpTools is built only when the hub is non-null and non-empty; otherwise no external tool
   * specifications are offered.
   */
  private volatile McpHub mcp;

  /** Send finishing turns back to the model until the project checks pass, within the limits. */
  private volatile boolean fixChecks = true;

  /** Reasoning steps allowed per request. */
  private volatile int stepLimit = DEFAULT_STEP_LIMIT;

  /** Stable for the whole conversation; handed to the user's hooks. */
  private final String sessionId = UUID.randomUUID().toString();

  /** The user's own instructions; empty when there are none. */
  private volatile String instructions = "";

  /** The user's instructions for calling APIs and documentation; empty when there are none. */
  private volatile String httpInstructions = "";

  /** The model the chat had before the last switch; sent on the next request once. */
  private volatile String switchedFrom;

  /** The documentation hosts the docs tool may read. */
  private volatile List<String> docsHosts = List.of();

  /** The hosts HTTP may send local requests to. */
  private volatile List<String> appHosts = List.of();

  /** One request at a time: every send mutates the one history. */
  private final Object sendGate = new Object();

  /** Whether secrets are masked before anything is sent. */
  public void maskSecrets(boolean on) {
    // Toggles the shared mask. The per-step counts in the progress notes come from its total(), so
    // those notes go quiet while masking is off.
    secrets.setEnabled(on);
  }

  /** Mask email addresses and phone numbers on their own account. */
  public void maskPersonalData(boolean on) {
    // Read by the next sendLocked: when false, personalMask is null, so debug event attachments
    // and the debug and HTTP tools get no personal-data mask.
    maskPersonal = on;
  }

  /** The user's own hooks; {@link Hooks#NONE} when null. */
  public void hooks(Hooks user) {
    // Null becomes Hooks.NONE, so the has() checks in sendLocked, preToolUse and postToolUse never
    // see null.
    hooks = user == null ? Hooks.NONE : user;
  }

  /** The skills and rules Studio found; {@link Extensions#NONE} when null. */
  public void extensions(Extensions loaded) {
    extensions = loaded == null ? Extensions.NONE : loaded;
  }

  /** The Exchange the connector search looks through; null to leave the tool out. */
  public void exchange(ExchangeSearch search) {
    exchange = search;
  }

  /** The servers this conversation may call tools on; null or empty offers none. */
  public void mcp(McpHub hub) {
    mcp = hub;
  }

  /** Fix the rule breaks the checks find in the proposals before the turn finishes. Default: on. */
  public void fixChecksBeforeFinishing(boolean on) {
    fixChecks = on;
  }

  /** How many steps one request may take, clamped to 1..{@link #MAX_STEP_LIMIT}. */
  public void stepLimit(int steps) {
    // Clamped on both sides: 0 or a negative value becomes 1, and 500 becomes 200. A running turn
    // is unaffected, because sendLocked copies the field into a local before its loop.
    stepLimit = Math.max(1, Math.min(MAX_STEP_LIMIT, steps));
  }

  /** The id the user's hooks are handed. */
  public String sessionId() {
    return sessionId;
  }

  /** The live debugging the next request's tools talk to; null clears them. */
  public void debugger(DebugSession session) {
    debugger = session;
  }

  /** DataWeave execution; null leaves the tools out. */
  public void dataWeave(DataWeaveCli cli) {
    dataWeave = cli;
  }

  /** The app's own console, for HTTP's console responses; null leaves them out. */
  public void appConsole(AppConsole console) {
    appConsole = console;
  }

  /** Launching the application; null leaves the launch tools out. */
  public void appLauncher(AppLauncher launcher) {
    appLauncher = launcher;
  }

  /** Running MUnit tests; null leaves the tool out. */
  public void munitRunner(MunitRunner runner) {
    munitRunner = runner;
  }

  /**
   * Told when a result arrives after the turn that sent the request has ended. The note for the
   * next request is queued as well.
   */
  public void onLateResult(Consumer<HttpTools.Late> listener) {
    lateListener = listener;
  }

  /**
   * Keeps a late result for the next request and tells the listener about it. A result from
   * before the last {@link #clear()} is dropped.
   */
  private Consumer<HttpTools.Late> lateSink() {
    // Captures the generation when the sink is made, once per turn in sendLocked. A result from
    // that turn that arrives after clear() has advanced the counter no longer matches and is
    // discarded.
    int chat = generation.get();
    return late -> {
      if (generation.get() != chat) {
        return;
      }
      // Queued for the next request, where sendLocked drains lateNotes and puts them after any
      // cancellation notes.
      lateNotes.add("LATE RESULT: " + late.request()
          + " was sent in an earlier turn and answered after that turn ended:\n" + late.result());
      // Read once into a local so the listener cannot become null between the check and the call.
      var listener = lateListener;
      if (listener != null) {
        listener.accept(late);
      }
    };
  }

  /** The model was switched; the next request says so once. */
  public void modelChanged(String from) {
    switchedFrom = from;
  }

  /** The user's own instructions; null means none. */
  public void instructions(String text) {
    instructions = text == null ? "" : text;
  }

  /** The user's instructions for calling APIs and reading docs; null means none. */
  public void httpInstructions(String text) {
    httpInstructions = text == null ? "" : text;
  }

  /** The documentation hosts the docs tool may read. A null clears it. */
  public void docsHosts(List<String> hosts) {
    // List.copyOf makes an immutable snapshot, so later changes to the caller's list do not reach
    // a turn. Like the well-known method, it rejects a list holding null.
    docsHosts = hosts == null ? List.of() : List.copyOf(hosts);
  }

  /** The hosts HTTP may send local requests to. A null clears it. */
  public void appHosts(List<String> hosts) {
    appHosts = hosts == null ? List.of() : List.copyOf(hosts);
  }

  /** The project's AGENTS.md; empty when there is no project, no file, or it cannot be read. */
  private static String agentsFile(ProjectFiles project) {
    // Without a project there is nothing to read. Any read failure also yields an empty string, so
    // a broken AGENTS.md never stops a turn.
    if (project == null) {
      return "";
    }
    try {
      String text = project.read("AGENTS.md");
      return text == null ? "" : text;
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * The step naming what the request follows, sized by what was actually sent. Returns null when
   * nothing was followed.
   */
  public static String following(
      Prompts.Capped agentsMd,
      Prompts.Capped instructions,
      Prompts.Capped httpInstructions,
      Prompts.Capped memory,
      int discounted) {
    return following(agentsMd, instructions, httpInstructions, memory, null, discounted);
  }

  /** As {@link #following(Prompts.Capped, Prompts.Capped, Prompts.Capped, Prompts.Capped, int)}, plus the extensions. */
  public static String following(
      Prompts.Capped agentsMd,
      Prompts.Capped instructions,
      Prompts.Capped httpInstructions,
      Prompts.Capped memory,
      String extensions,
      int discounted) {
    // Builds the first-turn progress step from the capped texts actually sent. The parts always
    // appear in the order AGENTS.md, instructions, saved preferences, HTTP instructions,
    // extensions summary. Memory, HTTP instructions and extensions may be null in the shorter
    // overloads; agentsMd and instructions must not be.
    List<String> parts = new ArrayList<>();
    if (!agentsMd.isEmpty()) {
      parts.add("AGENTS.md (" + size(agentsMd) + ")");
    }
    if (!instructions.isEmpty()) {
      parts.add("your instructions (" + size(instructions) + ")");
    }
    if (memory != null && !memory.isEmpty()) {
      parts.add("your saved preferences (" + size(memory) + ")");
    }
    if (httpInstructions != null && !httpInstructions.isEmpty()) {
      parts.add("HTTP and docs instructions (" + size(httpInstructions) + ")");
    }
    if (extensions != null && !extensions.isBlank()) {
      parts.add(extensions);
    }
    if (parts.isEmpty()) {
      return null;
    }
    // For example, AGENTS.md of 1,234 characters plus instructions of 9,000 that were cut, with 2
    // secrets hidden, gives "Following AGENTS.md (1,234 characters) and your instructions (9,000
    // characters, cut to 8,000); hid 2 secret values in them".
    String step = "Following " + String.join(" and ", parts);
    return discounted == 0 ? step
        : step + "; hid " + discounted + (discounted == 1 ? " secret value" : " secret values") + " in them";
  }

  /** Without the memory note. */
  static String following(
      Prompts.Capped agentsMd, Prompts.Capped instructions, Prompts.Capped httpInstructions,
      int discounted) {
    return following(agentsMd, instructions, httpInstructions, null, discounted);
  }

  /** Without the HTTP instructions and the memory note. */
  static String following(
      Prompts.Capped agentsMd, Prompts.Capped instructions, int discounted) {
    return following(agentsMd, instructions, null, null, discounted);
  }

  /** Counts what reaches the model, adding a truncation note only where the cap took something. */
  private static String size(Prompts.Capped text) {
    // Formatted with Locale.ROOT, so the grouping separator is always a comma whatever the user's
    // locale. The "cut to" figure is Prompts.MAX_INSTRUCTIONS, not a value read from the Capped.
    String chars = String.format(Locale.ROOT, "%,d characters", text.chars());
    return text.cut()
        ? chars + ", cut to " + String.format(Locale.ROOT, "%,d", Prompts.MAX_INSTRUCTIONS)
        : chars;
  }

  /** Puts the user's credentials back into text the model wrote. */
  public String unmask(String text) {
    return secrets.unmask(text);
  }

  /** One turn in agent mode, with no progress reporting. */
  public Turn send(
      ChatModel model,
      String prompt,
      List<Attachment> attachments,
      ProjectFiles project) {
    // The convenience form: agent mode and Progress.NONE, so no steps are reported and no
    // cancellation is signalled.
    return send(model, ChatMode.AGENT, prompt, attachments, project, Progress.NONE);
  }

  /** One turn. Serialised: one history is mutated per request, so turns cannot interleave. */
  public Turn send(
      ChatModel model,
      ChatMode mode,
      String prompt,
      List<Attachment> attachments,
      ProjectFiles project,
      Progress progress) {
    // Every send on this instance waits here, so the history, the queued notes and lastMode change
    // for one turn at a time.
    synchronized (sendGate) {
      return sendLocked(model, mode, prompt, attachments, project, progress);
    }
  }

  /**
   * The whole turn runs here. It masks and assembles the input, runs hooks, builds the tools and
   * the system parts, optionally compacts, loops over model requests up to the step limit, then
   * stores the exchange in the history. It returns a Turn with the reply, the proposals, usage for
   * every request, the activity counts and the open problems.
   */
  private Turn sendLocked(
      ChatModel model,
      ChatMode mode,
      String prompt,
      List<Attachment> attachments,
      ProjectFiles project,
      Progress progress) {
    // Volatile fields are copied once, so a setter called during the turn cannot change what this
    // turn sends halfway through.
    String instructions = this.instructions;
    String httpInstructions = this.httpInstructions;
    List<String> docsHosts = this.docsHosts;

    // Everything that reaches the model is masked: project rules, the user's instructions, the
    // typed prompt, and each attachment.
    SecretMask.Masked agentsMd = secrets.mask("AGENTS.md", agentsFile(project));
    // The instructions, HTTP instructions, memory and rules are masked separately. Each Masked
    // keeps its own count, and those counts are summed for the first-turn "hid N secret values"
    // note.
    SecretMask.Masked masked = secrets.mask(null, instructions);
    SecretMask.Masked maskedHttp = secrets.mask(null, httpInstructions);
    SecretMask.Masked memory = secrets.mask(null, Memory.read());
    var ext = extensions;
    SecretMask.Masked rules = secrets.mask(null, ext.rulesText());
    String skills = secrets.mask(null, ext.skillsCatalog()).text();
    // Taken after the standing texts are masked, so the difference at the "Hid … in your message"
    // step counts only what the prompt, the hook context and the attachments hid.
    int beforeMask = secrets.total();
    int beforePersonal = personal.total();
    // Null when personal masking is off. Every consumer below (attachment masking, DebugTools,
    // HttpTools) receives the null and skips that mask.
    PersonalData personalMask = maskPersonal ? personal : null;
    // A skill the user invoked expands the prompt for this one turn.
    var expanded = ext.expand(prompt);
    // A skill invocation replaces the typed prompt for this turn only. The history still gets the
    // expanded prompt through note, since note is built from the prompt variable.
    if (expanded != null) {
      progress.step(expanded.step());
      prompt = expanded.prompt();
    }
    // Masked after expansion, so secrets in the skill's text are hidden as well as those the user
    // typed.
    prompt = secrets.mask(null, prompt).text();

    // The user's UserPromptSubmit hook reads what is about to be sent. A block refuses the turn
    // before anything is sent; context it adds rides along, masked like everything else.
    var myHooks = hooks;
    // Null without a project; it is passed to every hook invocation in this turn as the working
    // directory.
    Path turnDir = project == null ? null : project.location();
    // The hook gets the already-masked prompt and the mode name in lower case, for example
    // "agent".
    if (myHooks.has(Hooks.Event.USER_PROMPT_SUBMIT)) {
      var in = Hooks.input(Hooks.Event.USER_PROMPT_SUBMIT, sessionId, turnDir);
      in.put("prompt", prompt);
      in.put("mode", mode.name().toLowerCase(Locale.ROOT));
      var outcome = myHooks.run(Hooks.Event.USER_PROMPT_SUBMIT, null, in, turnDir, progress::isCancelled);
      // A blocked prompt reports the hook's problems and then throws. Nothing reaches the model,
      // nothing is added to the history and lastMode stays unchanged.
      if (outcome.blocked()) {
        hookProblems(progress, Hooks.Event.USER_PROMPT_SUBMIT, outcome);
        throw new Hooks.Blocked(
            "Your UserPromptSubmit hook stopped this message before it was sent: " + outcome.reason());
      }
      // Problems are reported even when the hook did not block; a failing hook never stops the
      // turn.
      hookProblems(progress, Hooks.Event.USER_PROMPT_SUBMIT, outcome);
      // The added context is masked before it is appended under the HOOK_NOTE heading naming the
      // event.
      if (!outcome.context().isEmpty()) {
        progress.step("Your UserPromptSubmit hook added context to the message");
        prompt = prompt + "\n\n" + HOOK_NOTE.formatted(Hooks.Event.USER_PROMPT_SUBMIT.wire)
            + secrets.mask(null, outcome.contextText()).text();
      }
    }

    // Each attachment is rendered once and kept as a block for this request and the history.
    List<Block> blocks = new ArrayList<>();

    int attachmentChars = 0;
    List<String> sent = new ArrayList<>();
    List<String> dropped = new ArrayList<>();
    List<ImageContent> images = new ArrayList<>();
    // Attachments are processed in the order given. The order decides which text attachment is
    // dropped when the budget runs out, because earlier ones claim the budget first.
    for (Attachment raw : attachments) {
      // Credentials in each attachment are masked first, before any other handling.
      Attachment attachment = secrets.protect(raw);
      // An attached debug event is masked for personal data the way the debug tools' output is.
      if (personalMask != null && attachment.kind() == Attachment.Kind.DEBUG_EVENT) {
        // A new Attachment is built because only the content changes; kind, project, path, lines
        // and the truncated flag carry over.
        attachment =
            new Attachment(
                attachment.kind(),
                attachment.project(),
                attachment.path(),
                attachment.lines(),
                personalMask.mask(attachment.content()),
                attachment.truncated());
      }
      String block = attachment.toPrompt();
      // Images are never dropped, but their rendered block length still counts toward
      // attachmentChars, so a large image description leaves less room for the text attachments
      // after it.
      if (attachment.kind() == Attachment.Kind.IMAGE) {
        images.add(attachment.toImage());
        blocks.add(new Block(attachment.label(), block, true));
        attachmentChars += block.length();
        sent.add(attachment.label());
        continue;
      }
      // Text attachments share a budget; one that does not fit is named and left out.
      if (attachmentChars + block.length() > Attachment.MAX_TOTAL_CHARS) {
        // The budget is 120,000 characters across all blocks. With text attachments of 70,000,
        // 60,000 and 40,000 characters, the second is dropped (130,000 would exceed it) while the
        // third still fits (110,000). The dropped ones are named later by attached().
        dropped.add(attachment.label());
        continue;
      }
      blocks.add(new Block(attachment.label(), block, false));
      attachmentChars += block.length();
      sent.add(attachment.label());
    }

    // The text kept in the history, as the user's side of the exchange: the attachment labels in a
    // bracket line, then the prompt. The queued notes are prepended further down.
    String note =
        sent.isEmpty()
            ? prompt
            : "[Attached at the time: " + String.join(", ", sent) + "]\n" + prompt;
    // Notes queued since the last turn: cancellations, late results and reviews.
    String queued = "";
    // Draining empties the queues, so each note is sent exactly once. A note added after this
    // point waits for the following turn.
    List<String> cancelled = drain(cancelNotes);
    List<String> reviews = drain(reviewNotes);
    List<String> late = drain(lateNotes);
    if (!cancelled.isEmpty()) {
      queued += String.join("\n", cancelled) + "\n\n";
    }
    // A result that arrived after its turn ended goes out with the next request as a disclosed
    // note.
    if (!late.isEmpty()) {
      queued += String.join("\n\n", late) + "\n\n";
    }
    if (!reviews.isEmpty()) {
      queued += "REVIEW OF YOUR EARLIER PROPOSALS:\n" + String.join("\n", reviews) + "\n\n";
    }

    // A question about tests or metadata adds the matching extras to the message; metadata only
    // when there is a project to read.
    boolean munit = wantsMunit(prompt, attachments);
    // Metadata extras need a project to read, so they are skipped without one even when the prompt
    // asks. Both tests see the masked, possibly expanded prompt.
    boolean metadata = wantsMetadata(prompt, attachments) && project != null;

    // Queued notes lead the message saved in the history.
    note = queued + note;
    // The secrets hidden since beforeMask: those in the prompt, the hook context and the
    // attachments.
    int hiddenSecrets = secrets.total() - beforeMask;
    if (hiddenSecrets > 0) {
      progress.step(
          "Hid "
              + hiddenSecrets
              + (hiddenSecrets == 1 ? " secret value" : " secret values")
              + " in your message and attachments before sending");
    }
    // Counts the personal values hidden during the attachment loop, measured from beforePersonal.
    notePersonal(progress, personal.total() - beforePersonal);
    DebugSession liveDebug = debugger;
    // Built only when the debug session has a current event; otherwise the debug tools are
    // withheld unless a call_endpoint stops at a breakpoint later in the turn.
    DebugTools debugTools =
        liveDebug != null && liveDebug.current() != null
            ? new DebugTools(liveDebug, secrets, personalMask)
            : null;
    DataWeaveCli dw = dataWeave;
    // Needs only the DataWeave runner. The project may be null here; DataWeaveTools receives it as
    // it is.
    DataWeaveTools dataWeaveTools = dw == null ? null : new DataWeaveTools(dw, project, secrets);
    // HttpTools exists only with a project. Its constructor gets mode.canChangeApp, and the
    // builder wires the late-result sink, cancellation, the allowed hosts and the user approval
    // callback from progress.
    HttpTools httpTools =
        project == null
            ? null
            : new HttpTools(
                    project,
                    secrets,
                    personalMask,
                    mode.canChangeApp,
                    docsHosts,
                    HttpTools.TIMEOUT,
                    appConsole)
                .debugger(liveDebug)
                .lateResults(lateSink())
                .cancelledWhen(progress::isCancelled)
                .appHosts(appHosts)
                .approver(progress::approve)
                // The MUnit console is looked up when it is used rather than here.
                .munitConsole(() -> {
                  // Read when the tool uses it, so a runner set through munitRunner during the
                  // turn is still seen.
                  var runner = munitRunner;
                  return runner == null ? null : runner.console();
                });
    AppLauncher applications = appLauncher;
    // Built only in modes that may change the app. The launch specifications are offered more
    // widely, and such calls then get the mode refusal in the result chain.
    LaunchTools launchTools =
        project != null && applications != null && mode.canChangeApp
            ? new LaunchTools(
                project,
                applications,
                appConsole,
                secrets,
                progress::isCancelled,
                LaunchTools.DEPLOY_TIMEOUT)
            : null;
    // Capped once so the note and the prompt it is sent in count the same characters.
    var capAgents = Prompts.capped(agentsMd.text());
    // Each standing text is capped once, and the same Capped objects feed both systemParts and the
    // following() note, so the counts shown match what was sent.
    var capInstructions = Prompts.capped(masked.text());
    // HTTP instructions are empty when HttpTools is absent, so they neither enter the prompt nor
    // appear in the note.
    var capHttp = httpTools == null
        ? new Prompts.Capped("", 0, false)
        : Prompts.capped(maskedHttp.text());
    var capMemory = Prompts.capped(memory.text());
    // Rules have their own 16,000-character cap; the first-turn step below says so when it cut
    // them.
    var capRules = Prompts.capped(rules.text(), Prompts.MAX_RULES);
    // Split into a shared part, sent as the system message on every request, and a per-request
    // part, prefixed to the current user message by current(). The two false flags are passed as
    // they stand.
    var parts =
        Prompts.systemParts(
            mode,
            project == null ? null : project.name(),
            capAgents.text(),
            capInstructions.text(),
            capMemory.text(),
            debugTools != null,
            dataWeaveTools != null,
            httpTools != null,
            false,
            false,
            capHttp.text(),
            capRules.text(),
            skills);
    // A mode or model switch is told once, in the per-request notes.
    String fromModel = switchedFrom;
    // Taken and cleared together, so a model switch is announced on one request only. A send that
    // throws before the history is written still consumes it.
    switchedFrom = null;
    ChatMode priorMode = lastMode;
    // Empty when nothing switched; otherwise each note starts with a blank line, so withNotes can
    // append it directly. lastMode is only updated after a completed turn.
    String switchNotes =
        (priorMode == null || priorMode == mode ? "" : "\n\n" + Prompts.modeSwitch(priorMode, mode))
            + (fromModel == null ? "" : "\n\n" + Prompts.modelSwitch(fromModel));
    // The notes go into the per-request part, which is not kept in the history, so they are not
    // repeated on later turns.
    parts = withNotes(parts, switchNotes);
    // On the first turn, one step names every source the request is answered under.
    if (history.isEmpty()) {
      // Only on the first turn, while the history is still empty, so the note of what the chat
      // follows is not repeated on every message.
      String noting = following(
          capAgents, capInstructions, capHttp, capMemory, ext.summary(),
          agentsMd.count() + masked.count() + maskedHttp.count() + memory.count() + rules.count());
      if (noting != null) {
        progress.step(noting);
      }
      // Rules beyond the cap are not sent; said so once.
      if (capRules.cut()) {
        // For example, rule files of 20,500 characters give "Your rule files hold 20,500
        // characters; only the first 16,000 are sent".
        progress.step("Your rule files hold "
            + String.format(Locale.ROOT, "%,d", capRules.chars())
            + " characters; only the first "
            + String.format(Locale.ROOT, "%,d", Prompts.MAX_RULES)
            + " are sent");
      }
    }
    // A fresh ChangeSet per turn: "changes" below always means what this turn proposed, which
    // decides the nudges, the fallback texts and the Proposed for review note.
    ChangeSet changes = new ChangeSet();
    // mode.canEdit is passed in, so the same tools are offered in every mode while ProjectTools
    // decides whether edits may be made.
    ProjectTools tools =
        project == null ? null : new ProjectTools(project, changes, mode.canEdit, secrets);
    if (tools != null) {
      tools.useDataWeave(dw);
      // Progress carries the current list whenever it changes.
      tools.onTodosChanged(() -> progress.todos(tools.todos()));
    }
    var runner = munitRunner;
    // Like LaunchTools, built only in modes that may change the app, while its specification is
    // offered whenever there is a project and a runner.
    MunitTools munitTools =
        project != null && runner != null && mode.canChangeApp
            ? new MunitTools(
                project, runner, changes, secrets, progress::isCancelled, MunitTools.RUN_TIMEOUT)
            : null;
    // The order in which the specifications are added is the order the model sees them. An empty
    // list means no tools, and then the first reply always ends the loop.
    List<ToolSpecification> specs = new ArrayList<>();
    if (tools != null) {
      specs.addAll(tools.specifications());
    }
    if (debugTools != null) {
      specs.addAll(DebugTools.SPECIFICATIONS);
    }
    if (dataWeaveTools != null) {
      specs.addAll(DataWeaveTools.SPECIFICATIONS);
    }
    if (httpTools != null) {
      specs.addAll(httpTools.specifications());
    }
    // Offered even when launchTools is null because of the mode. Such a call then receives the
    // ChatMode.refused message rather than "not available".
    if (project != null && applications != null) {
      specs.addAll(LaunchTools.SPECIFICATIONS);
    }
    if (project != null && runner != null) {
      specs.addAll(MunitTools.SPECIFICATIONS);
    }
    var searchConnectors = exchange;
    ExchangeTools exchangeTools =
        searchConnectors == null ? null : new ExchangeTools(searchConnectors, project);
    if (exchangeTools != null) {
      specs.add(ExchangeTools.SPECIFICATION);
    }
    // SkillTools is built only when at least one skill is enabled; it gets the shared mask.
    SkillTools skillTools =
        ext.enabled(Extension.Kind.SKILL).isEmpty() ? null : new SkillTools(ext, secrets);
    if (skillTools != null) {
      specs.add(SkillTools.SPECIFICATION);
    }
    McpHub servers = mcp;
    // McpTools also gets the mode and progress, whereas the other tools get only a cancellation
    // check.
    McpTools mcpTools =
        servers == null || servers.isEmpty() ? null : new McpTools(servers, secrets, mode, progress);
    if (mcpTools != null) {
      specs.addAll(mcpTools.specifications());
    }
    // Decides the form in which the history is replayed and whether an unchanged attachment may be
    // replaced by a line naming it, since a tool can read it again.
    boolean tooled = !specs.isEmpty();
    // Every request in this send is billed; all of them are returned, not only the last.
    List<CallUsage> calls = new ArrayList<>();

    // Compact first when asked to or when the context is nearly full.
    if (compactNext || needsCompaction(model)) {
      compactNext = false;
      compact(model, parts, specs, tooled, calls, progress);
    }

    // Read after any compaction, so the replay includes the summary in place of the condensed
    // turns.
    List<ChatMessage> messages = history.messages(tooled);
    // Extras and queued notes lead the current message.
    String extras = Prompts.extras(munit, metadata) + queued;
    // Decides per attachment whether its full text or a one-line reference goes out, given what
    // the history already holds.
    Attached context = attached(blocks, dropped, tooled);
    String current = extras + context.text() + prompt;
    // Extras and queued notes come first, then the attachments, then the prompt; current() puts
    // the per-request system notes in front of all of them.
    UserMessage conversation = current(parts, current, images);
    // The model's replies this turn and the results of its tool calls, in order.
    List<ChatMessage> turn = new ArrayList<>();
    // Index 0 of turn is always the current user message. Both the overflow retry and the debugger
    // switch rebuild it with turn.set(0, …).
    turn.add(conversation);

    int toolCalls = 0;
    // Activity counts keyed by tool name or by the special keys, in the order first seen;
    // Turn.activity reads them by key.
    Map<String, Integer> counts = new LinkedHashMap<>();
    String reply = null;
    String noted = null;
    // The text of a reply that offered changes, kept for the final answer.
    String offered = null;
    // Each sent-back condition has its own guard: noted lets the draft nudge run once, nudged lets
    // the claim nudge run once, and checkNudges allows at most MAX_CHECK_NUDGES rounds of failing
    // checks.
    boolean nudged = false;
    int checkNudges = 0;
    int cut = 0;
    boolean compacted = false;
    // Failed edit calls by signature: the same edit is not run again this turn.
    Map<String, String> noEdit = new HashMap<>();
    // How often each call signature was sent this turn, whatever its result.
    Map<String, Integer> repeated = new HashMap<>();
    // Copied, so a stepLimit change during the turn does not move the bound.
    int limit = stepLimit;
    // The loop runs until a reply is set or the steps run out. Code inside may set reply and
    // continue, which ends the loop at the condition, or break at once.
    for (int step = 0; step < limit && reply == null; step++) {
      List<ChatMessage> req = new ArrayList<>();
      // Each request re-sends the shared system part, the whole history and everything in this
      // turn so far, since the model keeps no state between requests.
      req.add(SystemMessage.from(parts.shared()));
      req.addAll(messages);
      req.addAll(turn);
      ChatRequest.Builder builder = ChatRequest.builder().messages(req);
      if (!specs.isEmpty()) {
        builder.toolSpecifications(specs);
      }
      // A cancel between steps throws from checkCancelled, so the turn stops before sending the
      // next request.
      progress.checkCancelled();
      progress.step(step == 0 ? "Waiting for the model…" : "Waiting for the model (step " + (step + 1) + ")…");
      long started = System.nanoTime();
      ChatResponse response;
      try {
        response = call(model, builder.build(), progress);
      } catch (RuntimeException e) {
        // A chat too large for the model's context is compacted and the request retried, once.
        if (!compacted && Errors.contextOverflow(e) && !history.isEmpty()) {
          compacted = true;
          progress.step("The chat is too large for the model's context window");
          // The summary request goes without tools (empty specs, untooled replay). It is tried
          // only once per turn, and only when earlier turns exist to condense.
          if (compact(model, parts, List.of(), false, calls, progress)) {
            messages = history.messages(tooled);
            // The summary was asked for without tools; the retry goes back with them.
            context = attached(blocks, dropped, tooled);
            current = extras + context.text() + prompt;
            conversation = current(parts, current, images);
            turn.set(0, conversation);
            // Undoes the loop's increment, so the retried request does not use up one of the
            // allowed steps.
            step--;
            continue;
          }
        }
        // Any other failure, a second overflow or a failed compaction ends the send with the
        // exception; nothing from this turn reaches the history.
        throw e;
      }
      // ReportedCost.take() returns the cost reported during this request, because call() cleared
      // it before sending.
      CallUsage usage =
          CallUsage.from(response, model.defaultRequestParameters().modelName(), ReportedCost.take());
      calls.add(usage);
      progress.answered(usage, (System.nanoTime() - started) / 1_000_000_000L);
      progress.checkCancelled();
      AiMessage ai = response.aiMessage();
      // What this request sent plus its reply is what fills the context now; estimated when the
      // provider counted nothing.
      long requestTokens = usage.input() + usage.output();
      // For example, 90,000 input tokens plus 2,000 output tokens give 92,000. When the provider
      // reports 0 for both, History.tokens estimates the request and the reply instead.
      contextTokens = requestTokens > 0
          ? requestTokens
          : History.tokens(req) + History.tokens(List.of(ai));
      turn.add(ai);

      // A LENGTH finish reason means the reply stopped at the output token limit.
      boolean truncated = response.finishReason() == FinishReason.LENGTH;
      boolean barren = ai.text() == null || ai.text().isBlank();
      // The last call of a reply cut off at the output limit is incomplete. It is fed back as an
      // error rather than run; the calls before it are whole and run as usual.
      ToolExecutionRequest cutOffCall = null;
      // Only a cut-off reply with calls or with no text counts. A cut-off answer with text falls
      // through and is returned with a truncation note.
      if (truncated && (ai.hasToolExecutionRequests() || barren)) {
        cut++;
        counts.merge(CUT_OFF, 1, Integer::sum);
        if (!ai.hasToolExecutionRequests()) {
          // Nothing to hang a result on: the empty reply is replaced with a request to answer
          // briefly.
          turn.remove(turn.size() - 1);
          // The blank reply is removed and a user message is put in its place, so the next request
          // ends with a user turn asking for a short answer.
          turn.add(UserMessage.from(CUT_OFF_EMPTY));
          if (cut >= MAX_CUT_OFFS) {
            // On the second cut-off (MAX_CUT_OFFS is 2) the turn stops with a fixed message rather
            // than asking again.
            reply = cutOffStop(!changes.isEmpty());
          } else {
            progress.step("The model's reply was cut off at the output limit; asking for smaller steps…");
          }
          continue;
        }
        List<ToolExecutionRequest> requested = ai.toolExecutionRequests();
        // Only the last call can be incomplete; the calls before it were fully written and run
        // normally below.
        cutOffCall = requested.get(requested.size() - 1);
        progress.step(
            "The model's reply was cut off at the output limit; running the complete calls and asking for the rest in smaller steps…");
      }
      // No tools are offered, or the reply made no calls: this is a candidate final answer, which
      // may still be sent back by one of the three nudges below.
      if (specs.isEmpty() || !ai.hasToolExecutionRequests()) {
        // A blank answer becomes either a note that proposals are ready or EMPTY_REPLY, which
        // withOfferText may later replace with the offer text.
        reply = barren ? (changes.isEmpty() ? EMPTY_REPLY : "Proposed changes are ready for review.") : ai.text();
        if (truncated) {
          reply += "\n\n(This answer was cut off at the output limit.)";
        }
        // The pasted answer is kept in noted and the model is told to make proposals. When the
        // loop ends, noted is put ahead of the final reply.
        if (noted == null && pastedInsteadOfProposed(mode, tools, changes, reply, prompt)) {
          // Code in the answer leaves the user with text to retype. Kept, and the model told to
          // propose it over the files.
          noted = reply;
          reply = null;
          progress.step("Drafting the code from the answer as changes to review…");
          turn.add(UserMessage.from(DRAFT_NUDGE));
        } else if (!nudged && claimedProposal(mode, tools, changes, reply)) {
          // A proposal has to be made by a call, not promised in words.
          nudged = true;
          reply = null;
          progress.step("The answer said it proposed changes but none were made; asking for them…");
          turn.add(UserMessage.from(CLAIM_NUDGE));
        } else {
          // If the checks fail on what this turn proposed, the model is sent back to fix them,
          // up to MAX_CHECK_NUDGES times.
          List<Problem> open =
              fixChecks && mode.canEdit && tools != null && !changes.isEmpty() && checkNudges < MAX_CHECK_NUDGES
                  ? tools.problemsIntroduced()
                  : List.of();
          // Checks run only when fixing is on, the mode may edit, something was proposed and fewer
          // than two send-backs happened. An empty list means the answer stands and the loop ends
          // here.
          if (open.isEmpty()) {
            break;
          }
          checkNudges++;
          counts.merge(CHECKS_SENT_BACK, 1, Integer::sum);
          reply = null;
          progress.step(
              "The project checks still fail on the proposals ("
                  + open.size()
                  + (open.size() == 1 ? " problem" : " problems")
                  + "); asking the AI to fix them before it finishes…");
          // Masked, because the problems are sent to the model.
          turn.add(UserMessage.from(CHECKS_NUDGE.formatted(secrets.mask(null, MuleChecks.describe(open)).text())));
        }
        // Skips the tool handling, which only applies to replies that made calls. The loop
        // condition then ends the turn if reply is set, or sends the next request.
        continue;
      }

      // The text the model wrote next to an offer_changes call is kept, so withOfferText can put
      // it in front of a short final answer.
      if (ai.text() != null && !ai.text().isBlank()
          && ai.toolExecutionRequests().stream().anyMatch(c -> c.name().equals("offer_changes"))) {
        offered = ai.text().strip();
      }
      for (ToolExecutionRequest call : ai.toolExecutionRequests()) {
        // The truncated call is answered with CUT_OFF_CALL instead of being run, because every
        // call in the reply needs a matching result message.
        if (call == cutOffCall) {
          turn.add(ToolExecutionResultMessage.from(call, CUT_OFF_CALL));
          continue;
        }
        // Counts every call handled, refused ones included, but not the cut-off call.
        toolCalls++;
        boolean debug = DebugTools.handles(call.name());
        boolean weaving = DataWeaveTools.handles(call.name());
        boolean http = HttpTools.handles(call.name());
        boolean launching = LaunchTools.handles(call.name());
        boolean testing = MunitTools.handles(call.name());
        boolean skill = SkillTools.handles(call.name());
        boolean connector = ExchangeTools.handles(call.name());
        boolean external = McpTools.handles(call.name());
        // Each tool class claims its own names by its static handles; anything unclaimed is
        // described as a project tool.
        String callText =
            debug
                ? DebugTools.describe(call)
                : weaving
                    ? DataWeaveTools.describe(call)
                    : http
                        ? HttpTools.describe(call)
                        : launching
                            ? LaunchTools.describe(call)
                            : testing
                                ? MunitTools.describe(call)
                                : skill
                                    ? SkillTools.describe(call)
                                    : connector
                                        ? ExchangeTools.describe(call)
                                        : external
                                            ? McpTools.describe(call)
                                            : ProjectTools.describe(call);
        progress.step(callText);
        // Counters read before the call, so the notes after it report only what this call's result
        // hid.
        int before = secrets.total();
        int personalBefore = personal.total();
        boolean edit = ProjectTools.isEdit(call.name());
        String sameCall = signature(call);
        // A failed edit is looked up by its canonical signature, so an identical edit sent again
        // gets the earlier error without running.
        String prior = edit ? noEdit.get(sameCall) : null;
        // The count rises even for calls that are refused, so the third identical call, and every
        // later one, gets REPEATED_CALL.
        int repeats = repeated.merge(sameCall, 1, Integer::sum);
        // Hooks are asked only about a call that is about to run.
        boolean proceed = prior == null && repeats < MAX_IDENTICAL_CALLS;
        // PreToolUse runs only for a call that will actually be attempted; repeats and
        // known-failed edits skip the hook.
        String barred = proceed ? preToolUse(myHooks, call, turnDir, progress) : null;
        // The order of checks matters. A known-failed edit, a repeat and a hook block win over
        // everything; then each tool family runs only when its tools were built. A launch or test
        // call in a mode that may not change the app is refused by the mode, and any other unbuilt
        // family gets "not available now". Only Exchange results are masked here; the other tools
        // receive the mask themselves.
        String result =
            prior != null
                ? "ERROR: not run. You already sent this exact call this turn and it failed: "
                    + prior
                    + "\nChange the call or the approach instead of repeating it."
                : repeats >= MAX_IDENTICAL_CALLS
                    ? String.format(Locale.ROOT, REPEATED_CALL, repeats, call.name())
                    : barred != null
                        ? barred
                        : debug && debugTools != null
                            ? debugTools.execute(call)
                            : weaving && dataWeaveTools != null
                                ? dataWeaveTools.execute(call)
                                : http && httpTools != null
                                    ? httpTools.execute(call)
                                    : launching && launchTools != null
                                        ? launchTools.execute(call)
                                        : testing && munitTools != null
                                            ? munitTools.execute(call)
                                            : skill && skillTools != null
                                                ? skillTools.execute(call)
                                                : connector && exchangeTools != null
                                                    ? secrets.mask(null, exchangeTools.execute(call)).text()
                                                    : external && mcpTools != null
                                                        ? mcpTools.execute(call)
                                                        : (launching || testing) && !mode.canChangeApp
                                                            ? ChatMode.refused(mode.label
                                                                + " mode cannot run or stop the app or run tests. Agent or Diagnose mode can.")
                                                        : tools == null || debug || weaving || http
                                                                || launching || testing || skill || connector || external
                                                            ? "ERROR: " + call.name() + " is not available now."
                                                            : tools.execute(call);
        // PostToolUse sees only results of calls that ran or were attempted, not refusals by
        // repeat, earlier failure or hook.
        if (proceed && barred == null) {
          result = postToolUse(myHooks, call, result, turnDir, progress);
        }
        // Only edits that were actually attempted and returned an ERROR result are remembered;
        // refusals are not stored as failures.
        if (edit && proceed && barred == null && result.startsWith("ERROR")) {
          noEdit.put(sameCall, result);
        }
        // Mode refusals, MCP declines, repeats and hook blocks are counted under their own keys,
        // so the activity recap reports them separately from real tool use.
        String operation =
            barred != null
                    ? HOOK_BLOCKED
                    // Refusals by the mode, declines by the user and repeats are counted under
                    // their own keys rather than the tool's name.
                    : result.startsWith("NOT RUN IN THIS MODE (not a failure of your call; do not retry it):")
                        ? MODE_REFUSED
                        : result.equals("DECLINED BY THE USER (not a failure of your call): the user did not allow this change. Do not call it again unless the user asks; say what it would have done instead.")
                            ? "mcp_declined"
                            : result.startsWith(REPEATED_START) ? REPEATED : call.name();
        // Each call counts once under the chosen key, for example two read_file calls and one
        // repeat give read_file=2 and (repeated)=1.
        counts.merge(operation, 1, Integer::sum);
        int hidden = secrets.total() - before;
        if (hidden > 0) {
          progress.step(
              "Hid "
                  + hidden
                  + (hidden == 1 ? " secret value" : " secret values")
                  + " before sending");
        }
        notePersonal(progress, personal.total() - personalBefore);
        // The results are added in the order of the calls, after the AI message that requested
        // them, which is the order the next request replays.
        turn.add(ToolExecutionResultMessage.from(call, result));
      }
      // A call_endpoint that stopped at a breakpoint makes the debug tools available for the rest
      // of the turn, with the system prompt rebuilt to match.
      if (debugTools == null
          && liveDebug != null
          && liveDebug.current() != null
          && ai.toolExecutionRequests().stream().anyMatch(t -> "call_endpoint".equals(t.name()))) {
        // Needs a call_endpoint in this step and a current debug event; it happens at most once,
        // since debugTools is then set.
        debugTools = new DebugTools(liveDebug, secrets, personalMask);
        specs.addAll(DebugTools.SPECIFICATIONS);
        parts =
            Prompts.systemParts(
                mode,
                project == null ? null : project.name(),
                capAgents.text(),
                capInstructions.text(),
                capMemory.text(),
                true,
                dataWeaveTools != null,
                httpTools != null,
                false,
                false,
                capHttp.text(),
                capRules.text(),
                skills);
        parts = withNotes(parts, switchNotes);
        conversation = current(parts, current, images);
        turn.set(0, conversation);
        progress.step("Studio's debugger stopped during the call; the AI can now look at the event");
      }
      // A cut-off reply whose calls ran still counts toward the limit; at the second one the turn
      // stops after its results are recorded.
      if (cutOffCall != null && cut >= MAX_CUT_OFFS) {
        reply = cutOffStop(!changes.isEmpty());
      }
    }
    if (reply == null) {
      // Reached only when the steps ran out with no reply. STEP_LIMIT is recorded in the counts,
      // so Turn.stoppedAtLimit reports it.
      reply = "Paused after " + limit + " steps before the model finished."
          + (changes.isEmpty() ? "" : " What it proposed so far is ready to review.")
          + " Continue to let it carry on from where it stopped.";
      counts.put(STEP_LIMIT, 1);
    }
    // The answer that pasted code instead of proposing it stays, ahead of what followed.
    if (noted != null) {
      // Without proposals the pasted answer alone is the reply, because the follow-up text adds
      // nothing the user can review.
      reply = changes.isEmpty() ? noted : noted + "\n\n" + reply;
    }
    // The offer text leads a short answer; notes the model echoed from the history are removed.
    reply = withoutEchoedNotes(withOfferText(reply, offered));
    // The history marks the files as proposed rather than changed; the edits themselves are not
    // copied into it.
    String remembered =
        changes.isEmpty()
            ? reply
            : reply
                + "\n\n[Proposed for review: "
                + String.join(", ", changes.all().stream().map(f -> f.path()).toList())
                + "]";
    // What was offered is in the history too, marked as an offer rather than done.
    var offers = tools == null ? List.<ChangeOffer>of() : tools.offers();
    // Offers are recorded in the history text through ChangeOffer.remembered, so a later turn sees
    // them as offered, not made.
    if (!offers.isEmpty()) {
      remembered += "\n\n" + ChangeOffer.remembered(offers);
    }
    // A recap of this turn's work, so a later turn knows what was done.
    remembered +=
        "\n\n[What you did this turn: "
            + new Turn(reply, changes, toolCalls, calls, counts, List.of(), offers, null, List.of(), 0)
                .activity()
            + "]";
    // The history stores the replayed messages, the user text with queued notes and the annotated
    // reply, plus the attachments sent in full, so the next turn's attached() can spot unchanged
    // files.
    history.add(
        new History.Exchange(asSent(turn, reply), note, remembered), context.inFull());
    // Set only after a completed turn, so a turn that throws does not count as a mode the model
    // saw.
    lastMode = mode;
    // The user's Stop hook is told the turn finished; its problems are reported.
    if (myHooks.has(Hooks.Event.STOP) && !progress.isCancelled()) {
      // The Stop hook gets the final reply with stop_hook_active false; it does not run when the
      // turn was cancelled.
      var in = Hooks.input(Hooks.Event.STOP, sessionId, turnDir);
      in.put("last_assistant_message", reply);
      in.put("stop_hook_active", false);
      var outcome = myHooks.run(Hooks.Event.STOP, null, in, turnDir, progress::isCancelled);
      hookProblems(progress, Hooks.Event.STOP, outcome);
    }
    // The problems the proposals introduce, checked only when something changed.
    List<Problem> left = tools == null || changes.isEmpty() ? List.of() : tools.problemsIntroduced();
    FollowUpAsk ask = tools == null ? null : tools.ask();
    List<TodoItem> todos = tools == null ? List.of() : tools.todos();
    // masked counts every secret hidden since beforeMask, including those in tool results, so it
    // can exceed the "Hid … in your message" note.
    return new Turn(reply, changes, toolCalls, calls, counts, left, offers, ask, todos,
        secrets.total() - beforeMask);
  }

  /**
   * The user's PreToolUse hook speaking for this tool. Returns null when the call may run; a block
   * reason is handed to the model as the result.
   */
  private String preToolUse(
      Hooks myHooks, ToolExecutionRequest call, Path dir, Progress progress) {
    // Without a PreToolUse hook every call may run.
    if (!myHooks.has(Hooks.Event.PRE_TOOL_USE)) {
      return null;
    }
    var in = Hooks.input(Hooks.Event.PRE_TOOL_USE, sessionId, dir);
    in.put("tool_name", call.name());
    // The arguments are handed over through Hooks.toolInput rather than as a raw string; a missing
    // call id becomes an empty string.
    in.set("tool_input", Hooks.toolInput(call.arguments()));
    in.put("tool_use_id", call.id() == null ? "" : call.id());
    var outcome =
        myHooks.run(Hooks.Event.PRE_TOOL_USE, call.name(), in, dir, progress::isCancelled);
    hookProblems(progress, Hooks.Event.PRE_TOOL_USE, outcome);
    if (!outcome.blocked()) {
      return null;
    }
    progress.step("Your PreToolUse hook blocked " + call.name() + ": " + outcome.reason());
    // The block reason is masked before it becomes the call's result, because the result is sent
    // to the model.
    return HOOK_BLOCKED_CALL + secrets.mask(null, outcome.reason()).text();
  }

  /** The user's PostToolUse hook on the result of a call that ran; {@code result} when none speaks. */
  private String postToolUse(
      Hooks myHooks, ToolExecutionRequest call, String result, Path dir, Progress progress) {
    // Without a PostToolUse hook the result passes through unchanged.
    if (!myHooks.has(Hooks.Event.POST_TOOL_USE)) {
      return result;
    }
    var in = Hooks.input(Hooks.Event.POST_TOOL_USE, sessionId, dir);
    in.put("tool_name", call.name());
    in.set("tool_input", Hooks.toolInput(call.arguments()));
    in.put("tool_response", result);
    in.put("tool_use_id", call.id() == null ? "" : call.id());
    var outcome =
        myHooks.run(Hooks.Event.POST_TOOL_USE, call.name(), in, dir, progress::isCancelled);
    hookProblems(progress, Hooks.Event.POST_TOOL_USE, outcome);
    // Copied into a new list so the block reason can be added without changing the outcome's own
    // list.
    var said = new ArrayList<>(outcome.context());
    // A block cannot undo a call that already ran; its reason is added as a comment instead.
    if (outcome.blocked()) {
      // The call has already run, so a block cannot stop it; the reason is appended to the result
      // as a comment.
      said.add(outcome.reason());
    }
    if (said.isEmpty()) {
      return result;
    }
    progress.step("Your PostToolUse hook commented on " + call.name());
    // Masked like everything else sent to the model.
    return result + "\n\n" + HOOK_NOTE.formatted(Hooks.Event.POST_TOOL_USE.wire)
        + secrets.mask(null, String.join("\n\n", said)).text();
  }

  /** Reports each problem a hook had; the turn carries on without it. */
  private static void hookProblems(Progress progress, Hooks.Event event, Hooks.Outcome outcome) {
    // Each problem becomes its own progress step; the caller continues whatever the hook reported.
    for (String problem : outcome.problems()) {
      progress.step("A " + event.wire + " hook did not work (" + problem + "); carrying on without it");
    }
  }

  /**
   * The current user message: the per-request notes, then the text, with any images attached.
   * Images ride along with the current request only.
   */
  private static UserMessage current(
      Prompts.SystemParts parts, String current, List<ImageContent> images) {
    // The per-request notes (mode and model switch notes among them) lead the text and are not
    // kept in the history.
    String text = Prompts.forRequest(parts.perRequest()) + current;
    if (images.isEmpty()) {
      return UserMessage.from(text);
    }
    // Images go first and the text last in the same message; with no images a plain text message
    // is sent.
    List<Content> contents = new ArrayList<>(images);
    contents.add(TextContent.from(text));
    return UserMessage.from(contents);
  }

  /**
   * The attachments for what is about to be sent, and the full text of each file sent in full. A
   * file the history already holds unchanged is represented by a line naming it when tools can
   * read it; dropped attachments are named.
   */
  private Attached attached(List<Block> blocks, List<String> dropped, boolean tooled) {
    // Rebuilt when the overflow retry changes the history, since hasAttached may then give a
    // different answer.
    StringBuilder text = new StringBuilder();
    Map<String, String> inFull = new HashMap<>();
    for (Block block : blocks) {
      // The full text is sent for images, when there are no tools to read files, or when the
      // history does not hold this label with identical text; otherwise a line naming the
      // unchanged attachment stands in for it.
      if (block.image() || !tooled || !history.hasAttached(block.label(), block.text())) {
        text.append(block.text());
        if (!block.image()) {
          inFull.put(block.label(), block.text());
        }
      } else {
        text.append(Prompts.unchangedAttachment(block.label()));
      }
    }
    // The dropped labels are listed after the attachments that went out, so the model knows they
    // exist and can read them with tools.
    if (!dropped.isEmpty()) {
      text.append("NOT ATTACHED (too large to send together; read them with tools if needed): ")
          .append(String.join(", ", dropped))
          .append("\n\n");
    }
    return new Attached(text.toString(), inFull);
  }

  /** The notes appended to the per-request system block. */
  private static Prompts.SystemParts withNotes(Prompts.SystemParts parts, String notes) {
    // The existing per-request text is stripped before the notes are added, so the notes' leading
    // blank line does not add to trailing whitespace.
    return notes.isEmpty()
        ? parts
        : new Prompts.SystemParts(parts.shared(), parts.perRequest().strip() + notes);
  }

  /** Ends the history with the reply actually shown to the user; a follow-up must see what was said. */
  private static List<ChatMessage> asSent(List<ChatMessage> turn, String reply) {
    // Copies the turn so the history gets its own list.
    List<ChatMessage> messages = new ArrayList<>(turn);
    // When the turn ends with a final answer, that message is kept. If it was blank it is replaced
    // with the shown fallback; otherwise the model's own text stays even when the shown reply
    // added offer text or notes.
    if (messages.get(messages.size() - 1) instanceof AiMessage last && !last.hasToolExecutionRequests()) {
      // When the body was empty the UI showed a fallback message; the history must show it too.
      if (last.text() == null || last.text().isBlank()) {
        messages.set(messages.size() - 1, AiMessage.from(reply));
      }
      return messages;
    }
    // When the turn ended on a tool result or a sent-back user message (step limit, cut-off stop),
    // the shown reply is added as a closing AI message.
    messages.add(AiMessage.from(reply));
    return messages;
  }

  /** Whether the conversation, as it stands, is about to overflow the model's context window. */
  private boolean needsCompaction(ChatModel model) {
    // With no history there is nothing to condense, whatever the last request used.
    if (history.isEmpty()) {
      return false;
    }
    // For example, a window of 200,000 tokens compacts once the last request filled 170,000 or
    // more.
    return contextTokens >= COMPACT_AT * ContextWindow.of(model.defaultRequestParameters().modelName());
  }

  /**
   * Replaces the earliest turns of the history with a summary the model writes, so the next
   * request fits. Returns whether anything was condensed; false when there is nothing to
   * summarise, the request fails or the model writes no summary.
   */
  private boolean compact(
      ChatModel model,
      Prompts.SystemParts parts,
      List<ToolSpecification> specs,
      boolean tooled,
      List<CallUsage> calls,
      Progress progress) {
    // The number of earliest turns History picks; with nothing to condense, compaction is skipped
    // and reports false.
    int condensed = history.toSummarise();
    if (condensed == 0) {
      return false;
    }
    // The larger of the measured and the estimated size is reported as the starting size.
    long was = Math.max(contextTokens, history.tokens());
    progress.step(
        "Compacting the chat: summarising "
            + (condensed == 1 ? "the earliest turn" : "the earliest " + condensed + " turns")
            + " to stay within the model's context window…");
    List<ChatMessage> req = new ArrayList<>();
    req.add(SystemMessage.from(parts.shared()));
    // The summary request replays the whole history under the shared system part, then asks for
    // the summary; the current turn is not included.
    req.addAll(history.messages(tooled));
    req.add(UserMessage.from(Prompts.compact()));
    ChatRequest.Builder builder = ChatRequest.builder().messages(req);
    if (!specs.isEmpty()) {
      builder.toolSpecifications(specs);
    }
    String summary;
    try {
      long started = System.nanoTime();
      ChatResponse response = call(model, builder.build(), progress);
      CallUsage usage =
          CallUsage.from(response, model.defaultRequestParameters().modelName(), ReportedCost.take());
      calls.add(usage);
      progress.answered(usage, (System.nanoTime() - started) / 1_000_000_000L);
      summary = response.aiMessage().text();
    } catch (RuntimeException e) {
      // A failed summary leaves the chat uncompacted rather than the turn unanswered.
      progress.checkCancelled();
      progress.step("Could not compact the chat (" + Errors.describe(e) + "); sending it as it is");
      return false;
    }
    progress.checkCancelled();
    // A blank summary leaves the history untouched; condensing into nothing would lose those
    // turns.
    if (summary == null || summary.isBlank()) {
      progress.step("The model wrote no summary, so the chat was not compacted");
      return false;
    }
    // Afterwards contextTokens becomes the history's own estimate, so needsCompaction tests the
    // compacted size next time.
    history.compact(condensed, summary);
    contextTokens = history.tokens();
    progress.step(
        "Compacted the chat from about "
            + ContextWindow.tokens(was)
            + " to about "
            + ContextWindow.tokens(contextTokens)
            + " tokens");
    return true;
  }

  /** One request, retried after a wait when the failure is one that time may cure. */
  private static ChatResponse call(ChatModel model, ChatRequest request, Progress progress) {
    // The loop ends only by returning a response or throwing; retryWait decides whether another
    // attempt is made.
    for (int attempt = 0; ; attempt++) {
      // Clears any cost reported before this request.
      ReportedCost.take();
      if (model instanceof StreamingChat streaming) {
        // A streaming model reports what arrives as it arrives.
        streaming.progress(progress);
      }
      progress.receiving(model instanceof StreamingChat ? WAITING_FOR_DATA : "Waiting for the answer…");
      try {
        return model.chat(request);
      } catch (RuntimeException e) {
        // No wait once three retries are used or the user cancelled; the failure is then rethrown.
        Duration wait = attempt < MAX_RETRIES && !progress.isCancelled() ? retryWait(e, attempt) : null;
        if (wait == null) {
          throw e;
        }
        // The count shows the coming attempt out of four, for example "2 of 4" before the first
        // retry; a wait under a second is shown as 1 s.
        progress.step(
            AutoRouter.shortReason(e)
                + "; trying again in "
                + Math.max(1, wait.toSeconds())
                + " s (" + (attempt + 2) + " of " + (MAX_RETRIES + 1) + ")…");
        // Waits between attempts in a way a cancel can interrupt.
        pause(wait, progress);
      }
    }
  }

  /**
   * How long to wait before trying again, or null when this failure is not retried. The server's
   * wait is honoured only up to {@link #MAX_RETRY_AFTER}.
   */
  static Duration retryWait(Throwable error, int attempt) {
    // A client timeout is not retried.
    if (!AutoRouter.retryable(error)
        || Errors.find(error, HttpTimeoutException.class) != null) {
      return null;
    }
    // Doubles per attempt: 2, 4 and 8 s for attempts 0 to 2 with the defaults, then capped at
    // maxRetryWait.
    Duration backoff = firstRetryWait.multipliedBy(1L << attempt);
    if (backoff.compareTo(maxRetryWait) > 0) {
      backoff = maxRetryWait;
    }
    // A server-asked wait shorter than the backoff is raised to the backoff. For example, at
    // attempt 1 an ask of 30 s gives 30 s, an ask of 3 s gives 4 s, and an ask of 90 s ends the
    // retries.
    Duration asked = Errors.classify(error, null).retryAfter();
    if (asked == null) {
      return backoff;
    }
    // A server-asked wait never shortens the backoff; one past the maximum ends the retries.
    return asked.compareTo(MAX_RETRY_AFTER) > 0 ? null
        : asked.compareTo(backoff) > 0 ? asked : backoff;
  }

  /** Sleeps in short slices so a cancel still stops the wait. */
  private static void pause(Duration wait, Progress progress) {
    // Measured on the monotonic clock, so a wall-clock change cannot stretch or shorten the wait.
    long until = System.nanoTime() + wait.toNanos();
    while (System.nanoTime() < until) {
      progress.checkCancelled();
      try {
        // Slices of at most 250 ms and at least 1 ms, so a cancel is noticed within about a
        // quarter second.
        Thread.sleep(Math.min(250, Math.max(1, (until - System.nanoTime()) / 1_000_000)));
      } catch (InterruptedException e) {
        // The interrupt flag is restored before the interruption is turned into a cancellation.
        Thread.currentThread().interrupt();
        throw new CancellationException("Cancelled.");
      }
    }
  }

  /** Sets the retry waits, for tests. */
  public static void retryWaits(Duration first, Duration max) {
    // Not atomic: another retry reading both fields meanwhile may see the new first wait with the
    // old maximum.
    firstRetryWait = first;
    maxRetryWait = max;
  }

  /**
   * The call's name and its arguments with JSON key order and spacing normalised, so the same call
   * written differently is still recognised as a repeat.
   */
  static String signature(ToolExecutionRequest call) {
    String arguments = call.arguments() == null ? "" : call.arguments();
    try {
      // Parsing and writing back sorts the map keys and drops the spacing, so {"b":1, "a":2} and
      // {"a":2,"b":1} give the same signature. Null arguments become an empty string.
      arguments = CANONICAL.writeValueAsString(CANONICAL.readValue(arguments, Object.class));
    } catch (Exception ignored) {
      // Not JSON: compared as written.
    }
    return call.name() + "\n" + arguments;
  }

  /** An attachment as rendered for the prompt, and whether it is an image. */
  private record Block(String label, String text, boolean image) {}

  /** What the present message carries and the full text of each file sent in full. */
  private record Attached(String text, Map<String, String> inFull) {}

  /**
   * What the last request filled, as the provider counted it, or an estimate when it counted
   * nothing. Zero before a request has been sent.
   */
  public long contextTokens() {
    return contextTokens;
  }

  /** The chat is compacted before the next request, whatever the footprint. */
  public void compactBeforeNext() {
    compactNext = true;
  }

  /** Whether there is enough conversation to compact. */
  public boolean canCompact() {
    // True with more than one exchange, or with one whose estimate exceeds 20,000 tokens.
    return history.size() > 1 || history.tokens() > 20_000;
  }

  /** The ending when the replies keep being cut off, instead of requesting them forever. */
  static String cutOffStop(boolean proposed) {
    // Names MAX_CUT_OFFS, so the message keeps matching the limit sendLocked uses.
    return "Stopped: the model's replies were cut off at the output limit "
        + MAX_CUT_OFFS + " times, so it could not finish."
        + (proposed ? " What it proposed so far is ready to review." : "")
        + " Ask for fewer changes at a time.";
  }

  private static void notePersonal(Progress progress, int hidden) {
    // Silent when nothing was hidden.
    if (hidden > 0) {
      progress.step(
          "Hid "
              + hidden
              + (hidden == 1 ? " email address or phone number" : " email addresses or phone numbers")
              + " from the live event before sending");
    }
  }

  private static List<String> drain(Queue<String> queue) {
    List<String> found = new ArrayList<>();
    String next;
    // Polls until empty; a note added meanwhile is either taken now or waits for the next drain,
    // and is never lost.
    while ((next = queue.poll()) != null) {
      found.add(next);
    }
    return found;
  }

  /**
   * Whether the turn is about MUnit tests: asked about in words, or with a file attached from the
   * test source tree.
   */
  public static boolean wantsMunit(String prompt, List<Attachment> attachments) {
    // The prompt check is case-insensitive and matches phrases such as "rerun the failing tests"
    // or "test suites".
    if (prompt != null && ASKS_FOR_MUNIT.matcher(prompt).find()) {
      return true;
    }
    if (attachments == null) {
      return false;
    }
    for (Attachment attached : attachments) {
      String path = attached.path();
      // Backslashes are turned into slashes first, so Windows-style paths also match the test
      // folder.
      if (path != null && path.replace('\\', '/').contains("src/test/munit/")) {
        return true;
      }
    }
    return false;
  }

  /** Asked about in words, or arrived with as problems about it or as application-types.xml. */
  public static boolean wantsMetadata(String prompt, List<Attachment> attachments) {
    if (prompt != null && ASKS_ABOUT_METADATA.matcher(prompt).find()) {
      return true;
    }
    // A null list is treated as empty. A PROBLEMS attachment counts only when its text mentions
    // metadata or warnings.
    for (Attachment attached : (attachments == null ? List.<Attachment>of() : attachments)) {
      if (attached.kind() == Attachment.Kind.PROBLEMS
          && attached.content() != null && ASKS_ABOUT_METADATA.matcher(attached.content()).find()) {
        return true;
      }
      String path = attached.path();
      // Matches any path ending in that file name, whatever folder it is in.
      if (path != null && path.endsWith("application-types.xml")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether {@code answer} holds project code the user asked to have applied when nothing was
   * proposed. A question about the code may be answered with it; an instruction may not.
   */
  static boolean pastedInsteadOfProposed(
      ChatMode mode, ProjectTools tools, ChangeSet changes, String answer, String prompt) {
    String asked = prompt.toLowerCase(Locale.ROOT);
    return mode.canEdit
        && tools != null
        && changes.isEmpty()
        && tools.offers().isEmpty()
        && CodeBlocks.hasProjectCode(answer)
        && ASKS_FOR_CHANGE.matcher(asked).find()
        && !ASKS_A_QUESTION.matcher(asked).find();
  }

  /** Whether an answer that says changes were proposed did not actually propose any. */
  static boolean claimedProposal(ChatMode mode, ProjectTools tools, ChangeSet changes,
      String answer) {
    return mode.canEdit
        && tools != null
        && changes.isEmpty()
        && CLAIMS_PROPOSED.matcher(answer).find();
  }

  /**
   * {@code answer} without the session's own notes the model echoed. A reply that is nothing but
   * the echo keeps it: a silent reply is worse than an odd one.
   */
  public static String withoutEchoedNotes(String answer) {
    // Only whole lines holding nothing but a bracketed session note are removed, blank-padded ones
    // included.
    String stripped = ECHOED_NOTE.matcher(answer).replaceAll("").strip();
    return stripped.isEmpty() ? answer : stripped;
  }

  /**
   * {@code answer} with the text that came with the offer put in front when the answer does not
   * already hold it and is short; the offer text alone replaces an empty reply.
   */
  public static String withOfferText(String answer, String offers) {
    // No offer text, or an answer already containing it, leaves the answer unchanged.
    if (offers == null || answer.contains(offers)) {
      return answer;
    }
    if (answer.equals(EMPTY_REPLY)) {
      return offers;
    }
    // For example, with 300 characters of offer text the bound is min(200, 150) = 150, so an
    // answer shorter than 150 characters after stripping is prefixed with the offer text.
    return answer.strip().length() < Math.min(200, offers.length() / 2)
        ? offers + "\n\n" + answer
        : answer;
  }

  /** The conversation in the form it is stored in. */
  public List<ChatRecord.Message> savedHistory() {
    // Reads History's stored form; no masking or unmasking happens here.
    return history.saved();
  }

  /** Replaces the conversation with a restored one; nothing is asked of the model to do it. */
  public synchronized void restore(List<ChatRecord.Message> saved) {
    // Restoring first runs clear(), so masks, queued notes, lastMode and the generation are reset
    // along with the history.
    clear();
    if (saved == null) {
      return;
    }
    history.restore(saved);
    contextTokens = history.tokens();
  }

  /** Drops the most recent exchange, for a retry, and returns what was asked. */
  public synchronized String dropLastExchange() {
    // contextTokens is re-estimated from what remains, so the compaction test reflects the shorter
    // history.
    String prompt = history.dropLast();
    contextTokens = history.tokens();
    return prompt;
  }

  /** The most recent prompt kept in the history. */
  public synchronized String lastUserPrompt() {
    return history.lastUser();
  }

  /** A review of the earlier turns' proposals, sent with the next turn's request. */
  public void noteReview(String note) {
    reviewNotes.add(note);
  }

  /**
   * A turn the user stopped before the model answered. The model is told with the next request,
   * so it does not assume the cancelled request was done.
   */
  public void noteCancelled(String prompt) {
    // Masked: the prompt is re-sent to the model as text.
    String said = secrets.mask(null, prompt).text();
    // Cut to 200 characters plus an ellipsis, so a long cancelled prompt does not fill the next
    // request.
    if (said.length() > 200) {
      said = said.substring(0, 200) + "…";
    }
    cancelNotes.add(
        "NOTE: The user cancelled an earlier request before you answered (\"" + said
            + "\"). Nothing from it was kept; do not assume it was done.");
  }

  /** Starts over: empties the history, the masks and the queued notes. */
  public synchronized void clear() {
    // Late results still in flight belong to the discarded history and are dropped.
    generation.incrementAndGet();
    // The generation is advanced first, so sinks made before this call stop adding notes, and then
    // any note already queued is discarded.
    lateNotes.clear();
    history.clear();
    lastMode = null;
    contextTokens = 0;
    compactNext = false;
    secrets.clear();
    personal.clear();
    reviewNotes.clear();
    cancelNotes.clear();
  }

  /** One send's outcome: the model's reply, what was proposed this turn, and what was done. */
  public record Turn(
      String text,
      ChangeSet changes,
      int toolCalls,
      List<CallUsage> calls,
      Map<String, Integer> toolCounts,
      List<Problem> problems,
      List<ChangeOffer> offers,
      FollowUpAsk ask,
      List<TodoItem> todos,
      int masked) {

    /** What the turn did, as a plain English recap. */
    public String activity() {
      // Builds the recap clause by clause from the counts, in a fixed order; each clause appears
      // only when its count or condition is non-zero.
      List<String> said = new ArrayList<>();
      if (masked > 0) {
        said.add("hid " + plural(masked, "secret value") + " from the model");
      }
      int listed = toolCounts.getOrDefault("list_files", 0);
      int read = toolCounts.getOrDefault("read_file", 0);
      // Edit and write attempts are summed only to report edits that left nothing proposed.
      int changed = toolCounts.getOrDefault("edit_file", 0)
          + toolCounts.getOrDefault("write_file", 0);
      int proposed = changes.all().size();
      if (listed > 0) said.add("listed " + plural(listed, "folder"));
      if (read > 0) said.add("read " + plural(read, "file"));
      int found = toolCounts.getOrDefault("search_files", 0);
      if (found > 0) {
        said.add("searched the project " + (found == 1 ? "once" : found + " times"));
      }
      if (toolCounts.getOrDefault("connector_reference", 0) > 0) {
        said.add("looked up connector details");
      }
      if (toolCounts.getOrDefault("check_project", 0) > 0) {
        said.add("ran the project checks");
      }
      int searched = toolCounts.getOrDefault("search_connectors", 0);
      if (searched > 0) {
        said.add("searched Exchange for connectors " + (searched == 1 ? "once" : searched + " times"));
      }
      int looked = toolCounts.getOrDefault("mcp_find_tools", 0);
      if (looked > 0) {
        said.add("looked up MCP tools " + (looked == 1 ? "once" : looked + " times"));
      }
      int invoked = toolCounts.getOrDefault("mcp_call", 0);
      if (invoked > 0) {
        said.add("called MCP tools " + (invoked == 1 ? "once" : invoked + " times"));
      }
      int refused = toolCounts.getOrDefault("mcp_declined", 0);
      if (refused > 0) {
        said.add("you declined " + plural(refused, "MCP change"));
      }
      int loaded = toolCounts.getOrDefault("use_skill", 0);
      if (loaded > 0) {
        said.add("loaded skills " + (loaded == 1 ? "once" : loaded + " times"));
      }
      int sent = toolCounts.getOrDefault(CHECKS_SENT_BACK, 0);
      if (sent > 0) {
        said.add("sent failing checks back to the AI " + (sent == 1 ? "once" : sent + " times"));
      }
      int evaluated = toolCounts.getOrDefault("evaluate_at_breakpoint", 0);
      if (evaluated > 0) {
        said.add("evaluated " + plural(evaluated, "expression") + " at the breakpoint");
      }
      int expanded = toolCounts.getOrDefault("expand_field", 0);
      if (expanded > 0) {
        said.add("loaded " + plural(expanded, "field") + " from the debugger");
      }
      int ran = toolCounts.getOrDefault("run_dataweave", 0);
      if (ran > 0) {
        said.add("ran DataWeave " + (ran == 1 ? "once" : ran + " times"));
      }
      int checked = toolCounts.getOrDefault("validate_dataweave", 0);
      if (checked > 0) {
        said.add("checked DataWeave " + (checked == 1 ? "once" : checked + " times"));
      }
      if (toolCounts.getOrDefault("list_endpoints", 0) > 0) {
        said.add("found the app's endpoints");
      }
      int called = toolCounts.getOrDefault("call_endpoint", 0);
      if (called > 0) {
        said.add("called the app " + (called == 1 ? "once" : called + " times"));
      }
      if (toolCounts.getOrDefault("read_console", 0) > 0) {
        said.add("read the app's console");
      }
      int started = toolCounts.getOrDefault("run_app", 0);
      if (started > 0) {
        said.add("started the app" + (started == 1 ? "" : " " + started + " times"));
      }
      if (toolCounts.getOrDefault("stop_app", 0) > 0) {
        said.add("stopped the app");
      }
      int tests = toolCounts.getOrDefault("run_munit", 0);
      if (tests > 0) {
        said.add("ran the MUnit tests" + (tests == 1 ? "" : " " + tests + " times"));
      }
      int docs = toolCounts.getOrDefault("fetch_docs", 0);
      if (docs > 0) {
        said.add("read " + plural(docs, "docs page"));
      }
      // Edits that left nothing proposed are reported as not applied.
      if (proposed > 0) {
        // Proposals counted here are files in the ChangeSet, not edit calls: three edits to one
        // file give "proposed changes to 1 file".
        said.add("proposed changes to " + plural(proposed, "file"));
      } else if (changed > 0) {
        said.add("tried " + plural(changed, "edit") + " that did not apply");
      }
      if (!offers.isEmpty()) {
        said.add("offered " + plural(offers.size(), "change"));
      }
      if (ask != null) {
        said.add("asked a follow-up");
      }
      if (!todos.isEmpty()) {
        long finished = todos.stream()
            .filter(t -> t.status() == TodoItem.Status.COMPLETED)
            .count();
        said.add("tracked " + todos.size() + " tasks (" + finished + " done)");
      }
      int outside = toolCounts.getOrDefault(MODE_REFUSED, 0);
      if (outside > 0) {
        said.add("skipped " + plural(outside, "call") + " this mode does not allow");
      }
      int over = toolCounts.getOrDefault(REPEATED, 0);
      if (over > 0) {
        said.add("refused " + plural(over, "repeated call"));
      }
      int guarded = toolCounts.getOrDefault(HOOK_BLOCKED, 0);
      if (guarded > 0) {
        said.add("your hooks blocked " + plural(guarded, "call"));
      }
      int overflowed = toolCounts.getOrDefault(CUT_OFF, 0);
      if (overflowed > 0) {
        said.add("hit the output limit " + (overflowed == 1 ? "once" : overflowed + " times"));
      }
      if (stoppedAtLimit()) {
        said.add("paused at the step limit");
      }
      // With no clause at all, for example a plain answer with no tools and no masking, the recap
      // says "answered directly".
      return said.isEmpty() ? "answered directly" : String.join(", ", said);
    }

    /** Whether this turn stopped at the step limit rather than answering. */
    public boolean stoppedAtLimit() {
      // sendLocked puts STEP_LIMIT into the counts only when the loop ran out of steps, so the
      // key's presence is the signal.
      return toolCounts.containsKey(STEP_LIMIT);
    }

    private static String plural(int n, String noun) {
      // Adds a plain "s" unless n is 1; 0 gives "0 files", although callers here only pass
      // positive counts.
      return n + " " + noun + (n == 1 ? "" : "s");
    }
  }
}
