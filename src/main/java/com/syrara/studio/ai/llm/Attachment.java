/*
 * Builds immutable chat attachments through static factories that trim, cap and tag their content,
 * and then renders them back out. Each factory puts a short tag in lines, and the cap in capped
 * keeps the head of the text, while console output keeps the tail instead. label() and toPrompt()
 * then switch on kind to produce the transcript name and the model-facing framing.
 * reportsFailure() reads back the markers the factories left, so the sort order in problems() and
 * the FAILED tag in debugEvent() must stay in step with it. toImage() parses the data URL that
 * image() built.
 */
package com.syrara.studio.ai.llm;

import dev.langchain4j.data.message.ImageContent;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Content a developer explicitly attached to the chat: the open file, a
 * selection, a project file or folder, compiler problems, console output,
 * a DataWeave script, canvas elements, a debug event, or an image.
 *
 * <p>{@link #toPrompt} frames the content for the model; {@link #label} is
 * its short name.
 *
 * @param kind the attachment type
 * @param project the Studio project, or null when outside one
 * @param path project-relative path for files, the console's name for console output
 * @param lines a short tag: "line 12" / "lines 3–9" for a selection,
 *     "selection" for selected console text, problem counts, an element
 *     summary, image size, or the error marker of a debug event
 * @param content the text
 * @param truncated whether {@link #capped} or the collector cut the content off
 */
public record Attachment(Kind kind, String project, String path, String lines, String content, boolean truncated) {

    /** Bound on any single file's content, so one attachment can't blow the prompt. */
    public static final int MAX_CHARS = 40_000;

    /** Bound on a whole prompt's attachments together. */
    public static final int MAX_TOTAL_CHARS = 120_000;

    /** Value of {@link #lines} that marks a debug event as an error. */
    private static final String FAILED = "error";

    /** Bound on images per message. */
    public static final int MAX_IMAGES = 5;

    /**
     * Group 1 is the media type and group 2 the base64 payload; DOTALL lets the payload span line
     * breaks, and toImage uses matches(), so the whole content must fit this shape.
     */
    private static final Pattern DATA_URL = Pattern.compile("data:(image/[a-z+.-]+);base64,(.+)", Pattern.DOTALL);

    /**
     * label() and toPrompt() switch over every constant without a default, so a new constant will
     * not compile until both switches handle it.
     */
    public enum Kind {
        OPEN_FILE,
        FILE,
        SELECTION,
        FOLDER,
        PROBLEMS,
        CONSOLE,
        IMAGE,
        DATAWEAVE,
        PROCESSORS,
        DEBUG_EVENT
    }

    /** The file open in the editor; its content is the buffer's, which may be unsaved. */
    public static Attachment openFile(String project, String path, String content) {
        return capped(Kind.OPEN_FILE, project, path, null, content);
    }

    /** One file from the workspace, read from disk. */
    public static Attachment file(String project, String path, String content) {
        return capped(Kind.FILE, project, path, null, content);
    }

    /** Selected lines of a file, tagged "line 7" or "lines 2–4". */
    public static Attachment selection(String project, String path, int firstLine, int lastLine, String content) {
        String tag = firstLine == lastLine ? "line " + firstLine : "lines " + firstLine + "–" + lastLine;
        return capped(Kind.SELECTION, project, path, tag, content);
    }

    /** A directory listing, one project-relative path per file. */
    public static Attachment folder(String project, String path, List<String> files, boolean truncated) {
        // A folder listing is not passed through capped; an empty list gives empty content, which
        // label() counts as 0 files.
        return new Attachment(Kind.FOLDER, project, path, null, String.join("\n", files), truncated);
    }

    /** Cap on listed problems; the counts still cover all of them. */
    public static final int MAX_PROBLEMS = 200;

    /**
     * One problem as Studio's Problems view reports it: its severity, file,
     * line (0 when none) and message.
     */
    public record Problem(Severity severity, String path, int line, String message) {

        public enum Severity {
            ERROR,
            WARNING,
            INFO
        }

        String toLine() {
            return severity
                    + " "
                    + (path.isEmpty() ? "/" : path)
                    + (line > 0 ? " line " + line : "")
                    + ": "
                    + message;
        }
    }

    /**
     * Studio's problems for one scope: errors, warnings, and info. The label
     * counts errors and warnings (or all problems when there are neither), so
     * the model knows whether there are two problems or two hundred before it
     * decides how many files to read.
     */
    public static Attachment problems(String project, String scope, List<Problem> problems) {
        // Copying leaves the caller's list in its order; sorting by the enum's declaration order
        // puts ERROR before WARNING before INFO, then path, then line.
        var ordered = new ArrayList<>(problems);
        ordered.sort(Comparator.comparing(Problem::severity)
                .thenComparing(Problem::path)
                .thenComparingInt(Problem::line));
        // Because of that sort, truncation drops info and warnings before errors, and the first
        // listed line starts with ERROR whenever any error exists.
        boolean truncated = ordered.size() > MAX_PROBLEMS;
        var lines = new ArrayList<String>();
        for (var problem : truncated ? ordered.subList(0, MAX_PROBLEMS) : ordered) {
            lines.add(problem.toLine());
        }
        // Counts cover the full list, not just the listed 200.
        long errors = ordered.stream().filter(p -> p.severity() == Problem.Severity.ERROR).count();
        long warnings = ordered.stream().filter(p -> p.severity() == Problem.Severity.WARNING).count();
        var counts = new ArrayList<String>();
        if (errors > 0) counts.add(errors + (errors == 1 ? " error" : " errors"));
        if (warnings > 0) counts.add(warnings + (warnings == 1 ? " warning" : " warnings"));
        // Example: 1 error and 4 warnings gives "1 error, 4 warnings"; 3 info-only problems gives
        // "3 problems"; an empty list gives "0 problems".
        if (counts.isEmpty()) counts.add(ordered.size() + (ordered.size() == 1 ? " problem" : " problems"));
        return new Attachment(
                Kind.PROBLEMS, project, scope, String.join(", ", counts), String.join("\n", lines), truncated);
    }

    /**
     * Matches ESC, '[', numeric or '?' parameters and a final letter, which covers colour codes
     * and cursor controls such as ESC[?25l.
     */
    private static final Pattern ANSI = Pattern.compile("\u001B\\[[0-9;?]*[A-Za-z]");

    /**
     * Output from one Console view, identified by {@code name}.
     * {@code selected} marks the output as a console selection rather than a
     * whole console, which changes its label. The tail is kept, since that's
     * where build logs and stack traces end up.
     */
    public static Attachment console(String name, String content, boolean selected) {
        // ANSI color codes from build tools would otherwise reach the prompt as noise
        var clean = ANSI.matcher(content).replaceAll("").strip();
        // The tail is kept: 50,000 cleaned chars leave the last 40,000, with truncated set so
        // label and prompt mention it.
        boolean truncated = clean.length() > MAX_CHARS;
        if (truncated) {
            clean = clean.substring(clean.length() - MAX_CHARS);
            int newline = clean.indexOf('\n');
            // The partial first line is dropped only when its newline falls in the first 2000
            // chars, so one very long line isn't thrown away whole.
            if (newline >= 0 && newline < 2000) clean = clean.substring(newline + 1);
        }
        // Console output has no project, path holds the console's name, and lines is either
        // "selection" or null, which label() and toPrompt() test.
        return new Attachment(Kind.CONSOLE, null, name, selected ? "selection" : null, clean, truncated);
    }

    /**
     * DataWeave script text from Studio's DataWeave editor: a whole script
     * ({@code firstLine} null) or a selection.
     */
    public static Attachment dataWeave(String project, String path, Integer firstLine, Integer lastLine, String content) {
        String lines = null;
        if (firstLine != null) {
            // Integer.equals compares values, which == on boxed Integers would not do reliably
            // outside the small cached range.
            lines = firstLine.equals(lastLine) ? "line " + firstLine : "lines " + firstLine + "–" + lastLine;
        }
        return capped(Kind.DATAWEAVE, project, path, lines, content);
    }

    /** How many elements the summary names; more are marked with an ellipsis. */
    private static final int MAX_NAMED = 5;

    /**
     * Group 1 is the tag name, allowing prefixes such as ee:transform; group 2 is the attribute
     * text up to the first '>'.
     */
    private static final Pattern START_TAG = Pattern.compile("^\\s*<([\\w.:-]+)([^>]*)>");
    private static final Pattern DOC_NAME = Pattern.compile("\\bdoc:name\\s*=\\s*\"([^\"]*)\"");
    /**
     * The lookbehind rejects a name preceded by a colon or word character, so doc:name, ws:name
     * and myname never match here.
     */
    private static final Pattern NAME = Pattern.compile("(?<![:\\w])name\\s*=\\s*\"([^\"]*)\"");

    /**
     * One or more elements selected on a flow canvas, as the XML of each.
     * {@code elements} come from Studio's model rather than from disk, so
     * the content is marked as not reflecting file formatting. Nested
     * selections are collapsed to the outermost element, so copying a scope
     * never repeats its children.
     */
    public static Attachment processors(String project, String flow, List<String> elements) {
        // An element is dropped when another, longer element in the list contains its stripped
        // text; two identical elements are both kept, since neither is longer.
        var kept = new ArrayList<String>();
        for (var xml : elements) {
            var candidate = xml.strip();
            if (candidate.isEmpty()) continue;
            boolean nested = elements.stream()
                    .anyMatch(other -> other != xml && other.length() > xml.length() && other.contains(candidate));
            if (!nested) kept.add(candidate);
        }
        var names = new ArrayList<String>();
        // Only the first MAX_NAMED kept elements are named; an element without a recognisable
        // start tag is left out of names but still counted.
        for (var xml : kept.subList(0, Math.min(kept.size(), MAX_NAMED))) {
            var tag = START_TAG.matcher(xml);
            if (!tag.find()) continue;
            // tag.group(2) is the attribute text; doc:name wins over name,
            // and a lookbehind keeps ws:name from standing in for name
            Matcher value = DOC_NAME.matcher(tag.group(2));
            boolean named = value.find();
            if (!named) {
                value = NAME.matcher(tag.group(2));
                named = value.find();
            }
            // Example: <flow-ref doc:name="Call sub" name="sub"> gives flow-ref "Call sub"; with
            // neither attribute, just flow-ref.
            names.add(named ? tag.group(1) + " \"" + value.group(1) + "\"" : tag.group(1));
        }
        // Example: 7 kept elements give "7 elements: a, b, c, d, e, …".
        String summary = kept.size() + (kept.size() == 1 ? " element: " : " elements: ")
                + String.join(", ", names)
                + (kept.size() > MAX_NAMED ? ", …" : "");
        // The cap applies to the joined XML, so a long selection is cut in the middle of an
        // element rather than per element.
        return capped(Kind.PROCESSORS, project, flow, summary, String.join("\n\n", kept));
    }

    /**
     * A paused Mule event as Studio's debugger shows it, at {@code location}.
     * {@code lines} is the {@link #FAILED} marker when the event carries an
     * error, so failing events get found without reading their content first.
     */
    public static Attachment debugEvent(String project, String location, boolean hasError, String content, boolean truncated) {
        // Content is not capped here; truncated is whatever the caller reports.
        return new Attachment(Kind.DEBUG_EVENT, project, location, hasError ? FAILED : null, content, truncated);
    }

    /** An image the user pasted, carried as a data URL in {@link #content}. */
    public static Attachment image(String name, int width, int height, String mediaType, byte[] bytes) {
        // Building a data URL lets toImage recover both the media type and the payload from
        // content alone.
        String dataUrl = "data:" + mediaType + ";base64," + Base64.getEncoder().encodeToString(bytes);
        // lines carries the size, for example "800×600"; images are never marked truncated and are
        // not capped to MAX_CHARS.
        return new Attachment(Kind.IMAGE, null, name, width + "×" + height, dataUrl, false);
    }

    /**
     * Whether this attachment shows a failure: console output with error
     * lines, problems that include errors, or a debug event carrying an
     * error. Code, listings and images never do.
     */
    public boolean reportsFailure() {
        return switch (kind) {
            // Uses FAILURE, declared at the end of the record, so a console counts as failed if
            // any line contains a marker anywhere.
            case CONSOLE -> FAILURE.matcher(content).find();
            case DEBUG_EVENT -> FAILED.equals(lines);
            // This only works because problems() sorts errors first; a problems list with any
            // error begins with "ERROR ".
            case PROBLEMS -> content.startsWith(Problem.Severity.ERROR + " ");
            default -> false;
        };
    }

    ImageContent toImage() {
        var match = DATA_URL.matcher(content);
        // Throws for any other kind, or for an image whose content is not a base64 data URL of an
        // image type.
        if (kind != Kind.IMAGE || !match.matches()) throw new IllegalStateException("Not an image attachment: " + label());
        return ImageContent.from(match.group(2), match.group(1));
    }

    /**
     * Keeps the head: 45,000 chars become the first 40,000 with truncated true; content at exactly
     * MAX_CHARS is left whole.
     */
    private static Attachment capped(Kind kind, String project, String path, String lines, String content) {
        boolean truncated = content.length() > MAX_CHARS;
        return new Attachment(kind, project, path, lines, truncated ? content.substring(0, MAX_CHARS) : content, truncated);
    }

    /** Short name for the chat transcript and history. */
    public String label() {
        // An empty path, such as a project root, is shown as "/"; images use path unchanged.
        var where = path.isEmpty() ? "/" : path;
        return switch (kind) {
            case OPEN_FILE -> "open file " + where;
            case FILE -> "file " + where;
            case PROCESSORS -> "canvas selection in " + where + " (" + lines + ")";
            case SELECTION -> lines + " of " + where;
            case FOLDER -> {
                // Example: "a\nb" counts 2; split drops trailing empty strings, and empty content
                // is special-cased to 0 because splitting it yields one element.
                int count = content.isEmpty() ? 0 : content.split("\n").length;
                yield "folder " + where + " (" + count + (count == 1 ? " file" : " files")
                        + (truncated ? ", more not listed" : "") + ")";
            }
            case PROBLEMS -> "problems in " + where + " (" + lines + ")";
            case CONSOLE -> (lines == null ? "console " : "selected text in console ") + where
                    + (truncated ? " (last part)" : "");
            case DATAWEAVE -> (lines == null ? "DataWeave script" : "DataWeave " + lines) + " in " + where;
            case IMAGE -> path + " (" + lines + ")";
            case DEBUG_EVENT -> "debug event at " + where
                    + (FAILED.equals(lines) ? " (error)" : "");
        };
    }

    /** Framing that tells the model what it's looking at and how much to trust it. */
    String toPrompt() {
        // Outside a project the note is empty rather than naming a null project.
        String projectNote = project == null ? "" : " (project " + project + ")";
        String cut = truncated ? " (truncated)" : "";
        String intro = switch (kind) {
            case OPEN_FILE -> "OPEN FILE: " + path + projectNote + cut;
            case FILE -> "ATTACHED FILE: " + path + projectNote + cut;
            case SELECTION -> "SELECTED " + lines.toUpperCase() + " OF " + path + projectNote + cut;
            case FOLDER -> "FILES IN FOLDER " + (path.isEmpty() ? "/" : path) + projectNote
                    + (truncated ? " (list cut short)" : "");
            // The truncation note quotes MAX_PROBLEMS, so it stays correct if that cap changes.
            case PROBLEMS -> "PROBLEMS STUDIO REPORTS IN " + (path.isEmpty() ? "/" : path) + projectNote + ", " + lines
                    + (truncated ? " (only the first " + MAX_PROBLEMS + " listed)" : "")
                    + "\nEach is severity, file, line, message. Many problems often share one cause, such "
                    + "as a single malformed tag or quote. Read the files to find it before proposing a fix.";
            case CONSOLE -> (lines == null ? "CONSOLE OUTPUT: " : "SELECTED TEXT FROM CONSOLE: ") + path + (truncated ? " (only the last part)" : "")
                    + "\nThis is output from Studio's Console view, such as a Maven build or a running Mule app. "
                    + "File paths in it are absolute; map them to project paths before reading files.";
            // Reuses label(), so the heading names the image and its pixel size.
            case IMAGE -> "ATTACHED IMAGE: " + label()
                    + ", pasted by the user. The image itself is sent with this message only; later messages keep just "
                    + "this line, so describe what matters in it when you answer.";
            case DATAWEAVE -> (lines == null ? "DATAWEAVE SCRIPT" : "SELECTED " + lines.toUpperCase() + " OF A DATAWEAVE SCRIPT")
                    + " FROM STUDIO'S DATAWEAVE EDITOR, FOR " + path + projectNote + cut
                    + "\nThis is the text in the editor, which may not be saved to the file yet.";
            case PROCESSORS -> "SELECTED ON THE CANVAS OF " + path + projectNote + cut + ", " + lines
                    + "\nThe XML of each selected element as Studio's model holds it. Attribute order and "
                    + "spacing can differ from the file, so read the file before proposing an edit to it.";
            case DEBUG_EVENT -> "LIVE MULE EVENT FROM STUDIO'S DEBUGGER, STOPPED AT " + path + projectNote + cut
                    + "\nThe event as the debugger showed it when the user asked. Paths in [brackets] are "
                    + "DataWeave accessors: evaluate them with evaluate_at_breakpoint, or load fields "
                    + "marked not loaded with expand_field, while the debugger stays stopped there.";
        };
        // Images are sent as image content, so only the heading goes into the text.
        return kind == Kind.IMAGE ? intro + "\n\n" : intro + "\n```\n" + content + "\n```\n\n";
    }

    /**
     * Matching is case-sensitive; word boundaries keep ERRORS or FAILEDOVER from matching, while
     * Exception has no leading boundary so NullPointerException still counts.
     */
    private static final Pattern FAILURE = Pattern.compile("BUILD FAILURE|\\bERROR\\b|\\bFATAL\\b|Exception\\b|Caused by:|\\bFAILED\\b");
}
