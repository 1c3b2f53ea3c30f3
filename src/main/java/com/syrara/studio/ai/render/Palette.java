/*
 * Holds the twenty colors the conversation view uses: two code backgrounds, muted and link text,
 * one color per code-token kind, four speaker accents, and panel and divider colors. forBackground
 * picks one of two fixed instances by the brightness of the theme background, and speaker maps a
 * label to its accent. The canonical constructor is positional, so the arguments in LIGHT and DARK
 * must follow the component order exactly, or colors silently land on the wrong role.
 */
package com.syrara.studio.ai.render;

/**
 * The colors used by the conversation render. {@link #LIGHT} or {@link #DARK} is chosen
 * from the luminance of the theme background.
 */
public record Palette(
        Rgb codeBackground,
        Rgb inlineCodeBackground,
        Rgb muted,
        Rgb link,

        // code syntax
        Rgb tag,
        Rgb attrName,
        Rgb attrValue,
        Rgb comment,
        Rgb string,
        Rgb number,
        Rgb keyword,
        Rgb key,
        Rgb expression,
        Rgb directive,

        // speaker accents
        Rgb you,
        Rgb ai,
        Rgb error,
        Rgb note,

        Rgb panel,
        Rgb divider) {

    /** A color as 0–255 components. */
    public record Rgb(int red, int green, int blue) {
        public String css() {
            // Each component is written as two lowercase hex digits, so rgb(0, 102, 204) gives
            // "#0066cc".
            return String.format("#%02x%02x%02x", red, green, blue);
        }

        public boolean isDark() {
            // This weights red, green and blue by 299, 587 and 114 per thousand, using the
            // well-known perceived-brightness formula, then applies integer division. For example,
            // (30, 38, 56) gives 37660 / 1000 = 37, which is below 128 and so dark, while white
            // gives 255, which is light.
            return (red * 299 + green * 587 + blue * 114) / 1000 < 128;
        }
    }

    /** Readable against a light background. */
    public static final Palette LIGHT = new Palette(
            rgb(244, 245, 247),
            rgb(232, 234, 238),
            rgb(110, 110, 110),
            rgb(0, 102, 204),
            rgb(63, 127, 127),
            rgb(127, 0, 127),
            rgb(42, 0, 255),
            rgb(63, 95, 191),
            rgb(163, 21, 21),
            rgb(9, 134, 88),
            rgb(127, 0, 85),
            rgb(4, 81, 165),
            rgb(181, 82, 11),
            rgb(128, 128, 128),
            rgb(0, 95, 184),
            rgb(0, 128, 64),
            rgb(200, 30, 30),
            rgb(176, 104, 0),
            rgb(245, 250, 252),
            rgb(208, 216, 224));

    /** Readable against a dark background. */
    public static final Palette DARK = new Palette(
            rgb(11, 15, 24),
            rgb(28, 35, 52),
            rgb(148, 163, 184),
            rgb(110, 170, 255),
            rgb(86, 156, 214),
            rgb(156, 220, 254),
            rgb(206, 145, 120),
            rgb(106, 153, 85),
            rgb(206, 145, 120),
            rgb(181, 206, 168),
            rgb(197, 134, 192),
            rgb(156, 220, 254),
            rgb(220, 220, 170),
            rgb(197, 134, 192),
            rgb(110, 170, 255),
            rgb(115, 201, 145),
            rgb(244, 112, 103),
            rgb(229, 192, 123),
            rgb(7, 11, 20),
            rgb(30, 38, 56));

    /** Pick a palette for the given theme background. */
    public static Palette forBackground(Rgb background) {
        // The background must be non-null.
        return background.isDark() ? DARK : LIGHT;
    }

    /** The accent used for a speaker label. */
    public Rgb speaker(String speaker) {
        // The labels match exactly and case-sensitively; any other label gets the note accent, and
        // a null label throws NullPointerException because this is a switch on a String.
        return switch (speaker) {
            case "You" -> you;
            case "AI" -> ai;
            case "Error" -> error;
            default -> note;
        };
    }

    public static Rgb rgb(int red, int green, int blue) {
        return new Rgb(red, green, blue);
    }
}
