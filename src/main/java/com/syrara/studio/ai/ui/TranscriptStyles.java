/*
 * Holds the transcript's current colours as SWT Colors taken from a Palette, and maps renderer
 * Spans to StyleRanges. apply swaps the palette and resolves the cached colours again, so after a
 * theme change existing text must be styled again to pick them up. Syntax-token colours are not
 * cached; style looks them up from the current palette on every call. Colours come from the
 * ThemeStyles registry and fonts from the JFace registries, which own them.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.render.Palette;
import com.syrara.studio.ai.render.Span;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * The SWT transcript's colours and fonts, mapped from the renderer's
 * {@link com.syrara.studio.ai.render.Palette} and turned into {@link StyleRange}s.
 */
final class TranscriptStyles {

    /**
     * Package-visible, so the transcript reads these directly; apply replaces them.
     */
    Color codeBackground;
    Color muted;
    private Color inlineCodeBackground;
    private Color link;
    Palette palette;

    TranscriptStyles() {
        // Starts from the theme active at construction time.
        apply(ThemeStyles.palette());
    }

    TranscriptStyles(Control anchor) {
        // Builds the same styles as the no-argument constructor.
        this();
    }

    void apply(Palette next) {
        palette = next;
        codeBackground = ThemeStyles.swt(next.codeBackground());
        inlineCodeBackground = ThemeStyles.swt(next.inlineCodeBackground());
        muted = ThemeStyles.swt(next.muted());
        link = ThemeStyles.swt(next.link());
    }

    static Color panel(Control anchor) {
        // Uses ThemeStyles' per-id fallback, so a theme without this id still yields a colour.
        return ThemeStyles.swt(ThemeStyles.PANEL);
    }

    static Color divider(Control anchor) {
        return ThemeStyles.swt(ThemeStyles.DIVIDER);
    }

    Color speaker(String speaker) {
        // The palette chooses the RGB for the speaker, and ThemeStyles turns it into a shared
        // registry Color.
        return ThemeStyles.swt(palette.speaker(speaker));
    }

    static Font mono() {
        return JFaceResources.getTextFont();
    }

    static Font bold() {
        return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
    }

    static Font italic() {
        return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
    }

    /**
     * One rendered span as a style range, shifted to the {@code offset} it starts at in the document.
     */
    StyleRange style(Span span, int offset) {
        StyleRange range = new StyleRange();
        // Span positions are relative to the rendered text, so a span starting at 4 in text
        // inserted at offset 120 gets start 124.
        range.start = offset + span.start();
        range.length = span.length();

        switch (span.kind()) {
            case BOLD -> range.font = bold();
            case ITALIC -> range.font = italic();
            // A span whose data is "large" gets the header font; any other heading is bold.
            case HEADING -> range.font = "large".equals(span.data())
                ? JFaceResources.getHeaderFont() : bold();
            case INLINE_CODE -> {
                range.font = mono();
                range.background = inlineCodeBackground;
            }
            case CODE_BLOCK, TABLE -> range.font = mono();
            case LINK -> {
                range.foreground = link;
                range.underline = true;
                range.underlineStyle = SWT.UNDERLINE_LINK;
                // The link target travels in the range's data.
                range.data = span.data();
            }
            case ACTION -> {
                range.foreground = link;
                range.underline = true;
                // Carries its data like a link but uses a plain underline instead of the link
                // underline style.
                range.data = span.data();
            }
            case QUOTE -> {
                range.foreground = muted;
                range.font = italic();
            }
            case TAG -> token(range, palette.tag());
            case ATTR_NAME -> token(range, palette.attrName());
            case ATTR_VALUE -> token(range, palette.attrValue());
            case COMMENT -> token(range, palette.comment());
            case STRING -> token(range, palette.string());
            case NUMBER -> token(range, palette.number());
            case KEYWORD -> {
                token(range, palette.keyword());
                // Replaces the mono font set by token with the bold variant of the text font,
                // keeping the keyword colour.
                range.font = JFaceResources.getFontRegistry()
                    .getBold(JFaceResources.TEXT_FONT);
            }
            case KEY -> token(range, palette.key());
            case EXPRESSION -> token(range, palette.expression());
            case DIRECTIVE -> token(range, palette.directive());
            // A new span kind must be added here, or styling it throws.
            default -> throw new IllegalStateException("Unhandled span kind " + span.kind());
        }
        return range;
    }

    /**
     * Every syntax token is monospaced; its colour is registered once per distinct RGB.
     */
    private static void token(StyleRange range, Palette.Rgb color) {
        range.font = mono();
        range.foreground = ThemeStyles.swt(color);
    }
}
