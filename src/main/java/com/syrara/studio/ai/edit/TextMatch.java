/*
 * Finds the text an edit_file call means to replace. replace tries its passes from strict to
 * loose: the exact text, then whole lines compared without line endings and trailing spaces,
 * then whole lines compared without any leading or trailing whitespace. The first pass that
 * finds anything decides: its count must equal the expected one, or nothing is replaced. When the
 * indentation pass matched, the new lines take the file's indentation in place of the agent's.
 * count, closest and placeholder give the hints ProjectTools adds to a refused edit.
 */
package com.syrara.studio.ai.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** How edit_file locates and replaces old_text in a file. */
final class TextMatch {

    /** A way of comparing; {@code note} (one line, null for exact) tells the agent which matched. */
    enum Pass {
        EXACT(null, null),
        WHITESPACE("matched ignoring line endings and trailing spaces", String::stripTrailing),
        INDENTATION("matched ignoring indentation", String::strip);

        final String note;
        private final UnaryOperator<String> normal;

        Pass(String note, UnaryOperator<String> normal) {
            this.note = note;
            this.normal = normal;
        }
    }

    /**
     * The outcome: {@code updated} is the whole new content, or null when nothing matched;
     * {@code error} is set when matches were found but not as many as expected.
     */
    record Result(String updated, int count, Pass pass, String error) {}

