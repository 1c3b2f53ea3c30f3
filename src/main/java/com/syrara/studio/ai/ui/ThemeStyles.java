/*
 * Bridges the active workbench theme's colour registry to the renderer's Palette and to SWT
 * colours. palette() reads each style id from the registry and falls back, entry by entry, to the
 * built-in light or dark palette, chosen by how dark the registered panel colour is. The swt
 * methods go the other way: they register RGB values under derived ids, so one Color is shared per
 * value and owned by the registry. The theme is looked up again on every call, so results follow
 * theme switches.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.render.Palette;

import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;

/**
 * Resolves view colours from the active Eclipse theme at runtime.
 *
 * <p>The renderer works with the {@link com.syrara.studio.ai.render.Palette} model, while
 * SWT colours are resolved through the theme's colour registry.</p>
 */
final class ThemeStyles {

    /**
     * Keys into the theme's colour registry. A theme may define any of them, and palette()
     * substitutes a built-in value for each one it leaves out.
     */
    static final String PANEL = "com.syrara.studio.ai.panel";
    static final String DIVIDER = "com.syrara.studio.ai.divider";
    static final String CODE_BACKGROUND = "com.syrara.studio.ai.codeBackground";
    static final String INLINE_CODE = "com.syrara.studio.ai.inlineCode";
    static final String MUTED = "com.syrara.studio.ai.muted";
    static final String LINK = "com.syrara.studio.ai.link";
    static final String TAG = "com.syrara.studio.ai.tag";
    static final String ATTR_NAME = "com.syrara.studio.ai.attrName";
    static final String ATTR_VALUE = "com.syrara.studio.ai.attrValue";
    static final String COMMENT = "com.syrara.studio.ai.comment";
    static final String STRING = "com.syrara.studio.ai.string";
    static final String NUMBER = "com.syrara.studio.ai.number";
    static final String KEYWORD = "com.syrara.studio.ai.keyword";
    static final String KEY = "com.syrara.studio.ai.key";
    static final String EXPRESSION = "com.syrara.studio.ai.expression";
    static final String DIRECTIVE = "com.syrara.studio.ai.directive";
    static final String YOU = "com.syrara.studio.ai.you";
    static final String AI = "com.syrara.studio.ai.ai";
    static final String ERROR = "com.syrara.studio.ai.error";
    static final String NOTE = "com.syrara.studio.ai.note";
    static final String GO = "com.syrara.studio.ai.go";
    static final String STOP = "com.syrara.studio.ai.stop";
    static final String BUTTON_TEXT = "com.syrara.studio.ai.buttonText";
    static final String BUTTON_DISABLED = "com.syrara.studio.ai.buttonDisabled";

    private ThemeStyles() {
    }

    /** The current theme's colour registry. */
    static ColorRegistry colors() {
        // Resolved on each call, so callers always get the theme active at that moment.
        ITheme theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
        return theme.getColorRegistry();
    }

    /**
     * Palette values resolved from the active Eclipse theme, falling back to the light or dark
     * palette depending on the panel colour.
     */
    static Palette palette() {
        ColorRegistry registry = colors();
        // Light is also the choice when the theme registers no panel colour.
        Palette inherited = Palette.LIGHT;
        Color panel = registry.get(PANEL);
        // The panel colour alone decides which built-in palette supplies every missing entry.
        if (panel != null && rgb(panel.getRGB()).isDark()) {
            inherited = Palette.DARK;
        }
        // The arguments are positional and must follow the order of Palette's constructor, with
        // panel and divider last.
        return new Palette(
                color(registry, CODE_BACKGROUND, inherited.codeBackground()),
                color(registry, INLINE_CODE, inherited.inlineCodeBackground()),
                color(registry, MUTED, inherited.muted()),
                color(registry, LINK, inherited.link()),
                color(registry, TAG, inherited.tag()),
                color(registry, ATTR_NAME, inherited.attrName()),
                color(registry, ATTR_VALUE, inherited.attrValue()),
                color(registry, COMMENT, inherited.comment()),
                color(registry, STRING, inherited.string()),
                color(registry, NUMBER, inherited.number()),
                color(registry, KEYWORD, inherited.keyword()),
                color(registry, KEY, inherited.key()),
                color(registry, EXPRESSION, inherited.expression()),
                color(registry, DIRECTIVE, inherited.directive()),
                color(registry, YOU, inherited.you()),
                color(registry, AI, inherited.ai()),
                color(registry, ERROR, inherited.error()),
                color(registry, NOTE, inherited.note()),
                color(registry, PANEL, inherited.panel()),
                color(registry, DIVIDER, inherited.divider()));
    }

    /** Background colour of the current theme, as a renderer-neutral {@link Palette.Rgb}. */
    static Palette.Rgb background() {
        // Builds the full palette just to read its panel entry, so a theme without PANEL yields
        // the built-in panel colour.
        return palette().panel();
    }

    /** Contrasting foreground colour for {@link #background()}'s theme. */
    static Palette.Rgb foreground() {
        // Picks between two fixed colours, one for dark panels and one for light.
        return background().isDark() ? Palette.rgb(0xE6, 0xEC, 0xF5) : Palette.rgb(0x1E, 0x1E, 0x1E);
    }

    /** The theme colour for a style id, or the panel colour registered under a fallback id. */
    static Color swt(String id) {
        Color registered = colors().get(id);
        if (registered != null) {
            return registered;
        }
        // On a miss the panel colour stands in for the requested id.
        Palette.Rgb fallback = palette().panel();
        ColorRegistry registry = colors();
        // Each requested id gets its own fallback entry. Once put, that entry is returned on later
        // misses rather than being recomputed.
        String fallbackId = "com.syrara.studio.ai.fallback." + id;
        if (registry.get(fallbackId) == null) {
            // The registry creates and owns the Color for this RGB, so callers must not dispose
            // it.
            registry.put(fallbackId, new RGB(fallback.red(), fallback.green(), fallback.blue()));
        }
        return registry.get(fallbackId);
    }

    /** An SWT colour for an arbitrary renderer colour, reused across spans with the same RGB. */
    static Color swt(Palette.Rgb color) {
        ColorRegistry registry = colors();
        // The id spells out the channels, so rgb(30, 30, 30) maps to the key ending
        // "rgb.30.30.30". The dots keep values such as 1.23.4 and 12.3.4 distinct, and equal
        // colours share one Color.
        String id = "com.syrara.studio.ai.rgb."
                + color.red() + "." + color.green() + "." + color.blue();
        if (registry.get(id) == null) {
            registry.put(id, new RGB(color.red(), color.green(), color.blue()));
        }
        return registry.get(id);
    }

    /** Applies a CSS class to a control and restyles it, if the styling engine is available. */
    static void applyClass(Control control, String cssClass) {
        // getService may return null when no styling engine is present, and then the control is
        // left unstyled.
        IStylingEngine engine = PlatformUI.getWorkbench().getService(IStylingEngine.class);
        if (engine != null) {
            engine.setClassname(control, cssClass);
            engine.style(control);
        }
    }

    static Palette.Rgb rgb(RGB rgb) {
        return Palette.rgb(rgb.red, rgb.green, rgb.blue);
    }

    /**
     * Looks up each id separately, so one missing registry entry falls back without affecting the
     * others.
     */
    private static Palette.Rgb color(ColorRegistry registry, String id, Palette.Rgb fallback) {
        Color color = registry.get(id);
        return color == null ? fallback : rgb(color.getRGB());
    }
}
