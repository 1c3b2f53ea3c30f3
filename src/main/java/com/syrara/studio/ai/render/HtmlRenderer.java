/*
 * Turns transcript text into the HTML the browser transcript shows. markdown lets MarkdownRenderer
 * do the parsing, so both transcripts read Markdown and number code blocks alike, then walks the
 * rendered text line by line and writes each span as markup the page's CSS knows: headings,
 * quotes, inline code, bold, italic, links, tables and code blocks with their Copy and Insert
 * links and highlighted tokens. Every piece of text is escaped on the way out, since the page
 * inserts the result as innerHTML.
 */
package com.syrara.studio.ai.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Plain text and Markdown as transcript HTML. */
public final class HtmlRenderer {

    /** One message's HTML and the bodies of its code blocks, in document order. */
    public record Html(String html, List<String> codeBlocks) {}

    /** What MarkdownRenderer writes for a horizontal rule. */
    private static final String RULE = "─".repeat(32);

    /** A table row of only dashes, colons and spaces between its pipes. */
    private static final Pattern SEPARATOR = Pattern.compile("\\s*:?-+:?\\s*");

    private HtmlRenderer() {}

    /** Text shown as written: escaped, with line breaks kept. */
    public static String plain(String text) {
        return escape(text == null ? "" : text.replace("\r\n", "\n")).replace("\n", "<br>");
    }

    /**
     * Markdown as HTML. Code block links carry global numbers starting at {@code firstBlock}, e.g.
     * {@code data-a="copy:3"}.
     */
    public static Html markdown(String markdown, int firstBlock) {
        MarkdownRenderer.Rendered rendered = MarkdownRenderer.render(markdown, false);
        String text = rendered.text();
        List<Span> spans = rendered.spans();
        List<MarkdownRenderer.CodeBlock> blocks = rendered.blocks();
        StringBuilder out = new StringBuilder();
        int block = 0;
        int pos = 0;
        while (pos <= text.length()) {
            // Code blocks always start a line.
            if (block < blocks.size() && blocks.get(block).start() == pos) {
                MarkdownRenderer.CodeBlock code = blocks.get(block);
                codeBlock(out, code, firstBlock + block, spans);
                block++;
                pos = skipBreak(text, code.start() + code.length());
                continue;
            }
            int end = lineEnd(text, pos);
            if (covered(spans, Span.Kind.TABLE, pos, end)) {
                List<String> rows = new ArrayList<>();
                while (pos <= text.length() && covered(spans, Span.Kind.TABLE, pos, lineEnd(text, pos))) {
                    rows.add(text.substring(pos, lineEnd(text, pos)));
                    pos = skipBreak(text, lineEnd(text, pos));
                }
                table(out, rows);
                continue;
            }
            String line = text.substring(pos, end);
            if (line.equals(RULE)) {
                out.append("<hr>");
                pos = skipBreak(text, end);
                continue;
            }
            // Leading spaces carry a list's nesting, which the page would otherwise collapse.
            int indent = pos;
            while (indent < end && text.charAt(indent) == ' ' && !starts(spans, indent)) {
                out.append("&nbsp;");
                indent++;
            }
            inline(out, text, indent, end, spans);
            if (end < text.length()) {
                out.append("<br>");
            }
            pos = end + 1;
        }
        List<String> codes = new ArrayList<>();
        for (MarkdownRenderer.CodeBlock code : blocks) {
            codes.add(code.code());
        }
        return new Html(out.toString(), codes);
    }

    /** The block's bar (language, Copy, Insert at cursor) over its highlighted code. */
    private static void codeBlock(StringBuilder out, MarkdownRenderer.CodeBlock code, int number,
            List<Span> spans) {
        out.append("<div class=\"block\"><div class=\"bar\"><span class=\"lang\">")
                .append(code.language() == Highlighter.Language.PLAIN ? "code"
                        : code.language().name().toLowerCase(Locale.ROOT))
                .append("</span><a data-a=\"").append(MarkdownRenderer.ACTION_COPY).append(':').append(number)
                .append("\">Copy</a><a data-a=\"").append(MarkdownRenderer.ACTION_INSERT).append(':').append(number)
                .append("\">Insert at cursor</a></div><pre>");
        int start = code.start();
        int end = start + code.length();
        List<Span> tokens = spans.stream()
                .filter(s -> s.isCodeToken() && s.start() >= start && s.start() + s.length() <= end)
                .sorted(Comparator.comparingInt(Span::start))
                .toList();
        String text = code.code();
        int pos = 0;
        for (Span token : tokens) {
            int from = token.start() - start;
            // A token overlapping the one before is left unstyled.
            if (from < pos) {
                continue;
            }
            out.append(escape(text.substring(pos, from)))
                    .append("<span class=\"t-").append(token.kind().name().toLowerCase(Locale.ROOT).replace('_', '-'))
                    .append("\">").append(escape(text.substring(from, from + token.length()))).append("</span>");
            pos = from + token.length();
        }
        out.append(escape(text.substring(pos))).append("</pre></div>");
    }

