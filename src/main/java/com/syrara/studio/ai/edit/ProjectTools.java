/*
 * Exposes a fixed set of agent tools over a Mule project: reading, listing and searching files,
 * looking up connectors, running static checks, proposing edits, and recording offers, a follow-up
 * question and a task list. execute parses each request's JSON arguments and dispatches by tool
 * name; every failure comes back as a returned string, never as an exception. Reads and searches
 * see the file as it would stand with pending proposals applied, through current, and pass through
 * SecretMask before anything is shown. Edits and writes go through stage, which records the
 * proposal in the ChangeSet and then compares check results against a baseline computed once from
 * the unchanged project. Offers, the question, the task list, the baseline and the DataWeave
 * result cache are per-instance state that lasts across calls.
 */
package com.syrara.studio.ai.edit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.check.MuleChecks;
import com.syrara.studio.ai.check.Problem;
import com.syrara.studio.ai.connector.ConnectorCatalog;
import com.syrara.studio.ai.dataweave.DataWeaveCli;
import com.syrara.studio.ai.dataweave.ScriptChecks;
import com.syrara.studio.ai.llm.ChatMode;
import com.syrara.studio.ai.llm.SecretMask;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonArraySchema;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.model.chat.request.json.JsonStringSchema;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Holds per-conversation state (offers, question, task list, check baseline, DataWeave cache) in
 * plain fields and collections with no synchronization, so one instance serves one agent's calls.
 */
public final class ProjectTools {

    /**
     * Shared Jackson mapper, used only to parse tool arguments, in execute and in the static
     * describe and searchTarget.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Maximum characters read returns; longer masked content is cut at this length and a note
     * giving the limit is appended.
     */
    private static final int READ_LIMIT = 60_000;
    /**
     * Maximum paths list prints; list asks ProjectFiles for one more than this so it can tell
     * whether more exist.
     */
    private static final int LIST_LIMIT = 300;
    /**
     * Maximum matching lines search reports across all files; reaching it stops the scan.
     */
    private static final int SEARCH_LIMIT = 100;
    /**
     * Matched lines longer than this many characters are cut and end with an ellipsis.
     */
    private static final int SEARCH_LINE_LIMIT = 300;
    /** At most this many files are listed for a search. */
    private static final int SEARCH_FILES = 5_000;