    /**
     * Text that stands for lines left out, such as {@code <!-- ... -->}, a line of only "..." or
     * "rest unchanged". Written into new_text it would replace real lines with itself.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile(
            "<!--[^>]*?(?:\\.\\.\\.|…)[^>]*?-->"
                    + "|^[ \\t]*(?://|#|/\\*|\\*)?[ \\t]*(?:\\.\\.\\.|…)[ \\t]*(?:\\*/)?[ \\t]*$"
                    + "|(?i:\\brest(?: of (?:the )?[\\w-]+)?(?: is| stays| remains)? unchanged\\b)"
                    + "|(?i:\\b(?:existing|other|remaining|unchanged) (?:code|content|flows?|elements?|config\\w*"
                    + "|properties|lines)\\b[^\\n]{0,20}?(?:\\.\\.\\.|…|unchanged|here\\b|omitted))",
            Pattern.MULTILINE);

    /** Least average likeness of lines for closest to offer them. */
    private static final double SIMILAR = 0.5;

    private TextMatch() {}

    /** The first placeholder in newText that oldText does not already hold, or null. */
    static String placeholder(String oldText, String newText) {
        Matcher m = PLACEHOLDER.matcher(newText);
        while (m.find()) {
            String found = m.group().strip();
            if (!oldText.contains(found)) {
                return found;
            }
        }
        return null;
    }

    /** Replaces every match of oldText, provided there are exactly {@code expected}. */
    static Result replace(String content, String oldText, String newText, int expected) {
        int exact = count(content, oldText);
        if (exact > 0) {
            return exact != expected
                    ? new Result(null, exact, Pass.EXACT, miscount(exact, expected, Pass.EXACT))
                    : new Result(content.replace(oldText, newText), exact, Pass.EXACT, null);
        }
        String[] want = oldText.replace("\r\n", "\n").split("\n", -1);
        // A final line break in old_text takes the matched lines' own line break with them.
        boolean withBreak = want.length > 1 && want[want.length - 1].isEmpty();
        if (withBreak) {
            want = Arrays.copyOf(want, want.length - 1);
        }
        // Blank lines alone would match anywhere.
        if (Arrays.stream(want).allMatch(String::isBlank)) {
            return new Result(null, 0, null, null);
        }
        List<int[]> lines = lines(content);
        for (Pass pass : List.of(Pass.WHITESPACE, Pass.INDENTATION)) {
            List<Integer> found = find(content, lines, want, pass);
            if (found.isEmpty()) {
                continue;
            }
            if (found.size() != expected) {
                return new Result(null, found.size(), pass, miscount(found.size(), expected, pass));
            }
            return new Result(rewrite(content, lines, found, want, withBreak, newText, pass),
                    found.size(), pass, null);
        }
        return new Result(null, 0, null, null);
    }

    /** Non-overlapping exact occurrences of text; 0 for empty text. */
    static int count(String content, String text) {
        if (text.isEmpty()) {
            return 0;
        }
        int n = 0;
        for (int i = content.indexOf(text); i >= 0; i = content.indexOf(text, i + text.length())) {
            n++;
        }
        return n;
    }

    /**
     * The run of lines in content most like oldText, each line ending with "\n", or null when
     * nothing comes close.
     */
    static String closest(String content, String oldText) {
        String[] want = oldText.strip().replace("\r\n", "\n").split("\n", -1);
        List<String> have = content.lines().toList();
        if (have.isEmpty() || want.length == 0 || want[0].isEmpty()) {
            return null;
        }
        int[][] wantGrams = new int[want.length][];
        for (int i = 0; i < want.length; i++) {
            wantGrams[i] = bigrams(want[i].strip());
        }
        int[][] haveGrams = new int[have.size()][];
        for (int i = 0; i < have.size(); i++) {
            haveGrams[i] = bigrams(have.get(i).strip());
        }
        int size = Math.min(want.length, have.size());
        int best = -1;
        double bestScore = 0;
        for (int k = 0; k + size <= have.size(); k++) {
            double score = 0;
            for (int i = 0; i < size; i++) {
                score += dice(haveGrams[k + i], wantGrams[i]);
            }
            score /= want.length;
            if (score > bestScore) {
                bestScore = score;
                best = k;
            }
        }
        if (best < 0 || bestScore < SIMILAR) {
            return null;
        }
        return String.join("\n", have.subList(best, best + size)) + "\n";
    }

    private static String miscount(int found, int expected, Pass pass) {
        return "old_text matches " + found + (found == 1 ? " place" : " places")
                + (pass.note == null ? "" : " (" + pass.note + ")")
                + " but expected_replacements is " + expected + ". Add surrounding lines to old_text so it"
                + " matches only the place you mean, or set expected_replacements to " + found
                + " to change all of them.";
    }

    /** Each line as {start, end without its line break, start of the next line}. */
    private static List<int[]> lines(String content) {
        List<int[]> lines = new ArrayList<>();
        int start = 0;
        while (true) {
            int nl = content.indexOf('\n', start);
            if (nl < 0) {
                lines.add(new int[] {start, content.length(), content.length()});
                return lines;
            }
            int end = nl > start && content.charAt(nl - 1) == '\r' ? nl - 1 : nl;
            lines.add(new int[] {start, end, nl + 1});
            start = nl + 1;
        }
    }

    /** First line of each non-overlapping run of lines equal to want under the pass. */
    private static List<Integer> find(String content, List<int[]> lines, String[] want, Pass pass) {
        String[] normal = new String[want.length];
        for (int i = 0; i < want.length; i++) {
            normal[i] = pass.normal.apply(want[i]);
        }
        List<Integer> found = new ArrayList<>();
        int k = 0;
        while (k + want.length <= lines.size()) {
            int i = 0;
            while (i < want.length && pass.normal.apply(line(content, lines.get(k + i))).equals(normal[i])) {
                i++;
            }
            if (i == want.length) {
                found.add(k);
                k += want.length;
            } else {
                k++;
            }
        }
        return found;
    }

    private static String rewrite(String content, List<int[]> lines, List<Integer> found, String[] want,
            boolean withBreak, String newText, Pass pass) {
        String eol = content.contains("\r\n") ? "\r\n" : "\n";
        StringBuilder out = new StringBuilder();
        int pos = 0;
        for (int k : found) {
            int[] last = lines.get(k + want.length - 1);
            String text = newText.replace("\r\n", "\n");
            if (pass == Pass.INDENTATION) {
                // Each indentation the agent used for old_text stands for the file's at that line.
                Map<String, String> levels = new HashMap<>();
                for (int i = 0; i < want.length; i++) {
                    if (!want[i].isBlank()) {
                        levels.putIfAbsent(indent(want[i]), indent(line(content, lines.get(k + i))));
                    }
                }
                text = reindent(text, levels);
            }
            out.append(content, pos, lines.get(k)[0]).append(text.replace("\n", eol));
            pos = withBreak ? last[2] : last[1];
        }
        return out.append(content, pos, content.length()).toString();
    }

    /**
     * Gives each new line the file's indentation for the agent's: the longest of the agent's
     * indentations that starts the line is swapped for the file's. Lines indented less than any
     * of them stay as written.
     */
    private static String reindent(String text, Map<String, String> levels) {
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String from = null;
            for (String level : levels.keySet()) {
                if (line.startsWith(level) && (from == null || level.length() > from.length())) {
                    from = level;
                }
            }
            if (!line.isBlank() && from != null) {
                lines[i] = levels.get(from) + line.substring(from.length());
            }
        }
        return String.join("\n", lines);
    }

    private static String indent(String line) {
        int i = 0;
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
            i++;
        }
        return line.substring(0, i);
    }

    private static String line(String content, int[] line) {
        return content.substring(line[0], line[1]);
    }

    /** The character pairs of a line, sorted, as one int each. */
    private static int[] bigrams(String line) {
        if (line.length() < 2) {
            return line.isEmpty() ? new int[0] : new int[] {line.charAt(0)};
        }
        int[] grams = new int[line.length() - 1];
        for (int i = 0; i < grams.length; i++) {
            grams[i] = line.charAt(i) << 16 | line.charAt(i + 1);
        }
        Arrays.sort(grams);
        return grams;
    }

    /** Likeness of two lines from 0 to 1: shared pairs over all pairs; two empty lines are alike. */
    private static double dice(int[] a, int[] b) {
        if (a.length == 0 || b.length == 0) {
            return a.length == b.length ? 1 : 0;
        }
        int shared = 0;
        for (int i = 0, j = 0; i < a.length && j < b.length;) {
            if (a[i] == b[j]) {
                shared++;
                i++;
                j++;
            } else if (a[i] < b[j]) {
                i++;
            } else {
                j++;
            }
        }
        return 2.0 * shared / (a.length + b.length);
    }
}
