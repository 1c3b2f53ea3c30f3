/*
 * Reads and edits a per-user markdown file of preferences, by default under the home directory,
 * unless a path override is set. The string form of appendRule files a rule, such as one built by
 * ruleFromOffer, as a bullet under the "Do not suggest" heading. It creates the heading or the
 * starting template when needed and skips rules already listed. The path form reads the file,
 * applies that edit and writes the whole file back.
 */
package com.syrara.studio.ai.llm;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class Memory {

    public static final String FILE_NAME = "memory.md";

    public static final String DO_NOT_SUGGEST = "## Do not suggest";

    public static final String TEMPLATE =
            "# Saved preferences\n\n"
                    + "Rules for SyraRa Studio AI on this machine. Not shared with the team or committed to git.\n"
                    + "Add lines under \"" + DO_NOT_SUGGEST + "\" so the AI stops offering those changes, "
                    + "or write free-form notes.\n\n"
                    + DO_NOT_SUGGEST + "\n";

    /**
     * Volatile, so a path set on one thread is seen by others; userFile reads it once so that the
     * null check and the return agree.
     */
    private static volatile Path overrideUserFile;

    private Memory() {
    }

    public static void overrideUserFile(Path path) {
        overrideUserFile = path;
    }

    public static Path userFile() {
        Path override = overrideUserFile;
        return override != null
                ? override
                : Path.of(System.getProperty("user.home"), ".syrara", "studio-ai", FILE_NAME);
    }

    public static String read() {
        return read(userFile());
    }

    public static String read(Path file) {
        // Missing paths, directories and any read failure all give an empty string, so callers see
        // a file with no rules.
        if (file == null || !Files.isRegularFile(file)) {
            return "";
        }
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static Path ensureUserFile() throws Exception {
        Path file = userFile();
        // An existing file is never overwritten, even when it is empty.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, TEMPLATE, StandardCharsets.UTF_8);
        }
        return file;
    }

    public static String ruleFromOffer(String title) {
        String text = title == null ? "" : title.strip();
        if (text.isEmpty()) {
            return "Do not suggest: ";
        }
        String lower = text.toLowerCase(Locale.ROOT);
        // The case-insensitive check keeps a title already phrased as a rule from being prefixed
        // twice; null or blank titles still give the bare prefix.
        if (lower.startsWith("do not suggest")) {
            return text;
        }
        return "Do not suggest: " + text;
    }

    public static String appendRule(String existing, String rule) {
        String text = existing == null ? "" : existing;
        String line = rule == null ? "" : rule.strip();
        if (line.isEmpty()) {
            return text;
        }
        // Matching is exact after trimming and removing a leading bullet, so case matters.
        if (containsRule(text, line)) {
            return text;
        }
        StringBuilder out = new StringBuilder(text);
        // Trailing newlines are trimmed so that the text appended below controls the line breaks
        // at the end.
        while (!out.isEmpty() && out.charAt(out.length() - 1) == '\n') {
            out.setLength(out.length() - 1);
        }
        if (out.isEmpty()) {
            // Empty input starts from the template, which then ends with the heading and no
            // newline, so the afterHeading branch below adds the first bullet.
            out.append(TEMPLATE.stripTrailing());
        }
        int heading = indexOfHeading(out.toString());
        if (heading < 0) {
            if (!out.isEmpty()) {
                out.append("\n\n");
            }
            out.append(DO_NOT_SUGGEST).append('\n').append("- ").append(line).append('\n');
            return out.toString();
        }
        int afterHeading = out.indexOf("\n", heading);
        // The heading is the last line, so the bullet goes straight after it.
        if (afterHeading < 0) {
            out.append('\n').append("- ").append(line).append('\n');
            return out.toString();
        }
        // Insert at the end of the section, before the next heading if there is one.
        int nextHeading = out.indexOf("\n## ", afterHeading);
        int insertAt = nextHeading < 0 ? out.length() : nextHeading;
        // Example: "## Do not suggest\n- a\n## Notes" with rule b stops at the newline before "##
        // Notes". It adds a newline after "- a" and inserts the bullet, giving "- a\n- b\n\n##
        // Notes".
        if (insertAt > 0 && out.charAt(insertAt - 1) != '\n') {
            out.insert(insertAt, "\n");
            insertAt++;
        }
        out.insert(insertAt, "- " + line + "\n");
        return out.toString();
    }

    public static void appendRule(Path file, String rule) throws Exception {
        if (file == null) {
            throw new IllegalArgumentException("file");
        }
        // A missing file reads as empty, so the first rule writes the template with one bullet.
        String existing = Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        String next = appendRule(existing, rule);
        Path parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(file, next, StandardCharsets.UTF_8);
    }

    static boolean containsRule(String text, String rule) {
        String needle = rule.strip();
        // Lines are split on \n only; strip also removes the \r left on CRLF lines.
        for (String line : text.split("\n")) {
            String body = line.strip();
            if (body.startsWith("- ")) {
                body = body.substring(2).strip();
            }
            if (body.equals(needle)) {
                return true;
            }
        }
        return false;
    }

    // Finds the heading only where it stands alone on its own line.
    private static int indexOfHeading(String text) {
        int from = 0;
        while (from <= text.length()) {
            int at = text.indexOf(DO_NOT_SUGGEST, from);
            if (at < 0) {
                return -1;
            }
            // Example: "### Do not suggest" holds the heading one character in, after a '#', so it
            // is rejected and the search resumes past it. A \r also ends the line, so CRLF files
            // match.
            boolean lineStart = at == 0 || text.charAt(at - 1) == '\n';
            int end = at + DO_NOT_SUGGEST.length();
            boolean lineEnd = end >= text.length() || text.charAt(end) == '\n' || text.charAt(end) == '\r';
            if (lineStart && lineEnd) {
                return at;
            }
            from = end;
        }
        return -1;
    }
}