    /** The tools the agent can call. */
    public static final List<ToolSpecification> SPECIFICATIONS = List.of(
            ToolSpecification.builder()
                    .name("list_files")
                    .description("List project files under a directory, recursively. "
                            + "Use \"\" for the project root.")
                    .parameters(JsonObjectSchema.builder()
                            .addStringProperty("directory",
                                    "Project-relative directory, e.g. src/main/mule")
                            .required("directory")
                            .build())
                    .build(),
            ToolSpecification.builder()
                    .name("read_file")
                    .description("Read a project file. Returns your pending proposal for "
                            + "it if you already changed it.")
                    .parameters(JsonObjectSchema.builder()
                            .addStringProperty("path",
                                    "Project-relative file path, e.g. src/main/mule/api.xml")
                            .required("path")
                            .build())
                    .build(),
            ToolSpecification.builder()
                    .name("search_files")
                    .description("Search the text of project files with a regular expression "
                            + "(case-insensitive) and get each matching line with its file and "
                            + "line number. Use it to find where a flow, config, property, path "
                            + "or DataWeave function is defined or used, instead of reading "
                            + "files one by one. Includes your pending proposals.")
                    .parameters(JsonObjectSchema.builder()
                            .addStringProperty("regex",
                                    "Java regular expression, e.g. flow-ref name=\"get-orders\" "
                                            + "or \\$\\{db\\.")
                            .addStringProperty("path",
                                    "Project-relative directory to search; \"\" for the whole project")
                            .addStringProperty("file_pattern",
                                    "Glob on the file name, e.g. *.xml or *.{yaml,properties}; "
                                            + "a pattern with / matches the project-relative path")
                            .required("regex")
                            .build())
                    .build(),
            ToolSpecification.builder()
                    .name("connector_reference")
                    .description("Look up the connectors and modules in this project's pom.xml, for "
                            + "the exact versions it uses: their operations, sources, configs and "
                            + "connections, each component's parameters (and whether each is an "
                            + "attribute or a child element), and the error types. Use it before "
                            + "writing or changing a connector element instead of guessing names.")
                    .parameters(JsonObjectSchema.builder()
                            .addStringProperty("component",
                                    "\"\" to list the connectors, a prefix such as \"db\" for one "
                                            + "connector's components, or \"db:select\" for one "
                                            + "component's parameters and errors")
                            .build())
                    .build(),
            ToolSpecification.builder()
                    .name("check_project")
                    .description("Run static checks on the Mule XML, pom.xml and properties "
                            + "files, including your pending proposals: well-formed XML, "
                            + "unbound prefixes, xsi:schemaLocation, a pom.xml dependency for "
                            + "each namespace, config-ref and flow-ref targets, undefined "
                            + "${properties}, error types, error-handler placement, and "
                            + "connector elements against the connector versions in pom.xml. Use "
                            + "it to diagnose a project that will not deploy.")
                    .parameters(JsonObjectSchema.builder().build())
                    .build(),

            ToolSpecification.builder()
                    .name("edit_file")
                    .description("Propose changes to an existing file: put every change to one "
                            + "file in one call, as a list of edits applied in order, each seeing "
                            + "the ones before it. Each old_text is copied from the file with a "
                            + "few surrounding lines so it occurs once; indentation differences "
                            + "are tolerated. Never write placeholders such as <!-- ... --> or "
                            + "\"rest unchanged\" in new_text: the edit replaces exactly "
                            + "old_text. Agent mode only.")
                    .parameters(JsonObjectSchema.builder()
                            .addStringProperty("path", "Project-relative file path")
                            .addProperty("edits", JsonArraySchema.builder()
                                    .description("The changes to this file, in order")
                                    .items(JsonObjectSchema.builder()
                                            .addStringProperty("old_text",
                                                    "Current text to replace, copied from the file")
                                            .addStringProperty("new_text", "Replacement text")
                                            .addIntegerProperty("expected_replacements",
                                                    "How many times old_text occurs, all replaced; "
                                                            + "default 1. Use it for a rename across "
                                                            + "the file")
                                            .required("old_text", "new_text")
                                            .build())
                                    .build())
                            .required("path", "edits")
                            .build())
                    .build(),
            ToolSpecification.builder()
                    .name("write_file")
                    .description("Propose the complete content of a new file. Rewrite an "
                            + "existing file this way only when it is short (under about 200 "
                            + "lines): a response is cut off at the output limit, and a cut-off "
                            + "call is lost. Agent mode only.")
                    .parameters(JsonObjectSchema.builder()
                            .addStringProperty("path", "Project-relative file path")
                            .addStringProperty("content", "Complete file content")
                            .required("path", "content")
                            .build())
                    .build(),
            ToolSpecification.builder()
                    .name("offer_changes")
                    .description("Offer the user changes you recommend but have not made. They "
                            + "appear as a checklist under your answer, and the user ticks which "
                            + "ones to have you make. Call it once, at the end, with one item per "
                            + "independent change, instead of asking in your reply whether to "
                            + "make them. Only when the user asked for a review, problems, "
                            + "suggestions or a change; not for questions and explanations.")
                    .parameters(JsonObjectSchema.builder()
                            .addProperty("items", JsonArraySchema.builder()
                                    .description("The changes, most important first")
                                    .items(JsonObjectSchema.builder()
                                            .addStringProperty("title",
                                                    "Short imperative title, e.g. Move the OAuth "
                                                            + "credentials to secure properties")
                                            .addProperty("files", JsonArraySchema.builder()
                                                    .description("Project-relative files the change touches")
                                                    .items(new JsonStringSchema())
                                                    .build())
                                            .required("title")
                                            .build())
                                    .build())
                            .required("items")
                            .build())
                    .build(),

            ToolSpecification.builder()
                    .name("ask_followup_question")
                    .description("Ask the user one clarifying question when you cannot proceed "
                            + "without their choice. Provide 2 to 4 complete, actionable answers "
                            + "they can click. Call it once, at the end of your turn, instead "
                            + "of asking the same question in prose. Do not use it for "
                            + "ordinary explanations.")
                    .parameters(JsonObjectSchema.builder()
                            .addStringProperty("question", "Clear, specific question")
                            .addProperty("choices", JsonArraySchema.builder()
                                    .description("2 to 4 complete answers the user can pick")
                                    .items(new JsonStringSchema())
                                    .build())
                            .required("question", "choices")
                            .build())
                    .build(),
            ToolSpecification.builder()
                    .name("update_todo_list")
                    .description("Replace the on-screen task list for a multi-step job. Call it "
                            + "when the plan changes: after you decide the steps, when you "
                            + "start one, and when you finish one. Keep ids stable across "
                            + "calls. Status is pending, in_progress or completed.")
                    .parameters(JsonObjectSchema.builder()
                            .addProperty("todos", JsonArraySchema.builder()
                                    .description("The full list in order")
                                    .items(JsonObjectSchema.builder()
                                            .addStringProperty("id", "Stable short id, e.g. read-flow")
                                            .addStringProperty("content", "What to do, one line")
                                            .addStringProperty("status",
                                                    "pending, in_progress or completed")
                                            .required("id", "content", "status")
                                            .build())
                                    .build())
                            .required("todos")
                            .build())
                    .build());

    /**
     * Reads files on disk; current falls back to it when a path has no staged proposal.
     */
    private final ProjectFiles files;
    /**
     * Pending proposals; reads, searches and checks see them, and stage adds to them.
     */
    private final ChangeSet changes;
    /**
     * When false, execute refuses edit_file and write_file before parsing their arguments.
     */
    private final boolean canEdit;
    /**
     * Masks secret values in read, search and check output, and unmasks placeholders the agent
     * writes back in edits.
     */
    private final SecretMask secrets;
    /**
     * May be null; connectorReference then answers that models are unavailable, and the checks
     * receive it as it is.
     */
    private final ConnectorCatalog connectors;
    /**
     * Replaced as a whole by each successful offer_changes call; read through offers as a copy.
     */
    private final List<ChangeOffer> offers = new ArrayList<>();
    /**
     * Null until ask_followup_question succeeds; a later successful call overwrites it.
     */
    private FollowUpAsk ask;
    /**
     * Replaced as a whole by each valid update_todo_list call; a call with any invalid item leaves
     * it unchanged.
     */
    private final List<TodoItem> todos = new ArrayList<>();

