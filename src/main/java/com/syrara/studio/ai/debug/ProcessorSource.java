/*
 * Locates the XML element behind a stopped debugger processor by scanning the Mule configuration
 * files of a project. find tries the doc:id attribute first and then the flow or sub-flow name.
 * Both build a literal attribute pattern and hand it to search. search walks up to 500 listed
 * files under src/main/mule and skips matches inside XML comments. It then backs up to the tag's
 * opening '<' and uses elementEnd to cut out the whole element along with its 1-based line.
 */
package com.syrara.studio.ai.debug;

import com.syrara.studio.ai.edit.ProjectFiles;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a stopped processor back to the XML that defines it. The processor is looked up by its
 * {@code doc:id} first and, failing that, by the name of its flow or sub-flow.
 */
public final class ProcessorSource {

    private static final String MULE_DIR = "src/main/mule";
    private static final int MAX_FILES = 500;

    /** The element that defines the stopped processor plus where it sits. */
    public record Located(String path, int line, String xml, boolean truncated) {}

    /** Longest element XML returned; anything longer is cut and marked truncated. */
    public static final int MAX_XML = 8000;

    private ProcessorSource() {}

    /**
     * Finds the processor in the project, or {@code null} when it is not defined there.
     */
    public static Located find(ProjectFiles files, DebugStop stop) throws Exception {
        if (files == null || stop == null) {
            return null;
        }
        // A blank doc:id is not searched, and a doc:id with no match still falls through to the
        // flow-name lookup.
        if (stop.docId() != null && !stop.docId().isBlank()) {
            Located byId = byDocId(files, stop.docId());
            if (byId != null) {
                return byId;
            }
        }
        return stop.flowName() == null ? null : byFlowName(files, stop.flowName());
    }

    /** The element carrying the given {@code doc:id}, wherever it lives in the project. */
    public static Located byDocId(ProjectFiles files, String docId) throws Exception {
        // Pattern.quote makes the id match literally, and either quote style around the value is
        // accepted.
        Pattern attribute = Pattern.compile("\\bdoc:id\\s*=\\s*[\"']" + Pattern.quote(docId) + "[\"']");
        return search(files, attribute);
    }

    /** A flow or sub-flow by name. */
    public static Located byFlowName(ProjectFiles files, String name) throws Exception {
        Pattern attribute = Pattern.compile(
                "<(?:flow|sub-flow)\\s[^>]*\\bname\\s*=\\s*[\"']" + Pattern.quote(name) + "[\"']");
        return search(files, attribute);
    }

    /**
     * The first match outside a comment, in listing order, wins; a match whose element cannot be
     * closed is skipped and the search goes on.
     */
    private static Located search(ProjectFiles files, Pattern attribute) throws Exception {
        for (String path : files.list(MULE_DIR, MAX_FILES)) {
            if (!path.endsWith(".xml")) {
                continue;
            }
            String text = files.read(path);
            if (text == null) {
                continue;
            }
            Matcher m = attribute.matcher(text);
            while (m.find()) {
                if (insideComment(text, m.start())) {
                    continue;
                }
                // For a doc:id match this is the '<' of the tag carrying the attribute; for a flow
                // match the pattern itself starts at that '<'.
                int start = text.lastIndexOf('<', m.start());
                int end = start < 0 ? -1 : elementEnd(text, start);
                if (end < 0) {
                    continue;
                }
                String xml = text.substring(start, end);
                boolean truncated = xml.length() > MAX_XML;
                return new Located(path, line(text, start),
                        truncated ? xml.substring(0, MAX_XML) : xml, truncated);
            }
        }
        return null;
    }

    /**
     * Whether {@code at} lies inside an XML comment, so commented-out processors are not matched.
     */
    static boolean insideComment(String text, int at) {
        int open = text.lastIndexOf("<!--", at);
        // A '<!--' with no closing '-->' after it counts as outside, since indexOf then yields -1.
        return open >= 0 && text.indexOf("-->", open) > at;
    }

    /**
     * End of the element that starts at {@code start}. Counts open and close tags rather than tracking
     * names, so nested same-named children come out whole, and skips comments and CDATA so a tag that
     * only looks real never closes anything.
     */
    static int elementEnd(String text, int start) {
        // Example: for <flow><logger/></flow> the flow tag makes depth 1, the self-closing logger
        // leaves it at 1, and </flow> brings it to 0, so the index just past that '>' is returned.
        int depth = 0;
        int i = start;
        while (i < text.length()) {
            if (text.startsWith("<!--", i)) {
                i = after(text, "-->", i);
            } else if (text.startsWith("<![CDATA[", i)) {
                i = after(text, "]]>", i);
            } else if (text.startsWith("<?", i)) {
                i = after(text, "?>", i);
            } else if (text.charAt(i) == '<') {
                int close = tagEnd(text, i);
                if (close < 0) {
                    return -1;
                }
                if (text.charAt(i + 1) == '/') {
                    depth--;
                } else if (text.charAt(close - 1) != '/') {
                    depth++;
                }
                i = close + 1;
                // Checked only after a tag, so a start tag that closes itself, like <logger/>,
                // returns right after its own '>'.
                if (depth == 0) {
                    return i;
                }
            } else {
                i++;
                continue;
            }
            // after yields -1 when a comment, CDATA section or processing instruction never ends.
            if (i < 0) {
                return -1; // Unterminated section.
            }
        }
        return -1;
    }

    /** The {@code >} that ends the tag starting at {@code i}, ignoring any that sits inside an attribute. */
    private static int tagEnd(String text, int i) {
        char quote = 0;
        for (int j = i + 1; j < text.length(); j++) {
            char c = text.charAt(j);
            // Inside a quoted attribute value every character, including '>', is ignored until the
            // same quote closes it.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return j;
            }
        }
        return -1;
    }

    private static int after(String text, String token, int from) {
        int at = text.indexOf(token, from);
        return at < 0 ? -1 : at + token.length();
    }

    private static int line(String text, int index) {
        int line = 1;
        for (int i = 0; i < index; i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }
}
