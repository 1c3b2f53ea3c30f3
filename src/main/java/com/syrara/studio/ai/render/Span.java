/*
 * Describes one styled range of rendered text as a start and length, plus a kind and optional data
 * such as a heading size, code language, link target or action command.
 */
package com.syrara.studio.ai.render;

/**
 * A styled range over a rendered text. Offsets are measured in characters within that text.
 *
 * <p>For an {@link Kind#ACTION action} span the {@linkplain #data data} carries the command,
 * e.g. {@code "copy:3"} for "copy code block 3".</p>
 */
public record Span(int start, int length, Kind kind, String data) {

    /** What a span represents. */
    public enum Kind {
        BOLD,
        ITALIC,
        HEADING,
        INLINE_CODE,
        CODE_BLOCK,
        TABLE,
        LINK,
        ACTION,
        QUOTE,

        // syntax-highlighted code tokens
        TAG,
        ATTR_NAME,
        ATTR_VALUE,
        COMMENT,
        STRING,
        NUMBER,
        KEYWORD,
        KEY,
        EXPRESSION,
        DIRECTIVE
    }

    public Span(int start, int length, Kind kind) {
        this(start, length, kind, null);
    }

    public boolean isCodeToken() {
        // This depends on declaration order: every constant from TAG onward counts as a code
        // token, so any new non-token kind must be declared before TAG.
        return kind.ordinal() >= Kind.TAG.ordinal();
    }

    /** Offset by {@code delta}. */
    Span shift(int delta) {
        // Length, kind and data are kept; only the start moves, turning code-relative offsets into
        // offsets in the full text.
        return new Span(start + delta, length, kind, data);
    }
}