    /** Told when {@link #todos()} changes. */
    private Runnable onTodosChanged = () -> { };

    /** The project's problems before any proposal, computed once. */
    private List<Problem> baseline;

    /** The DataWeave compiler, or null when DataWeave is not checked. */
    private DataWeaveCli dataWeave;

    /** DataWeave results per proposal content, so an unchanged proposal is not compiled again. */
    private final Map<String, List<Problem>> dataWeaveChecked = new HashMap<>();

    /**
     * Defaults to a mode that may edit files and to a fresh SecretMask.
     */
    public ProjectTools(final ProjectFiles files, final ChangeSet changes) {
        this(files, changes, true);
    }

    /**
     * Uses a fresh SecretMask, so masks handed out here are only known to this instance.
     */
    public ProjectTools(final ProjectFiles files, final ChangeSet changes, final boolean canEdit) {
        this(files, changes, canEdit, new SecretMask());
    }

    /**
     * The same SecretMask must be used for reading and for restoring, since restored only unmasks
     * placeholders this mask produced.
     */
    public ProjectTools(final ProjectFiles files, final ChangeSet changes, final boolean canEdit,
            final SecretMask secrets) {
        this.files = files;
        this.changes = changes;
        this.canEdit = canEdit;
        this.secrets = secrets;
        // Built once from the project files when the tools are created; changes to pom.xml made
        // later by proposals do not rebuild it.
        connectors = ConnectorCatalog.of(files);
    }

    /** Lets the agent check the DataWeave files he changes. */
    public void useDataWeave(final DataWeaveCli dataWeave) {
        // Once set, stage also reacts to DataWeave script paths and problemsIntroduced compiles
        // every staged script; null turns this off again.
        this.dataWeave = dataWeave;
    }

    public List<ToolSpecification> specifications() {
        return SPECIFICATIONS;
    }

    /** Whether the tool changes files. */
    public static boolean isEdit(final String tool) {
        // execute uses this to refuse edits when canEdit is false, so any new tool that writes
        // files must be added here too.
        return tool.equals("edit_file") || tool.equals("write_file");
    }

    /** Changes offered, if any. */
    public List<ChangeOffer> offers() {
        // Returns a copy so callers cannot change the list that offer replaces.
        return List.copyOf(offers);
    }

    /** The follow-up question asked, or null. */
    public FollowUpAsk ask() {
        return ask;
    }

    /** The task list; empty until the agent draws one. */
    public List<TodoItem> todos() {
        // Returns a copy; the listener set through onTodosChanged is how callers learn that this
        // list has been replaced.
        return List.copyOf(todos);
    }

    /** Sets the listener told when the task list changes; null removes it. */
    public void onTodosChanged(final Runnable listener) {
        // Replacing null with a no-op keeps updateTodos from needing a null check before running
        // the listener.
        onTodosChanged = listener == null ? () -> { } : listener;
    }

    /** A one-line description of a tool call. */
    public static String describe(final ToolExecutionRequest request) {
        // Builds a progress label without running the tool, so it must tolerate arguments that
        // execute would reject.
        String argument;
        try {
            // Null or blank arguments are parsed as an empty object, so the lookups below find
            // nothing instead of failing.
            final var args = JSON.readTree(request.arguments() == null
                            || request.arguments().isBlank() ? "{}" : request.arguments());
            // Takes the first present of path, component and directory, since each tool names its
            // target with only one of these.
            final var path = args.has("path")
                    ? args.get("path")
                    : args.has("component") ? args.get("component") : args.get("directory");
            // A missing or blank target reads as "project root"; search and connector lookups
            // reword that to fit their sentence.
            argument = path == null || path.asText().isBlank()
                    ? "project root"
                    : path.asText();
        } catch (Exception e) {
            argument = "?";
        }
        // Unparseable arguments give "?" as the target, so a malformed call still gets a label
        // such as "Reading ?".
        return switch (request.name()) {
            case "update_todo_list" -> "Updating the task list";
            case "ask_followup_question" -> "Asking a follow-up question";
            case "offer_changes" -> "Listing the changes it can make";
            case "list_files" -> "Listing " + argument;
            case "read_file" -> "Reading " + argument;
            // For example a regex of flow-ref and no path gives "Searching the project for
            // flow-ref".
            case "search_files" ->
                    "Searching " + (argument.equals("project root") ? "the project" : argument)
                            + searchTarget(request);
            case "connector_reference" ->
                    "Looking up " + (argument.equals("project root")
                            ? "the project's connectors" : argument);
            case "check_project" -> "Checking the project";
            case "edit_file" -> "Drafting an edit to " + argument;
            case "write_file" -> "Drafting " + argument;
            default -> request.name() + " " + argument;
        };
    }

