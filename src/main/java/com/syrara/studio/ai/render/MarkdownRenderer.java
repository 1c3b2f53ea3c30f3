/*
 * Converts Markdown text into one plain string plus a list of styling spans and a list of code
 * blocks, so a view can draw the text and apply each span by character offset. render builds a
 * single-use renderer whose out buffer, span list and block list are shared by every helper and
 * are only ever appended to. Because of that, each span takes its start from out.length() just
 * before its text is written. run walks the input line by line, gathering each fenced block whole
 * and handing every other line to renderLine, which picks one block form and passes the rest to
 * inline.
 */
package com.syrara.studio.ai.render;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders a Markdown subset — headings, bold/italic/code, fenced code blocks, lists,
 * blockquotes, rules, tables and links — to plain text plus a list of spans. It handles
 * block structure itself and tokenizes code with {@link Highlighter}.
 */
public final class MarkdownRenderer {

    /** Prefix of action-span data; the full data is e.g. {@code copy:3}. */
    public static final String ACTION_COPY = "copy";
    public static final String ACTION_INSERT = "insert";

    /**
     * Group 1 is the run of backticks or tildes and group 2 the info word (letters, digits, +, #,
     * ., -); anything after the info word is ignored.
     */
    public static final Pattern FENCE = Pattern.compile("^\\s*(```+|~~~+)\\s*([\\w+#.\\-]*).*$");
    /**
     * Group 1 gives the level, and closing hashes and trailing spaces are dropped, so "## Title
     * ##" yields group 2 "Title".
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*(?:(?<=\\s)#+)?\\s*$");
    /**
     * The backreference requires three or more of the same character, with spaces allowed between
     * them: "- - -" matches, but "-*-" does not.
     */
    private static final Pattern RULE = Pattern.compile("^\\s*([-*_])(\\s*\\1){2,}\\s*$");
    private static final Pattern BULLET = Pattern.compile("^(\\s*)[-*+]\\s+(.*)$");
    private static final Pattern QUOTE = Pattern.compile("^\\s*>\\s?(.*)$");
    /**
     * Any line that starts and ends with a pipe counts; cells are not parsed.
     */
    private static final Pattern TABLE = Pattern.compile("^\\s*\\|.*\\|\\s*$");

    public record Rendered(String text, List<Span> spans, List<CodeBlock> blocks) {}

    public record CodeBlock(int start, int length, Highlighter.Language language, String code) {}

    private final StringBuilder out = new StringBuilder();
    private final List<Span> spans = new ArrayList<>();
    private final List<CodeBlock> blocks = new ArrayList<>();
    private final boolean actions;

    private MarkdownRenderer(boolean actions) {
        this.actions = actions;
    }

    /** Render {@code markdown}. {@code actions} adds Copy/Insert action spans under code blocks. */
    public static Rendered render(String markdown, boolean actions) {
        MarkdownRenderer renderer = new MarkdownRenderer(actions);
        // Turning CRLF into LF keeps stray '\r' out of the text and its offsets; a null input
        // renders as empty text with no spans.
        renderer.run(markdown == null ? "" : markdown.replace("\r\n", "\n"));
        return new Rendered(renderer.out.toString(), renderer.spans, renderer.blocks);
    }

    private void run(String markdown) {
        // The -1 limit keeps trailing empty strings, so a final newline in the input survives,
        // because a newline is written only between lines.
        String[] lines = markdown.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];

            Matcher fence = FENCE.matcher(line);
            if (fence.matches()) {
                String marker = fence.group(1);
                StringBuilder code = new StringBuilder();
                int j = i + 1;
                // Only the first three characters of the opening marker are compared, so a ````
                // fence closes at ```, but a backtick fence never closes at ~~~; an unclosed fence
                // runs to the end of the input.
                while (j < lines.length && !lines[j].trim().startsWith(marker.substring(0, 3))) {
                    if (code.length() > 0) {
                        code.append('\n');
                    }
                    code.append(lines[j]);
                    j++;
                }
                codeBlock(fence.group(2), code.toString());
                // i now sits on the closing fence, or at lines.length when the fence is unclosed.
                i = j; // skip to (and past) the closing fence
                if (i < lines.length - 1) {
                    newline();
                }
                continue;
            }

