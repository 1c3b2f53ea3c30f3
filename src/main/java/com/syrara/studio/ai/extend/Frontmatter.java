/*
 * Splits a text file into an optional header of key: value lines between --- markers and the body
 * that follows it. It can also rewrite a file's header to add or drop its disabled line. parse and
 * withDisabled find the header the same way, so a file rewritten by withDisabled reads back with
 * the same body.
 */
package com.syrara.studio.ai.extend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The YAML-ish header of a skill or workflow: a {@code ---} block of
 * {@code key: value} lines at the very top, for keys such as
 * {@code description} and {@code disabled}. Reading is tolerant.
 */
public record Frontmatter(Map<String, String> values, String body) {

    /** Splits a document into its header values and the body that follows. */
    public static Frontmatter parse(String text) {
        if (text == null) {
            return new Frontmatter(Map.of(), "");
        }
        // Windows line endings and a leading byte-order mark are removed first, so the --- check
        // at the very start still matches.
        String src = text.replace("\r\n", "\n");
        if (src.startsWith("\uFEFF")) {
            src = src.substring(1);
        }
        if (!src.startsWith("---\n")) {
            return new Frontmatter(Map.of(), src);
        }
        // The search starts at 3 so the closing marker may follow at once. In "---\n---\nhi", end
        // is 3, the header text is empty and the body is "hi".
        int end = src.indexOf("\n---", 3);
        if (end < 0) {
            return new Frontmatter(Map.of(), src);
        }
        int bodyStart = src.indexOf('\n', end + 4);
        String body = bodyStart < 0 ? "" : src.substring(bodyStart + 1);
        Map<String, String> out = new LinkedHashMap<>();
        // an empty header closes right after the opening line
        for (String line : src.substring(4, Math.max(4, end)).split("\n")) {
            int colon = line.indexOf(':');
            // Skipped lines are those with no colon, a colon first, or an indent, as nested YAML
            // would have. Keys are lower-cased, and a later duplicate overwrites an earlier one.
            if (colon <= 0 || Character.isWhitespace(line.charAt(0))) {
                continue;
            }
            String key = line.substring(0, colon).strip().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).strip();
            out.put(key, unquote(value));
        }
        return new Frontmatter(out, body);
    }

    /** The value of {@code key}, or {@code ""} when it is absent. */
    public String get(String key) {
        return values.getOrDefault(key, "");
    }

    /** Whether the file switched itself off with {@code disabled: true}. */
    public boolean disabled() {
        String v = get("disabled").toLowerCase(Locale.ROOT);
        // Only true or yes, in any case, count; any other value leaves the file on.
        return v.equals("true") || v.equals("yes");
    }

    /**
     * The file text with a {@code disabled: true} line added to its
     * header (or that line taken out), all else and the body untouched.
     */
    public static String withDisabled(String text, boolean disabled) {
        String src = text == null ? "" : text.replace("\r\n", "\n");
        if (src.startsWith("\uFEFF")) {
            src = src.substring(1);
        }
        List<String> header = new ArrayList<>();
        String body = src;
        if (src.startsWith("---\n")) {
            int end = src.indexOf("\n---", 3);
            if (end >= 0) {
                int bodyStart = src.indexOf('\n', end + 4);
                body = bodyStart < 0 ? "" : src.substring(bodyStart + 1);
                for (String line : src.substring(4, Math.max(4, end)).split("\n")) {
                    // Blank header lines and every existing disabled line are dropped, so repeated
                    // calls never stack disabled lines.
                    if (!line.isBlank() && !line.toLowerCase(Locale.ROOT).startsWith("disabled:")) {
                        header.add(line);
                    }
                }
            }
        }
        if (disabled) {
            header.add("disabled: true");
        }
        // With nothing left in the header, the --- block is left out entirely. A header holding
        // only disabled: true, switched back on, becomes just the body.
        return header.isEmpty() ? body : "---\n" + String.join("\n", header) + "\n---\n" + body;
    }

    private static String unquote(String value) {
        // Strips one matching pair of quotes, so 'x' becomes x; a lone quote or a mixed pair stays
        // as it is.
        if (value.length() >= 2
                && ((value.startsWith("\"") && value.endsWith("\""))
                || (value.startsWith("'") && value.endsWith("'")))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