    /**
     * Runs a tool and returns the text he is given back. Never throws, a failure is
     * returned as a string so it goes back through the conversation and he can adjust.
     */
    public String execute(final ToolExecutionRequest request) {
        // Checked before parsing, so even malformed arguments to an edit tool get the refusal
        // rather than a parse error.
        if (!canEdit
                && isEdit(request.name())) {
            return ChatMode.refused(
                    "This mode cannot change files; describe the change instead. Agent mode can "
                            + "make it.");
        }
        // Any exception from parsing or a tool, including the IllegalArgumentException from a
        // missing required argument, is turned into an "ERROR: " reply so the agent can retry.
        try {
            // Same empty-object default as describe, so a tool with no required arguments, such as
            // check_project, works with blank arguments.
            final var args = JSON.readTree(request.arguments() == null
                            || request.arguments().isBlank() ? "{}" : request.arguments());
            return switch (request.name()) {
                case "list_files" -> list(args);
                case "read_file" -> read(args);
                case "search_files" -> search(args);
                case "connector_reference" -> connectorReference(args);
                case "check_project" -> checkProject();
                case "edit_file" -> edit(args);
                case "write_file" -> write(args);
                case "offer_changes" -> offer(args);
                case "ask_followup_question" -> ask(args);
                case "update_todo_list" -> updateTodos(args);
                default -> "ERROR: unknown tool " + request.name();
            };
        } catch (Exception e) {
            // An exception without a message reports its simple class name, for example "ERROR:
            // NullPointerException".
            return "ERROR: " + (e.getMessage() == null
                    ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /**
     * Lists paths under a directory as plain lines, one per path, in the order ProjectFiles
     * returns them.
     */
    private String list(final JsonNode args) throws Exception {
        final var asked = text(args, "directory", false);
        // Missing, blank or "." all mean the project root, which is the empty string; anything
        // else is normalized to a project-relative path.
        final var directory = asked == null || asked.isBlank() || ".".equals(asked.trim())
                ? ""
                : ProjectPaths.normalize(asked);
        // Asking for 301 entries shows whether the directory has more than 300: if 301 come back,
        // 300 are printed followed by a note to list a subdirectory.
        final var listed = files.list(directory, LIST_LIMIT + 1);
        if (listed.isEmpty()) {
            return "(no files)";
        }
        final var out = new StringBuilder();
        listed.stream().limit(LIST_LIMIT).forEach(p -> out.append(p).append('\n'));
        if (listed.size() > LIST_LIMIT) {
            out.append("(more files not shown; list a subdirectory)\n");
        }
        return out.toString();
    }

    private String read(final JsonNode args) throws Exception {
        // The path is normalized first so the skip and block checks below see the same form that
        // current looks up.
        final var path = ProjectPaths.normalize(text(args, "path", true));
        // Build and tooling folders are refused even when the file exists, and this check runs
        // before the secret check.
        if (ProjectPaths.isSkipped(path)) {
            return "ERROR: " + path + " is in a build or tooling folder.";
        }
        // Files SecretMask blocks are not read at all; the agent gets the withheld message instead
        // of masked content.
        if (SecretMask.isBlocked(path)) {
            return SecretMask.withheld(path);
        }
        // Returns the staged proposal when there is one, so the agent sees its own pending edits
        // rather than the file on disk.
        final var content = current(path);
        if (content == null) {
            return "ERROR: file not found: " + path;
        }
        // Masking happens before truncation, so the length limit applies to the text the agent
        // actually receives.
        final var shown = secrets.mask(path, content).text();
        // For example 75,000 masked characters return the first 60,000 followed by "(truncated at
        // 60000 characters)".
        if (shown.length() > READ_LIMIT) {
            return shown.substring(0, READ_LIMIT) + "\n(truncated at " + READ_LIMIT + " characters)";
        }
        return shown;
    }

    /**
     * Appends " for <regex>" to the search label, or nothing when the regex is missing, blank or
     * the arguments cannot be parsed.
     */
    private static String searchTarget(final ToolExecutionRequest request) {
        try {
            // Reads the raw arguments again without the blank guard; a parse failure falls into
            // the catch and yields an empty suffix.
            final var regex = JSON.readTree(request.arguments()).get("regex");
            return regex == null || regex.asText().isBlank() ? "" : " for " + regex.asText();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Finds where a flow, config, property, path or DataWeave function is used, so the
     * agent need not read files one by one to answer that.
     */
    private String search(final JsonNode args) throws Exception {
        // Matching ignores case, Unicode-aware, so a search for flow-ref also finds FLOW-REF.
        final Pattern pattern;
        try {
            // A missing regex throws IllegalArgumentException out of text, which execute reports;
            // only a bad pattern is answered here with escaping advice.
            pattern = Pattern.compile(
                    text(args, "regex", true), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (PatternSyntaxException e) {
            return "ERROR: invalid regex: " + e.getDescription()
                    + ". Escape special characters such as . $ { ( with \\.";
        }
        final var asked = text(args, "path", false);
        // Same root rules as list: missing, blank or "." mean the whole project.
        final var directory = asked == null || asked.isBlank() || ".".equals(asked.trim())
                ? ""
                : ProjectPaths.normalize(asked);
        // An optional glob limits which files are scanned; without it every listed file is
        // searched.
        final var glob = text(args, "file_pattern", false);
        // The glob uses the default file system's syntax, so braces like *.{yaml,properties} give
        // alternatives.
        final var matcher = glob == null || glob.isBlank()
                ? null
                : FileSystems.getDefault().getPathMatcher("glob:" + glob.trim());
        // A glob with a slash is matched against the whole project-relative path, otherwise only
        // against the file name; for example *.xml matches src/main/mule/api.xml through its name
        // api.xml.
        final var onPath = glob != null && glob.contains("/");

        // The TreeSet sorts paths and drops duplicates, so a file both on disk and staged is
        // searched once and results come in path order.
        final var paths = new TreeSet<String>(files.list(directory, SEARCH_FILES));
        // Adds proposed files that do not exist on disk yet, so new files written this turn are
        // searchable too.
        for (final var change : changes.all()) {
            // Only proposals with content count, and only those under the searched directory; the
            // added slash keeps src/main from also taking src/mainline.
            if (change.after() != null
                    && (directory.isEmpty() || change.path().startsWith(directory + "/"))) {
                paths.add(change.path());
            }
        }

        // Keeps files in the order they first matched, which is the sorted path order, for the
        // output below.
        final var found = new LinkedHashMap<String, List<String>>();
        var matches = 0;
        var more = false;
        var withheld = 0;
        // Per file, the order is skip folders, apply the glob, withhold secret files, read, drop
        // binary files, then scan lines.
        for (final var path : paths) {
            if (ProjectPaths.isSkipped(path)) {
                continue;
            }
            // Builds a Path from either the full relative path or the name after the last slash,
            // as chosen by onPath.
            final var name = Path.of(onPath ? path : path.substring(path.lastIndexOf('/') + 1));
            if (matcher != null && !matcher.matches(name)) {
                continue;
            }
            // Counted only after the glob passes, so the withheld note reports only files the
            // search would otherwise have scanned.
            if (SecretMask.isBlocked(path)) {
                withheld++;
                continue;
            }
            final String content;
            try {
                content = current(path);
            } catch (Exception e) {
                continue;
            }
            // Content with a NUL character is skipped, which keeps binary files out of the
            // results.
            if (content == null || content.indexOf('\0') >= 0) {
                continue;
            }
            // Lines are masked before matching, so a regex cannot find secret values; the -1 limit
            // keeps trailing empty lines so numbering follows the file.
            final var lines = secrets.mask(path, content).text().split("\\R", -1);
            for (var i = 0; i < lines.length; i++) {
                if (!pattern.matcher(lines[i]).find()) {
                    continue;
                }
                // The check comes after a line matches, so the 101st match sets more and stops the
                // scan, leaving exactly 100 reported.
                if (matches == SEARCH_LIMIT) {
                    more = true;
                    break;
                }
                // Trailing whitespace is dropped; a 400-character line keeps its first 300
                // characters plus an ellipsis.
                var line = lines[i].stripTrailing();
                if (line.length() > SEARCH_LINE_LIMIT) {
                    line = line.substring(0, SEARCH_LINE_LIMIT) + "…";
                }
                found.computeIfAbsent(path, p -> new ArrayList<>())
                        .add(String.format("%4d | %s", i + 1, line));
                matches++;
            }
            if (more) {
                break;
            }
        }

        final var out = new StringBuilder();
        // The header reports no matches, a cap reached, or counts such as "Found 3 matches in 2
        // files.".
        if (matches == 0) {
            out.append("No matches in ")
                    .append(directory.isEmpty() ? "the project" : directory)
                    .append(matcher == null ? "" : " for files matching " + glob.trim())
                    .append(".\n");
        } else if (more) {
            out.append("Showing the first ").append(SEARCH_LIMIT)
                    .append(" matches; narrow the regex, path or file_pattern for the rest.\n\n");
        } else {
            out.append("Found ").append(matches).append(matches == 1 ? " match" : " matches")
                    .append(" in ").append(found.size()).append(found.size() == 1 ? " file" : " files")
                    .append(".\n\n");
        }
        // Each file prints under a "# path" heading with its matched lines and a blank line after.
        found.forEach((file, fileLines) -> {
            out.append("# ").append(file).append('\n');
            fileLines.forEach(line -> out.append(line).append('\n'));
            out.append('\n');
        });
        if (withheld > 0) {
            out.append("(").append(withheld).append(withheld == 1 ? " file" : " files")
                    .append(" not searched because they can hold secrets, such as .env.)\n");
        }
        // Trailing newlines left by the last group are removed so the reply ends with text.
        return out.toString().stripTrailing();
    }

    /**
     * Applies a list of edits in order to the current content, each on the result of the ones
     * before, and stages the result if any applied.
     */
    private String edit(final JsonNode args) throws Exception {
        // requireWritable normalizes the path and rejects paths that may not be written, throwing
        // out to execute's error handling.
        final var path = ProjectPaths.requireWritable(text(args, "path", true));
        // Starts from the staged proposal when there is one, so repeated edit calls build on each
        // other.
        final var content = current(path);
        if (content == null) {
            return "ERROR: file not found: " + path + ". Use write_file to create it.";
        }
        // Accepts either an edits array or a single edit given at the top level through old_text,
        // which is treated as a one-item list.
        final var edits = new ArrayList<JsonNode>();
        final var list = args.get("edits");
        // An edits value that is not an array is ignored, and then only a top-level old_text can
        // still supply an edit.
        if (list != null && list.isArray()) {
            list.forEach(edits::add);
        } else if (args.has("old_text")) {
            edits.add(args);
        }
        if (edits.isEmpty()) {
            return "ERROR: edits must be a non-empty list of {old_text, new_text}.";
        }

        var updated = content;
        final List<String> results = new ArrayList<>();
        var applied = 0;
        for (var i = 0; i < edits.size(); i++) {
            // Results are prefixed only when there are several edits, for example "Edit 2: ERROR:
            // ...".
            final var label = edits.size() == 1 ? "" : "Edit " + (i + 1) + ": ";
            try {
                // A failed edit leaves updated unchanged, so later edits still apply to the result
                // of the earlier successful ones.
                final var outcome = applyEdit(path, updated, edits.get(i));
                if (outcome.startsWith("ERROR: ")) {
                    results.add(label + outcome);
                } else {
                    // A successful outcome is its status line, a newline, then the whole updated
                    // file; the text after the first newline becomes the new content.
                    updated = outcome.substring(outcome.indexOf('\n') + 1);
                    results.add(label + outcome.substring(0, outcome.indexOf('\n')));
                    applied++;
                }
            } catch (IllegalArgumentException e) {
                results.add(label + "ERROR: " + e.getMessage());
            }
        }
        // With nothing applied nothing is staged; a single edit returns its own error, several get
        // a summary line first.
        if (applied == 0) {
            return (edits.size() == 1 ? "" : "ERROR: none of the " + edits.size() + " edits applied.\n")
                    + String.join("\n", results);
        }
        // Any applied edit stages the whole updated file, even when others in the same call
        // failed.
        final var staged = stage(path, updated);
        // A single edit returns only the staging report, since its applied line adds nothing.
        if (edits.size() == 1) {
            return staged;
        }
        // For example two of three applied gives "2 of 3 edits applied; do not resend the applied
        // ones..." so the agent corrects only the failed one.
        return String.join("\n", results) + "\n" + applied + " of " + edits.size() + " edits applied"
                + (applied < edits.size()
                        ? "; do not resend the applied ones, send only corrected versions of the failed ones."
                        : ".")
                + "\n" + staged;
    }

    /** One edit, returned as "applied...\nupdated" or "ERROR: message". */
    private String applyEdit(final String path, final String content, final JsonNode edit) {
        // Both texts are restored before matching, so masked placeholders the agent copied from
        // read match the real values in the file.
        final var oldText = restored(text(edit, "old_text", true));
        final var newText = restored(text(edit, "new_text", true));
        // A missing count defaults to 1; the value is the number of occurrences the agent expects,
        // all of which are replaced.
        final var expected = edit.path("expected_replacements").asInt(1);

        // An empty old_text cannot locate a place in the file, so the agent is told to anchor
        // additions on nearby lines.
        if (oldText.isEmpty()) {
            return "ERROR: old_text is empty. To add text, include the lines it goes next to in "
                    + "old_text and new_text.";
        }
        // Zero or negative counts are refused before matching.
        if (expected < 1) {
            return "ERROR: expected_replacements must be 1 or more.";
        }

        // Refuses new_text carrying a placeholder TextMatch detects, since the whole old_text is
        // replaced and the lines the placeholder stands for would be lost.
        final var placeholder = TextMatch.placeholder(oldText, newText);
        if (placeholder != null) {
            return "ERROR: new_text contains the placeholder \"" + placeholder + "\". The "
                    + "edit replaces exactly old_text, so the code it stands for would be "
                    + "deleted. Write the real lines, or make old_text smaller.";
        }

        // TextMatch reports either an error, no match through a null updated text, or the updated
        // content with the count and the pass that matched.
        final var match = TextMatch.replace(content, oldText, newText, expected);
        if (match.error() != null) {
            return "ERROR: " + match.error();
        }
        // With no match, the reply adds hints: new_text already present may mean the edit is done,
        // and the closest lines give text to copy.
        if (match.updated() == null) {
            final var error = new StringBuilder("ERROR: old_text not found in " + path + ".");
            // The edit may have been made already.
            if (!newText.isEmpty()
                    && TextMatch.count(content, newText) > 0) {
                error.append(" new_text is already in the file, so this edit may already be made.");
            }
            // When TextMatch finds no similar lines, the agent is told to read the file again
            // instead.
            final var closest = TextMatch.closest(content, oldText);
            error.append(closest == null
                    ? " Read the file and copy the text."
                    : " The most similar lines are:\n" + closest + "Copy old_text from these lines.");
            return error.toString();
        }
        // A pass note is shown in parentheses, so the agent learns when the match needed a looser
        // pass than an exact one.
        final var how = match.pass().note == null ? "" : " (" + match.pass().note + ")";
        // The status line and the content are joined by a newline; edit depends on this shape to
        // split them.
        return "applied" + (match.count() > 1 ? " " + match.count() + " times" : "") + how + "\n"
                + match.updated();
    }

    private String write(final JsonNode args) throws Exception {
        // Writes the full content in one step; it is staged whether or not the file already
        // exists.
        final var path = ProjectPaths.requireWritable(text(args, "path", true));
        // restored may throw IllegalArgumentException, which execute turns into an "ERROR: "
        // reply.
        return stage(path, restored(text(args, "content", true)));
    }

    /**
     * Turns the placeholders the agent writes back into the values they stand for, so a
     * config edit round-trips through the masking done in {@link #read}.
     *
     * @throws IllegalArgumentException when the agent wrote a placeholder to preserve a
     *     value he was never shown, since applying it would write the placeholder itself
     */
    private String restored(final String text) {
        // Placeholders this mask handed out are replaced by their real values.
        final var real = secrets.unmask(text);
        // Anything still looking like a placeholder after unmasking was never shown to the agent,
        // and writing it would store the placeholder text itself in the file.
        if (SecretMask.hasPlaceholder(real)) {
            throw new IllegalArgumentException(
                    "a «masked-N» placeholder in your text was not one you were shown. "
                            + "Read the file again and copy the placeholders exactly.");
        }
        return real;
    }

    /**
     * Parses every item before touching offers, so a bad call keeps the previous list.
     */
    private String offer(final JsonNode args) {
        final var items = args.get("items");
        // A missing, non-array or empty items value is refused.
        if (items == null || !items.isArray() || items.isEmpty()) {
            return "ERROR: items must be a non-empty list of {title, files}.";
        }
        final List<ChangeOffer> parsed = new ArrayList<>();
        for (final var item : items) {
            // An item may be a plain string, taken as the title, or an object with a title field;
            // a blank title rejects the whole call.
            final var title = item.isTextual() ? item.asText() : text(item, "title", false);
            if (title == null || title.isBlank()) {
                return "ERROR: every item needs a title.";
            }
            final List<String> paths = new ArrayList<>();
            // The files list is optional; each entry is turned to text as it stands, without
            // normalizing the path.
            final var list = item.get("files");
            if (list != null && list.isArray()) {
                list.forEach(f -> paths.add(f.asText()));
            }
            parsed.add(new ChangeOffer(title, paths));
        }
        // The 20-item cap is checked after parsing, so 21 valid items are still refused and the
        // old offers stay.
        if (parsed.size() > ChangeOffer.MAX_ITEMS) {
            return "ERROR: offer at most 20 changes; group the small ones.";
        }
        // A second call replaces the first rather than stacking two lists.
        offers.clear();
        // Reply tells the agent to stop, since the user acts on the offers from the checklist.
        offers.addAll(parsed);
        return "Offered " + parsed.size() + (parsed.size() == 1 ? " change" : " changes")
                + ". The user sees them as a checklist below your answer. Finish now; do not "
                + "list them again or ask whether to make them.";
    }

    /**
     * Records the single follow-up question; a later successful call overwrites the earlier one.
     */
    private String ask(final JsonNode args) {
        final var question = text(args, "question", true);
        final var choices = args.get("choices");
        // A missing question throws from text and reaches execute; a missing or non-array choices
        // value is answered here.
        if (choices == null || !choices.isArray()) {
            return "ERROR: choices must be a list of 2 to 4 complete answers.";
        }
        final List<String> parsed = new ArrayList<>();
        // Choices that are not non-blank strings are dropped silently and the rest are trimmed.
        for (final var choice : choices) {
            if (choice != null
                    && choice.isTextual()
                    && !choice.asText().isBlank()) {
                parsed.add(choice.asText().trim());
            }
        }
        try {
            // FollowUpAsk validates the question and the remaining choices; its
            // IllegalArgumentException message is passed back and ask keeps its previous value.
            ask = new FollowUpAsk(question, parsed);
        } catch (IllegalArgumentException e) {
            return "ERROR: " + e.getMessage();
        }
        return "Asked the user. They see the question and " + parsed.size()
                + " clickable answers below your reply. Finish now; wait for their choice "
                + "before continuing.";
    }

    /**
     * Replaces the whole task list with the new one; partial updates are not supported.
     */
    private String updateTodos(final JsonNode args) {
        final var list = args.get("todos");
        if (list == null || !list.isArray() || list.isEmpty()) {
            return "ERROR: todos must be a non-empty list of {id, content, status}.";
        }
        final List<TodoItem> parsed = new ArrayList<>();
        try {
            for (final var item : list) {
                parsed.add(TodoItem.of(
                        text(item, "id", true),
                        text(item, "content", true),
                        text(item, "status", false)));
            }
        } catch (IllegalArgumentException e) {
            return "ERROR: " + e.getMessage();
        }
        // The list is replaced only after every item parsed, so one bad item leaves the old list
        // on screen.
        todos.clear();
        todos.addAll(parsed);
        try {
            onTodosChanged.run();
        } catch (RuntimeException e) {
            // A failing listener must not fail the tool call.
        }
        // Counts completed items for the reply, for example "Task list updated: 2/5 completed.".
        final var done = parsed.stream()
                .filter(t -> t.status() == TodoItem.Status.COMPLETED)
                .count();
        return "Task list updated: " + done + "/" + parsed.size() + " completed. Keep working.";
    }

    /** Stages a proposal, and reports any new problem it leaves the project with. */
    private String stage(final String path, final String content) throws Exception {
        // The disk content is read only when the path has no proposal yet; with an existing
        // proposal null is passed and the disk is not read again.
        final var before = changes.contains(path) ? null : files.read(path);
        // A file is new only when it has neither a proposal nor content on disk.
        final var isNew = !changes.contains(path) && before == null;
        // The proposal is staged before any check runs, so the checks below see it.
        changes.stage(path, before, content);

        final var result = "Proposed " + (isNew ? "new file " : "change to ") + path
                + ". It is pending the user's review and is not written yet.";

        // DataWeave scripts count only when a compiler was set through useDataWeave.
        final var dataWeaveWatched = dataWeave != null
                && ScriptChecks.watches(path);
        // Paths neither checker watches skip checking, so staging, for example, a README returns
        // only the proposal sentence.
        if (!MuleChecks.watches(path) && !dataWeaveWatched) {
            return result;
        }
        // Reports problems across all proposals, not just this file, so a problem left by an
        // earlier edit shows up again here.
        final var problems = problemsIntroduced();
        if (problems.isEmpty()) {
            return result + " Checks passed.";
        }
        // Problem descriptions are masked before being shown, since they may quote file content
        // such as property values.
        return result + "\n\nCHECKS: with your proposals applied, the project has "
                + problems.size() + (problems.size() == 1 ? " problem" : " problems")
                + " that it did not have before:\n"
                + secrets.mask(null, MuleChecks.describe(problems)).text()
                + "Fix them with another edit before you finish, or tell the user why they are fine.";
    }

    /** What the agent's proposals break that the project did not already have broken. */
    public List<Problem> problemsIntroduced() {
        // Combines Mule check problems, as the difference from the baseline, with DataWeave
        // compile problems for every staged script.
        final List<Problem> problems = new ArrayList<>();
        try {
            // The baseline checks the project without proposals once; if this throws, it stays
            // null and is tried again on the next call.
            if (baseline == null) {
                baseline = MuleChecks.check(MuleChecks.snapshot(files, null), connectors);
            }
            // The current snapshot includes every pending proposal, so the difference covers
            // everything the agent changed.
            final var now = MuleChecks.check(MuleChecks.snapshot(files, changes), connectors);
            // Only problems absent from the baseline are kept, so problems the project already had
            // are not blamed on the agent.
            problems.addAll(MuleChecks.introduced(baseline, now));
        } catch (Exception e) {
            // A check that cannot run must not make a write fail.
        }
        // DataWeave problems are added even when the Mule checks failed above, since they run
        // outside that try.
        if (dataWeave != null) {
            for (final var change : changes.all()) {
                if (ScriptChecks.watches(change.path())) {
                    problems.addAll(dataWeaveProblems(change));
                }
            }
        }
        return problems;
    }

    /** The new compile errors one proposal introduces, cached per path and content. */
    private List<Problem> dataWeaveProblems(final FileChange change) {
        // The key joins the path with hash codes of the before and after contents, so an unchanged
        // proposal reuses its result while any edit to it computes a new one.
        final var key = change.path() + "\n" + Objects.hashCode(change.before())
                + "\n" + change.after().hashCode();
        // Results stay cached for the life of this instance; entries for old contents are never
        // removed.
        return dataWeaveChecked.computeIfAbsent(key, k -> {
            try {
                return ScriptChecks.introduced(dataWeave, change.path(), change.before(),
                        change.after(), ScriptChecks.TIMEOUT, () -> false);
            } catch (Exception e) {
                // A failed compile counts as no problems and that empty result is cached too, so
                // the same content is not retried.
                return List.of();
            }
        });
    }

    private String connectorReference(final JsonNode args) throws Exception {
        // A null catalog means ConnectorCatalog.of found nothing to build from.
        if (connectors == null) {
            return "Connector models are not available: Studio has not generated any in this "
                    + "workspace yet (it does when it resolves a project's dependencies). "
                    + "Do not guess operations or parameters; say you could not check them. To "
                    + "find which connector to use for a system, call search_connectors.";
        }
        // Uses the pom.xml as proposed, so a dependency the agent just added is looked up at that
        // version; a missing or blank component is left for the catalog to handle.
        return connectors.reference(current("pom.xml"), text(args, "component", false));
    }

    private String checkProject() throws Exception {
        // Reports every problem including those the project had before, unlike problemsIntroduced,
        // which reports only new ones.
        final var problems = MuleChecks.check(MuleChecks.snapshot(files, changes), connectors);
        // The reply mentions proposals only when there are some, so the agent knows what the
        // result covers.
        final var scope = changes.isEmpty() ? "" : ", including your pending proposals";
        if (problems.isEmpty()) {
            return "No problems found" + scope + ". These are static checks of the files; "
                    + "they do not run the app.";
        }
        return problems.size() + (problems.size() == 1 ? " problem" : " problems")
                + " found" + scope + ":\n"
                + secrets.mask(null, MuleChecks.describe(problems)).text()
                + "These are static checks of the files; they do not run the app.";
    }

    /** The file as it would stand with the agent's pending proposals applied. */
    private String current(final String path) throws Exception {
        // A staged proposal always wins over the disk; with neither, the result is whatever
        // files.read gives for a missing file, which callers treat as null.
        final var staged = changes.staged(path);
        return staged != null ? staged : files.read(path);
    }

    /** Tool arguments are loose JSON; a missing required one is a clear failure. */
    private static String text(final JsonNode args, final String name, final boolean required) {
        // An absent field and a JSON null are treated alike: required ones throw, optional ones
        // return null.
        final var value = args.get(name);
        if (value == null || value.isNull()) {
            if (required) {
                throw new IllegalArgumentException("missing argument \"" + name + "\"");
            }
            return null;
        }
        // Non-string values are turned to text by Jackson's asText, so a number given for a path
        // is read as its digits.
        return value.asText();
    }
}
