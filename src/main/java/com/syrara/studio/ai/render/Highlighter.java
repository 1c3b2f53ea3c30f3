/*
 * Tokenises source text into spans (start, length and kind) that mark the parts worth colouring.
 * Text between spans is left plain. language() picks a Language from a fence tag or from the first
 * non-blank characters, and highlight() dispatches to one tokeniser per language. DataWeave, JSON,
 * YAML and properties are scanned with a single named-group regex and repeated Matcher.find calls.
 * XML is walked by hand: tags, quoted attribute values and #[...] expressions each have a helper,
 * and CDATA bodies are passed to the DataWeave tokeniser with an offset so their spans land in
 * whole-text positions. Everything is static and keeps no state between calls.
 */
package com.syrara.studio.ai.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small, dependency-free syntax highlighter that tokenises source text into
 * {@link Span}s.
 *
 * <p>It handles:
 * <ul>
 *   <li><b>XML</b> &mdash; Mule configuration, XSD/WSDL/POM/HTML and anything else
 *       wrapped in {@code <tag attr="value">}, including {@code #[...]} expressions
 *       and CDATA bodies highlighted as DataWeave.</li>
 *   <li><b>DataWeave</b> &mdash; {@code %dw} scripts and their {@code ---} separator.</li>
 *   <li><b>JSON, YAML/RAML and properties</b> &mdash; via regex token grammars.</li>
 * </ul>
 *
 * <p>Unknown code falls back to plain text.
 */
public final class Highlighter {

    /** Languages the highlighter understands. */
    public enum Language {
        /**
         * PLAIN produces no spans at all.
         */
        XML, DATAWEAVE, JSON, YAML, PROPERTIES, PLAIN
    }

    /** DataWeave keywords. */
    private static final Set<String> DW_KEYWORDS = Set.of(
            "fun", "var", "type", "ns", "import", "from", "if", "else", "unless",
            "match", "case", "default", "as", "is", "and", "or", "not", "do",
            "using", "update", "at", "input", "output", "true", "false", "null");

    // ---- Token grammars ---------------------------------------------------------

    /** Comment / string / directive / number / word tokens of DataWeave (also used for XML CDATA bodies). */
    private static final Pattern DW_TOKENS = Pattern.compile(
            "(?<comment>//[^\\n]*|/\\*[\\s\\S]*?\\*/)"
                    + "|(?<string>\"(?:[^\"\\\\\\n]|\\\\.)*\"|'(?:[^'\\\\\\n]|\\\\.)*'|`[^`\\n]*`)"
                    + "|(?<directive>^\\s*%dw\\s+[\\d.]+|^\\s*---\\s*$)"
                    + "|(?<number>\\b\\d+(?:\\.\\d+)?\\b)"
                    + "|(?<word>\\$\\$?|\\b[A-Za-z_][A-Za-z0-9_]*\\b)",
            Pattern.MULTILINE);

    /**
     * A string directly followed by optional blanks and a colon is an object key. The colon is
     * captured in its own group, so the string span can exclude it. Numbers may carry a leading
     * minus and an exponent, as in -1.5e3.
     */
    private static final Pattern JSON_TOKENS = Pattern.compile(
            "(?<string>\"(?:[^\"\\\\\\n]|\\\\.)*\")(?<colon>\\s*:)?"
                    + "|(?<number>-?\\b\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?\\b)"
                    + "|(?<keyword>\\b(?:true|false|null)\\b)");

    /**
     * With MULTILINE, ^ and $ anchor at each line. A key is the shortest run before a colon that
     * is followed by whitespace or end of line, and may start with indentation and a "- " list
     * marker. A comment needs a line start or whitespace before its #, so a # inside a word is not
     * a comment. That leading whitespace ends up in the match and is trimmed in regex().
     */
    private static final Pattern YAML_TOKENS = Pattern.compile(
            "(?<comment>(?:^|\\s)#(?!%RAML)[^\\n]*)"
                    + "|(?<key>^[ \\t]*(?:- )?[A-Za-z0-9_./{}\\-\"' ]+?(?=:(?:\\s|$)))"
                    + "|(?<string>\"(?:[^\"\\\\\\n]|\\\\.)*\"|'[^'\\n]*')"
                    + "|(?<directive>^#%RAML[^\\n]*|!include\\b|\\$\\{[^}\\n]*\\})"
                    + "|(?<number>\\b\\d+(?:\\.\\d+)?\\b)"
                    + "|(?<keyword>\\b(?:true|false|null|yes|no)\\b)",
            Pattern.MULTILINE);

    /**
     * Comments count only when # or ! is the first non-blank character on a line. The key is the
     * lazily matched text before the first = or :, and ${...} placeholders anywhere else become
     * directives. Values get no span.
     */
    private static final Pattern PROPERTIES_TOKENS = Pattern.compile(
            "(?<comment>^[ \\t]*[#!][^\\n]*)"
                    + "|(?<key>^[ \\t]*[^=:#!\\s][^=:\\n]*?(?=\\s*[=:]))"
                    + "|(?<directive>\\$\\{[^}\\n]*\\})",
            Pattern.MULTILINE);

    /**
     * Static-only utility, never instantiated.
     */
    private Highlighter() {
    }

    // ---- Language detection -----------------------------------------------------

    /**
     * Guesses the language of a code block from its fenced info string
     * ({@code ```xml}) and, failing that, from the content itself.
     */
    public static Language language(String fenceInfo, String code) {
        // A null fence tag is treated as empty, so detection falls through to the content checks.
        String tag = fenceInfo == null ? "" : fenceInfo.trim().toLowerCase(Locale.ROOT);
        switch (tag) {
            case "xml", "xsd", "xhtml", "html", "mule", "wsdl", "pom" -> {
                return Language.XML;
            }
            case "dw", "dwl", "dataweave", "weave" -> {
                return Language.DATAWEAVE;
            }
            case "json", "jsonc", "json5" -> {
                return Language.JSON;
            }
            case "yaml", "yml", "raml" -> {
                return Language.YAML;
            }
            case "properties", "props", "env", "ini" -> {
                return Language.PROPERTIES;
            }
            // Unrecognised tags fall through to guessing from the content.
            default -> {
            }
        }

        // The code must not be null; stripLeading on null throws NullPointerException. For
        // example, "  <mule>" trims to "<mule>" and is classed as XML.
        String trimmed = code.stripLeading();
        if (trimmed.startsWith("<")) {
            return Language.XML;
        }
        if (trimmed.startsWith("%dw")) {
            return Language.DATAWEAVE;
        }
        // The checks run in order. A script without a %dw header that begins with { is therefore
        // classed as JSON.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return Language.JSON;
        }
        // The RAML header, as in "#%RAML 1.0", marks YAML.
        if (trimmed.startsWith("#%RAML")) {
            return Language.YAML;
        }
        return Language.PLAIN;
    }

    // ---- Public API -------------------------------------------------------------

    /** Tokenises {@code code} written in {@code language}. */
    public static List<Span> highlight(Language language, String code) {
        // PLAIN returns an immutable empty list, while every other branch returns a new ArrayList,
        // so callers must not assume the result can be modified.
        return switch (language) {
            case XML -> xml(code);
            case DATAWEAVE -> dataweave(code, 0);
            case JSON -> json(code);
            case YAML -> regex(YAML_TOKENS, code, 0);
            case PROPERTIES -> regex(PROPERTIES_TOKENS, code, 0);
            case PLAIN -> List.of();
        };
    }

    // ---- DataWeave ---------------------------------------------------------------

    /** Tokenises a DataWeave script; span positions are shifted by {@code offset}. */
    static List<Span> dataweave(String code, int offset) {
        List<Span> spans = new ArrayList<>();
        // At each position the alternatives are tried left to right. Comments and strings
        // therefore swallow anything inside them: "// 'x'" is one comment. The number in "%dw 2.0"
        // is taken by the directive group, not the number group.
        Matcher m = DW_TOKENS.matcher(code);
        while (m.find()) {
            if (m.group("comment") != null) {
                spans.add(new Span(offset + m.start(), m.end() - m.start(), Span.Kind.COMMENT));
            } else if (m.group("string") != null) {
                spans.add(new Span(offset + m.start(), m.end() - m.start(), Span.Kind.STRING));
            } else if (m.group("directive") != null) {
                spans.add(new Span(offset + m.start(), m.end() - m.start(), Span.Kind.DIRECTIVE));
            } else if (m.group("number") != null) {
                spans.add(new Span(offset + m.start(), m.end() - m.start(), Span.Kind.NUMBER));
            } else if (m.group("word") != null) {
                // Identifiers that are neither $ / $$ nor in DW_KEYWORDS, such as payload, match
                // but get no span.
                String word = m.group("word");
                if (word.startsWith("$") || DW_KEYWORDS.contains(word)) {
                    spans.add(new Span(offset + m.start(), m.end() - m.start(), Span.Kind.KEYWORD));
                }
            }
        }
        return spans;
    }

    // ---- JSON --------------------------------------------------------------------

    private static List<Span> json(String code) {
        List<Span> spans = new ArrayList<>();
        Matcher m = JSON_TOKENS.matcher(code);
        while (m.find()) {
            if (m.group("string") != null) {
                // For "name": "x", the first string has a colon after it and becomes KEY, and the
                // second becomes STRING. The span uses the string group's bounds, so it keeps the
                // quotes but excludes the colon.
                Span.Kind kind = m.group("colon") != null ? Span.Kind.KEY : Span.Kind.STRING;
                spans.add(new Span(m.start("string"), m.end("string") - m.start("string"), kind));
            } else if (m.group("number") != null) {
                spans.add(new Span(m.start(), m.end() - m.start(), Span.Kind.NUMBER));
            } else {
                // Only the keyword group can remain here: true, false or null.
                spans.add(new Span(m.start(), m.end() - m.start(), Span.Kind.KEYWORD));
            }
        }
        return spans;
    }

    // ---- YAML / properties -------------------------------------------------------

    /** Generic regex tokeniser: the first named group that matched becomes the span. */
    private static List<Span> regex(Pattern pattern, String code, int offset) {
        List<Span> spans = new ArrayList<>();
        Matcher m = pattern.matcher(code);
        while (m.find()) {
            for (Span.Kind kind : new Span.Kind[]{Span.Kind.COMMENT, Span.Kind.KEY, Span.Kind.STRING,
                    Span.Kind.DIRECTIVE, Span.Kind.NUMBER, Span.Kind.KEYWORD}) {
                String group = kind == Span.Kind.DIRECTIVE ? "directive" : kind.name().toLowerCase(Locale.ROOT);
                // Matcher.group throws IllegalArgumentException for a group name the pattern
                // lacks. PROPERTIES_TOKENS has no string, number or keyword groups, so the pattern
                // text is checked first.
                if (pattern.pattern().contains("?<" + group + ">") && m.group(group) != null) {
                    int start = m.start(group);
                    int end = m.end(group);
                    // A YAML comment may be preceded by whitespace; trim it out.
                    while (start < end && kind == Span.Kind.COMMENT && Character.isWhitespace(code.charAt(start))) {
                        start++;
                    }
                    spans.add(new Span(offset + start, end - start, kind));
                    // Only one alternative matches per find, so the first non-null group is the
                    // only one.
                    break;
                }
            }
        }
        return spans;
    }

    // ---- XML ----------------------------------------------------------------------

    private static List<Span> xml(String code) {
        List<Span> spans = new ArrayList<>();
        // Every branch advances i by at least one character, so the loop ends on any input.
        int i = 0;
        int n = code.length();
        while (i < n) {
            // An unterminated comment runs to the end of the text, because indexOrEnd returns the
            // length when "-->" is missing.
            if (code.startsWith("<!--", i)) {
                int end = indexOrEnd(code, "-->", i + 4, 3);
                spans.add(new Span(i, end - i, Span.Kind.COMMENT));
                i = end;
            } else if (code.startsWith("<![CDATA[", i)) {
                // Nine is the length of "<![CDATA[". This branch must come before the generic tag
                // check, since '!' would otherwise be skipped as plain text.
                int bodyStart = i + 9;
                int close = code.indexOf("]]>", bodyStart);
                int bodyEnd = close < 0 ? n : close;
                // The CDATA markers read as tags; the body is highlighted as DataWeave.
                spans.add(new Span(i, 9, Span.Kind.TAG));
                String body = code.substring(bodyStart, bodyEnd);
                // Passing bodyStart as the offset shifts the DataWeave spans into positions within
                // the whole text.
                spans.addAll(dataweave(body, bodyStart));
                if (close >= 0) {
                    spans.add(new Span(close, 3, Span.Kind.TAG));
                }
                // Without "]]>", the rest of the text is the body and no closing TAG span is
                // added.
                i = close < 0 ? n : close + 3;
            } else if (code.startsWith("<?", i)) {
                // A processing instruction such as <?xml ...?> becomes one DIRECTIVE span up to
                // and including "?>".
                int end = indexOrEnd(code, "?>", i + 2, 2);
                spans.add(new Span(i, end - i, Span.Kind.DIRECTIVE));
                i = end;
            } else if (code.charAt(i) == '<' && i + 1 < n
                    && (Character.isLetter(code.charAt(i + 1)) || code.charAt(i + 1) == '/'
                    || code.charAt(i + 1) == '_')) {
                i = xmlTag(code, i, spans);
            } else if (code.startsWith("#[", i)) {
                // Mule expressions get their own colour.
                int end = expressionEnd(code, i);
                spans.add(new Span(i, end - i, Span.Kind.EXPRESSION));
                i = end;
            } else {
                i++;
            }
        }
        return spans;
    }

    /** Tokenises a {@code <tag ...>} starting at {@code start}; returns the index past it. */
    private static int xmlTag(String code, int start, List<Span> spans) {
        // The first TAG span covers '<', an optional '/' and the name. For example, "<mule:flow"
        // gives one span of length 10.
        int n = code.length();
        int i = start + 1;
        if (i < n && code.charAt(i) == '/') {
            i++;
        }
        while (i < n && isNameChar(code.charAt(i))) {
            i++;
        }
        spans.add(new Span(start, i - start, Span.Kind.TAG));

        while (i < n) {
            char c = code.charAt(i);
            // A '/' not followed by '>' is not a close and falls to the skip branch below.
            if (c == '>' || code.startsWith("/>", i)) {
                int len = c == '>' ? 1 : 2;
                spans.add(new Span(i, len, Span.Kind.TAG));
                return i + len;
            }
            if (isNameChar(c)) {
                int nameStart = i;
                while (i < n && isNameChar(code.charAt(i))) {
                    i++;
                }
                spans.add(new Span(nameStart, i - nameStart, Span.Kind.ATTR_NAME));
            } else if (c == '"' || c == '\'') {
                // The value ends at the next quote of the same kind, so a single quote may appear
                // inside a double-quoted value.
                int close = code.indexOf(c, i + 1);
                int end = close < 0 ? n : close + 1;
                attributeValue(code, i, end, spans);
                i = end;
            } else {
                i++;
            }
        }
        // Without a closing '>', the tag extends to the end of the text.
        return n;
    }

    /**
     * Splits a quoted attribute value into plain spans and embedded
     * {@code #[...]} expressions so each kind reads distinctly.
     */
    private static void attributeValue(String code, int start, int end, List<Span> spans) {
        // Both start and end include the quotes. For "#[vars.x] ok", the opening quote becomes a
        // one-character ATTR_VALUE, #[vars.x] becomes EXPRESSION, and ' ok"' becomes ATTR_VALUE.
        int i = start;
        int plain = start;
        while (i < end) {
            if (code.startsWith("#[", i)) {
                if (i > plain) {
                    spans.add(new Span(plain, i - plain, Span.Kind.ATTR_VALUE));
                }
                // Clamping to end keeps an expression from running past the closing quote.
                int exprEnd = Math.min(expressionEnd(code, i), end);
                spans.add(new Span(i, exprEnd - i, Span.Kind.EXPRESSION));
                i = exprEnd;
                plain = i;
            } else {
                i++;
            }
        }
        if (end > plain) {
            spans.add(new Span(plain, end - plain, Span.Kind.ATTR_VALUE));
        }
    }

    /**
     * Returns the index just past a {@code #[...]} expression starting at
     * {@code start}, respecting nested brackets. Stops at a newline if the
     * expression is never closed.
     */
    private static int expressionEnd(String code, int start) {
        int depth = 0;
        // The scan starts at the '[' after '#', so depth becomes 1 at once. In #[a[0]], depth goes
        // 1, 2, 1, 0, and the index past the last ']' is returned.
        for (int i = start + 1; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']' && --depth == 0) {
                return i + 1;
            } else if (c == '\n') {
                // An unclosed expression stops before the newline, so the newline is not part of
                // the span.
                return i;
            }
        }
        return code.length();
    }

    private static boolean isNameChar(char c) {
        // The colon admits namespace prefixes such as mule:flow. Letters and digits follow
        // Character's Unicode rules.
        return Character.isLetterOrDigit(c) || c == ':' || c == '-' || c == '_' || c == '.';
    }

    private static int indexOrEnd(String code, String token, int from, int tokenLength) {
        // The tokenLength argument must equal token.length(), because the result is meant to be
        // the index just past the token, or the text length if the token is absent.
        int index = code.indexOf(token, from);
        return index < 0 ? code.length() : index + tokenLength;
    }
}