    /** Pipe-table lines as a table; a dash row under the first makes that one the header. */
    private static void table(StringBuilder out, List<String> rows) {
        boolean header = rows.size() > 1 && cells(rows.get(1)).stream().allMatch(c -> SEPARATOR.matcher(c).matches());
        out.append("<table>");
        for (int r = 0; r < rows.size(); r++) {
            if (header && r == 1) {
                continue;
            }
            String tag = header && r == 0 ? "th" : "td";
            out.append("<tr>");
            for (String cell : cells(rows.get(r))) {
                MarkdownRenderer.Rendered rendered = MarkdownRenderer.render(cell.strip(), false);
                out.append('<').append(tag).append('>');
                inline(out, rendered.text(), 0, rendered.text().length(), rendered.spans());
                out.append("</").append(tag).append('>');
            }
            out.append("</tr>");
        }
        out.append("</table>");
    }

    private static List<String> cells(String row) {
        String inner = row.strip();
        inner = inner.substring(1, inner.length() - 1);
        return List.of(inner.split("\\|", -1));
    }

    /** One line's text from {@code start} to {@code end} with the inline spans inside it. */
    private static void inline(StringBuilder out, String text, int start, int end, List<Span> spans) {
        List<Span> inside = spans.stream()
                .filter(s -> !s.isCodeToken() && s.kind() != Span.Kind.CODE_BLOCK && s.kind() != Span.Kind.TABLE
                        && s.start() >= start && s.start() + s.length() <= end)
                .sorted(Comparator.comparingInt(Span::start).thenComparing(Comparator.comparingInt(Span::length).reversed()))
                .toList();
        List<Span> open = new ArrayList<>();
        int pos = start;
        for (Span span : inside) {
            while (!open.isEmpty() && endOf(open.getLast()) <= span.start()) {
                pos = close(out, text, pos, open.removeLast());
            }
            // Spans that cross instead of nesting keep their text but lose their markup.
            if (!open.isEmpty() && endOf(span) > endOf(open.getLast())) {
                continue;
            }
            out.append(escape(text.substring(pos, span.start())));
            pos = span.start();
            if (span.kind() == Span.Kind.QUOTE && text.startsWith("│ ", pos)) {
                // The bar MarkdownRenderer draws is the quote's left border here.
                pos += 2;
            }
            out.append(openTag(span));
            open.add(span);
        }
        while (!open.isEmpty()) {
            pos = close(out, text, pos, open.removeLast());
        }
        out.append(escape(text.substring(pos, end)));
    }

    private static int close(StringBuilder out, String text, int pos, Span span) {
        out.append(escape(text.substring(pos, endOf(span)))).append(closeTag(span));
        return endOf(span);
    }

    private static String openTag(Span span) {
        return switch (span.kind()) {
            case HEADING -> "<span class=\"" + ("large".equals(span.data()) ? "h1" : "h2") + "\">";
            case QUOTE -> "<span class=\"quote\">";
            case INLINE_CODE -> "<code class=\"inline\">";
            case BOLD -> "<b>";
            case ITALIC -> "<i>";
            case LINK -> "<a data-a=\"url:" + escape(span.data()) + "\">";
            default -> "<span>";
        };
    }

    private static String closeTag(Span span) {
        return switch (span.kind()) {
            case INLINE_CODE -> "</code>";
            case BOLD -> "</b>";
            case ITALIC -> "</i>";
            case LINK -> "</a>";
            default -> "</span>";
        };
    }

    private static int endOf(Span span) {
        return span.start() + span.length();
    }

    private static boolean covered(List<Span> spans, Span.Kind kind, int start, int end) {
        return end > start && spans.stream()
                .anyMatch(s -> s.kind() == kind && s.start() == start && s.start() + s.length() == end);
    }

    private static boolean starts(List<Span> spans, int pos) {
        return spans.stream().anyMatch(s -> s.start() == pos);
    }

    private static int lineEnd(String text, int pos) {
        int nl = text.indexOf('\n', pos);
        return nl < 0 ? text.length() : nl;
    }

    /** Past the line break at {@code pos}, if any; block elements need no break of their own. */
    private static int skipBreak(String text, int pos) {
        return pos < text.length() && text.charAt(pos) == '\n' ? pos + 1 : pos + (pos >= text.length() ? 1 : 0);
    }

    /** The five characters HTML gives meaning to, as entities. */
    static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