            renderLine(line);
            if (i < lines.length - 1) {
                newline();
            }
        }
    }

    /**
     * The order of checks decides ambiguous lines: "* * *" matches RULE before BULLET, so it
     * becomes a rule rather than a list item.
     */
    private void renderLine(String line) {
        Matcher match;
        if ((match = HEADING.matcher(line)).matches()) {
            int start = out.length();
            inline(match.group(2));
            // Levels 1 and 2 carry the data "large"; deeper headings carry null.
            spans.add(new Span(start, out.length() - start, Span.Kind.HEADING,
                    match.group(1).length() <= 2 ? "large" : null));
        } else if (RULE.matcher(line).matches()) {
            out.append("─".repeat(32));
        } else if (TABLE.matcher(line).matches()) {
            int start = out.length();
            out.append(line);
            spans.add(new Span(start, line.length(), Span.Kind.TABLE));
        } else if ((match = BULLET.matcher(line)).matches()) {
            // The leading indent is copied as-is so nesting shows through spacing; bullets get no
            // span.
            out.append(match.group(1)).append("•  ");
            inline(match.group(2));
        } else if ((match = QUOTE.matcher(line)).matches()) {
            int start = out.length();
            out.append("│ ");
            inline(match.group(1));
            spans.add(new Span(start, out.length() - start, Span.Kind.QUOTE));
        } else {
            inline(line);
        }
    }

    private void codeBlock(String info, String code) {
        Highlighter.Language language = Highlighter.language(info, code);
        int start = out.length();
        out.append(code);
        // The CODE_BLOCK span's data is the language's enum name.
        spans.add(new Span(start, code.length(), Span.Kind.CODE_BLOCK, language.name()));
        for (Span token : Highlighter.highlight(language, code)) {
            // Empty tokens and tokens reaching past the code are dropped; the rest move from
            // code-relative offsets to offsets in out.
            if (token.length() > 0 && token.start() + token.length() <= code.length()) {
                spans.add(token.shift(start));
            }
        }

        // The index is read before the add, so it equals the block's position in blocks; the third
        // block's actions carry "copy:2" and "insert:2".
        int index = blocks.size();
        blocks.add(new CodeBlock(start, code.length(), language, code));

        // The action line is written after the code, outside the CODE_BLOCK span and the
        // CodeBlock's length.
        if (actions) {
            newline();
            action("Copy", ACTION_COPY + ":" + index);
            out.append("   ");
            action("Insert at cursor", ACTION_INSERT + ":" + index);
        }
    }

    private void action(String label, String id) {
        int start = out.length();
        out.append(label);
        spans.add(new Span(start, label.length(), Span.Kind.ACTION, id));
    }

    /** Render inline Markdown, recording spans. Bold/italic/code/link markers are consumed. */
    private void inline(String text) {
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);

            if (c == '`') {
                int close = text.indexOf('`', i + 1);
                // At least one character is needed between backticks, so "``" stays literal; the
                // content is not parsed further.
                if (close > i + 1) {
                    styled(text.substring(i + 1, close), Span.Kind.INLINE_CODE, null);
                    i = close + 1;
                    continue;
                }
            } else if ((text.startsWith("**", i) || text.startsWith("__", i)) && i + 2 < n) {
                String mark = text.substring(i, i + 2);
                int close = text.indexOf(mark, i + 2);
                if (close > i + 2) {
                    int start = out.length();
                    inline(text.substring(i + 2, close));
                    spans.add(new Span(start, out.length() - start, Span.Kind.BOLD));
                    i = close + 2;
                    continue;
                }
            } else if (c == '*' && i + 1 < n && !Character.isWhitespace(text.charAt(i + 1))) {
                int close = text.indexOf('*', i + 1);
                if (close > i + 1 && !Character.isWhitespace(text.charAt(close - 1))) {
                    styled(text.substring(i + 1, close), Span.Kind.ITALIC, null);
                    i = close + 1;
                    continue;
                }
            } else if (c == '[') {
                int mid = text.indexOf("](", i + 1);
                int close = mid < 0 ? -1 : text.indexOf(')', mid + 2);
                // Both the label and the target must be non-empty; "[docs](x)" writes "docs" with
                // a LINK span whose data is "x".
                if (mid > i + 1 && close > mid + 2) {
                    styled(text.substring(i + 1, mid), Span.Kind.LINK, text.substring(mid + 2, close));
                    i = close + 1;
                    continue;
                }
            }

            // Markers that fail their checks fall through to here and are written literally.
            out.append(c);
            i++;
        }
    }

    private void styled(String text, Span.Kind kind, String data) {
        int start = out.length();
        out.append(text);
        spans.add(new Span(start, text.length(), kind, data));
    }

    private void newline() {
        out.append('\n');
    }
}
