/*
 * Builds the chat panel as one self-contained HTML string: a stylesheet whose colours all read CSS
 * custom properties, a set of starter cards, and a script of global msf functions that the host
 * calls to append messages, steps, offers, questions, task lists and request logs. themeVars
 * produces the property list used twice: once inside the :root rule when page builds the document,
 * and again as the argument a host passes to msfTheme to recolour a live page without reloading
 * it. The script keeps shared state for the open step timeline, the last user message and whether
 * the view follows new output. It sends every user action back through msfClick as a prefixed
 * string such as fill:, quote: or cmd:. Icon data URLs are accepted only when isPngData approves
 * them, which matches the page's policy of loading images from data: alone.
 */
package com.syrara.studio.ai.render;

/**
 * The chat surface, as one HTML page: the colour variables, the styles and the driving script.
 *
 * <p>Colours are a set of CSS custom properties, so swapping scheme is rewriting those properties
 * and every colour on the page changes with them.
 */
public final class HtmlPage
{
    /** The offer button's label. */
    public static final String OFFER_BUTTON = "Draft selected changes for review";
    /**
     * The script writes this same text as the label of each offer row's ignore link, so the two
     * stay worded alike only if both are changed together.
     */
    public static final String DONT_SUGGEST = "Don't suggest";

    /**
     * The page's fonts and its resolved dark or light colours.
     *
     * @param palette   the resolved dark or light colours
     * @param background the editor background, also used to choose dark or light rules
     * @param foreground the editor foreground
     * @param font      the editor font family
     * @param fontPt    the UI font size in points
     * @param mono      the editor monospace font family
     * @param monoPt    the monospace font size in points
     */
    public record Theme(Palette palette, Palette.Rgb background, Palette.Rgb foreground, String font, int fontPt, String mono, int monoPt) { }

    /**
     * One icon per starter, each a <code>data:</code> URL. Any of them may be empty, and an empty
     * icon simply leaves its card without a picture.
     *
     * @param flow    the flow-understanding starter
     * @param project the project-review starter
     * @param munit   the MUnit starter
     * @param error   the run-diagnosis starter
     * @param website the website card
     */
    public record Icons(String flow, String project, String munit, String error, String website)
    {
        /**
         * Every field is null, and isPngData rejects null, so pages built with this set draw all
         * five cards without a picture.
         */
        public static final Icons NONE = new Icons(null, null, null, null, null);
    }

    /**
     * An icon must start with exactly this prefix and carry at least one base64 character after
     * it; isPngData refuses other image types and other URL forms.
     */
    private static final String PNG_DATA = "data:image/png;base64,";

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private HtmlPage() { }

    /** The colour custom properties for one scheme. */
    public static String themeVars(final Theme theme)
    {
        // The palette supplies the muted, error, note, link, syntax-token and speaker colours,
        // while the card, glow, border and bubble values below are fixed per scheme.
        final Palette palette = theme.palette();
        // The dark or light choice rests on the editor background alone; the foreground never
        // influences which rule set is taken.
        final boolean dark = theme.background().isDark();
        // The border colour is fixed per scheme rather than taken from the palette.
        final String border = dark ? "rgba(255,255,255,0.10)" : "#d6e2ec";
        // The user bubble is a translucent blue over dark surfaces and a solid pale blue in light
        // mode.
        final String bubble = dark ? "rgba(0,163,224,0.20)" : "#dff1fa";
        // Dark surfaces are translucent white, so the page's gradient shows through them rather than
        // sitting inside an opaque box.
        final String cards = dark
            ? "--card:rgba(255,255,255,0.05);--card-border:rgba(255,255,255,0.10);--pill:rgba(255,255,255,0.07);--pill-hover:rgba(255,255,255,0.12);--focus:#38bdf8;--shadow:rgba(0,0,0,0.30);--error-bg:rgba(214,69,69,0.14);--note-bg:rgba(56,189,248,0.10);--glow-a:rgba(0,119,182,0.55);--glow-b:rgba(91,63,214,0.55);--glow-c:rgba(0,163,224,0.30);--grid-line:rgba(255,255,255,0.04);"
            : "--card:#ffffff;--card-border:#d6e2ec;--pill:#eef4f8;--pill-hover:#e2edf5;--focus:#00a3e0;--shadow:rgba(16,42,67,0.06);--error-bg:rgba(214,69,69,0.06);--note-bg:rgba(0,163,224,0.06);--glow-a:rgba(0,163,224,0.16);--glow-b:rgba(109,93,252,0.14);--glow-c:rgba(0,119,182,0.08);--grid-line:rgba(16,42,67,0.07);";

        // Dark mode uses the page's own deep navy so it can carry the layered glows. Light mode still
        // follows the editor so it never floats on white in a light IDE.
        final String bg = dark ? "#070b14" : theme.background().css();
        // In dark mode both page colours are fixed, so the editor's own dark background and text
        // are replaced; in light mode the editor's values pass through via css().
        final String fg = dark ? "#e6ecf5" : theme.foreground().css();

        // The template has 24 placeholders, in groups of eight, seven, seven and two, and they
        // take the arguments in the order listed. A new property needs its placeholder and its
        // argument added at matching positions. A missing argument throws
        // MissingFormatArgumentException, while a misplaced one silently paints the wrong colour.
        // The card string comes first and already ends in a semicolon, so the joined result stays
        // a run of name:value; pairs. Removing the newlines leaves one line, which fits both
        // inside the :root rule and into the msfTheme argument that the script splits on
        // semicolons and first colons.
        return cards + ("--scheme:%s;--bg:%s;--fg:%s;--bubble:%s;--border:%s;--muted:%s;--error:%s;--note:%s;\n"
             + "--inline:%s;--code:%s;--link:%s;--panel:%s;--tag:%s;--attr-name:%s;--attr-value:%s;\n"
             + "--comment:%s;--string:%s;--number:%s;--keyword:%s;--key:%s;--expression:%s;--directive:%s;\n"
             + "--you:%s;--ai:%s;\n")
            .formatted(
                dark ? "dark" : "light", bg, fg, bubble, border, palette.muted().css(),
                palette.error().css(), palette.note().css(), palette.inlineCodeBackground().css(),
                palette.codeBackground().css(), palette.link().css(), palette.panel().css(),
                palette.tag().css(), palette.attrName().css(), palette.attrValue().css(),
                palette.comment().css(), palette.string().css(), palette.number().css(),
                palette.keyword().css(), palette.key().css(), palette.expression().css(),
                palette.directive().css(), palette.you().css(), palette.ai().css()
            ).replace("\n", "");
    }

    /** The whole page: the colour variables, the styles, and the driving script. */
    public static String page(final Theme theme)
    {
        // Passes Icons.NONE, so each starter card and the website card render without a picture.
        return page(theme, Icons.NONE);
    }

    /**
     * Builds the stylesheet, the starter markup and the script as three separate strings, then
     * places them into the document skeleton. Theme values enter only through format arguments,
     * and both font families pass through quote first.
     */
    public static String page(final Theme theme, final Icons icons)
    {
        // The stylesheet is a format template, so every literal percent sign in it is written
        // doubled; a single one would be read as a conversion and either throw or garble the
        // output. It has ten placeholders, filled in this order: the theme variables inside :root;
        // the UI font and its point size; the monospace font and size for error bodies, then for
        // inline code, then for pre blocks; and finally the monospace family alone for the syntax
        // token classes. The argument list must keep that exact order.
        final String css = (""
            // Colour-scheme first, so native scrollbars, form controls and selections match the IDE.
            + ":root { %s color-scheme: var(--scheme); }\n"

            /* Border-box, the editor font on a transparent body. */
            + "* { box-sizing: border-box; }\n"
            + "html, body { margin: 0; padding: 0; color: var(--fg);\n"
            + "  font-family: %s, -apple-system, \"Segoe UI\", sans-serif; font-size: %dpt; line-height: 1.5;\n"
            + "  -webkit-font-smoothing: antialiased; }\n"
            + "html { background: var(--bg); }\n"
            + "body { background: transparent; min-height: 100vh; }\n"

            /* Three overlapping gradients and a faint grid behind the page. */
            + "body::before, body::after { content: \"\"; position: fixed; inset: 0; z-index: -1; pointer-events: none; }\n"
            + "/* Glows match the Studio AI hero: blue left, purple right, soft cyan lower. */\n"
            + "body::before { background:\n"
            + "  radial-gradient(ellipse 55%% 60%% at 8%% -8%%, var(--glow-a), transparent 70%%),\n"
            + "  radial-gradient(ellipse 50%% 55%% at 94%% 10%%, var(--glow-b), transparent 70%%),\n"
            + "  radial-gradient(ellipse 45%% 45%% at 42%% 88%%, var(--glow-c), transparent 70%%); }\n"
            + "body::after { background-image: linear-gradient(var(--grid-line) 1px, transparent 1px),\n"
            + "  linear-gradient(90deg, var(--grid-line) 1px, transparent 1px); background-size: 48px 48px;\n"
            + "  -webkit-mask-image: radial-gradient(ellipse 80%% 60%% at 50%% 20%%, #000 30%%, transparent 75%%);\n"
            + "  mask-image: radial-gradient(ellipse 80%% 60%% at 50%% 20%%, #000 30%%, transparent 75%%); }\n"

            + "::-webkit-scrollbar { width: 8px; height: 8px; }\n"
            + "::-webkit-scrollbar-thumb { background: var(--card-border); border-radius: 999px; }\n"
            + "::-webkit-scrollbar-track { background: transparent; }\n"

            + "#sticky { position: fixed; top: 0; left: 0; right: 0; z-index: 5; display: none; padding: 6px 12px; margin: 0;\n"
            + "  background: var(--card); border-bottom: 1px solid var(--card-border); color: var(--muted);\n"
            + "  font-size: 0.82em; cursor: pointer; white-space: nowrap; overflow: hidden; text-overflow: ellipsis; }\n"
            + "#sticky.show { display: block; }\n"
            + "#quote-btn { position: absolute; display: none; z-index: 6; padding: 4px 10px; border-radius: 999px;\n"
            + "  border: 1px solid var(--card-border); background: var(--card); color: var(--link); font-size: 0.78em;\n"
            + "  box-shadow: 0 2px 8px var(--shadow); cursor: pointer; }\n"
            + "#quote-btn:hover { border-color: var(--focus); }\n"

            + "#starters { display: none; max-width: 640px; margin: 18vh auto 0; padding: 12px; text-align: center; }\n"
            + "#starters.show { display: block; }\n"
            + "#starters .hint { color: var(--muted); margin-bottom: 14px; font-size: 1.05em; }\n"
            + "#starters .grid { display: grid; grid-template-columns: 1fr 1fr; gap: 8px; }\n"
            + "#starters .card { text-align: left; padding: 10px 12px; border: 1px solid var(--card-border);\n"
            + "  border-radius: 12px; background: var(--card); cursor: pointer; color: var(--fg); }\n"
            + "#starters .card:hover { border-color: var(--focus); background: var(--pill); }\n"
            + "#starters .card b { display: block; margin-bottom: 2px; }\n"
            + "#starters .card span { color: var(--muted); font-size: 0.85em; }\n"
            + "#starters .card.icon { display: flex; align-items: center; gap: 10px; }\n"
            + "#starters .card .ico { width: 24px; height: 24px; flex: none; object-fit: contain; }\n"
            // The website card sits centred below the grid, as wide as one column.
            + "#starters .help.icon { justify-content: center; text-align: left; }\n"
            + "#starters .help { width: calc(50%% - 4px); box-sizing: border-box; margin: 8px auto 0; text-align: center; }\n"

            + "#log { padding: 12px 12px 18px; max-width: 900px; margin: 0 auto; }\n"
            + "@keyframes rise { from { opacity: 0; transform: translateY(4px); } to { opacity: 1; transform: none; } }\n"
            + ".msg, .offer, .ask, .actions, .raw, .todos { animation: rise .18s ease-out; }\n"

            /* A message is a speaker line over its text; the user's own words sit in a quiet
               right-aligned bubble. */
            + ".msg { margin: 14px 0 6px; display: flex; flex-direction: column; }\n"
            + ".who { font-weight: 600; font-size: 0.8em; margin: 0 0 4px 2px; display: flex; align-items: center; gap: 6px;\n"
            + "  letter-spacing: 0.01em; }\n"
            /* The assistant's avatar is the page's own accent gradient. */
            + ".ai .who::before { content: \"\"; width: 16px; height: 16px; border-radius: 50%%; flex: none;\n"
            + "  background: linear-gradient(135deg, #00a3e0, #6d5dfc); }\n"
            + ".you { align-items: flex-end; }\n"
            + ".you .who { margin-right: 4px; }\n"
            + ".you .body { background: var(--bubble); border-radius: 14px 14px 4px 14px; padding: 8px 12px;\n"
            + "  white-space: normal; max-width: 88%%; }\n"
            + ".ctx { color: var(--muted); font-size: 0.8em; margin: 4px 4px 0; }\n"

            + ".error .body, .note .body { border-radius: 10px; padding: 8px 12px; }\n"
            + ".error .body { font-family: %s, monospace; font-size: %dpt; white-space: pre-wrap;\n"
            + "  background: var(--error-bg); border-left: 3px solid var(--error); }\n"
            + ".note .body { background: var(--note-bg); border-left: 3px solid var(--note); }\n"

            /* One turn nests everything that is not its answer in a timeline threaded by a thin rule;
               a finished long one folds into a disclosure. */
            + ".steps { color: var(--muted); font-size: 0.85em; margin: 6px 0 6px 10px; padding-left: 12px;\n"
            + "  border-left: 2px solid var(--card-border); }\n"
            + ".steps summary { cursor: pointer; list-style: none; }\n"
            + ".steps summary::-webkit-details-marker { display: none; }\n"
            + ".steps summary::before { content: \"\u25b8 \"; }\n"
            + ".steps[open] summary::before { content: \"\u25be \"; }\n"
            + ".step { position: relative; padding: 1px 0; }\n"
            + ".step::before { content: \"\"; position: absolute; left: -19px; top: 0.55em; width: 8px; height: 8px;\n"
            + "  border-radius: 50%%; background: var(--bg); border: 2px solid var(--card-border); }\n"
            + ".steps > .step:last-child::before { border-color: var(--focus); }\n"
            + ".live .preview { white-space: pre-wrap; color: var(--fg); font-size: 1.15em; max-height: 16em;\n"
            + "  overflow-y: auto; margin-top: 2px; }\n"
            + ".live.thinking .preview { color: var(--muted); font-style: italic; font-size: 1em; }\n"
            + "/* A light band sweeps across the status while the model works, as in Cline and Codex. */\n"
            + "@keyframes shimmer { from { background-position: 100%% 0; } to { background-position: -100%% 0; } }\n"
            + ".live .status { color: transparent; background: linear-gradient(90deg, var(--muted) 0%%, var(--muted) 40%%,\n"
            + "  var(--fg) 50%%, var(--muted) 60%%, var(--muted) 100%%); background-size: 200%% 100%%;\n"
            + "  -webkit-background-clip: text; background-clip: text; animation: shimmer 2.2s linear infinite; }\n"
            + "@media (prefers-reduced-motion: reduce) {\n"
            + "  .live .status { animation: none; background: none; color: var(--muted); }\n"
            + "}\n"
            + ".thought .text { white-space: pre-wrap; font-style: italic; margin: 4px 0 2px; max-height: 18em;\n"
            + "  overflow-y: auto; }\n"

            // Rendered markdown gets real type, not just styled bytes.
            + ".h1 { font-size: 1.2em; font-weight: 650; }\n"
            + ".h2 { font-size: 1.05em; font-weight: 650; }\n"
            + ".quote { color: var(--muted); font-style: italic; border-left: 3px solid var(--card-border);\n"
            + "  padding-left: 8px; display: inline-block; }\n"
            + "code.inline { font-family: %s, monospace; font-size: %dpt; background: var(--inline); border-radius: 4px;\n"
            + "  padding: 1px 5px; }\n"
            + ".block { border: 1px solid var(--card-border); border-radius: 10px; margin: 8px 0; overflow: hidden; }\n"
            + ".bar { display: flex; gap: 6px; align-items: center; padding: 4px 6px 4px 10px; font-size: 0.78em;\n"
            + "  background: var(--inline); border-bottom: 1px solid var(--card-border); }\n"
            + ".bar a { padding: 1px 8px; border-radius: 999px; }\n"
            + ".bar a:hover { background: var(--pill-hover); text-decoration: none; }\n"
            + ".lang { flex: 1; color: var(--muted); text-transform: uppercase; letter-spacing: 0.06em; font-weight: 600; }\n"
            + "pre { margin: 0; padding: 10px 12px; overflow-x: auto; background: var(--code); font-family: %s, monospace;\n"
            + "  font-size: %dpt; line-height: 1.45; }\n"
            + "a { color: var(--link); text-decoration: none; cursor: pointer; }\n"
            + "a:hover { text-decoration: underline; }\n"

            // Action buttons are pills.
            + ".actions { margin: 8px 0; }\n"
            + ".button { display: inline-block; border: 1px solid var(--card-border); border-radius: 999px;\n"
            + "  padding: 4px 14px; color: var(--link); background: var(--card); font-weight: 500;\n"
            + "  box-shadow: 0 1px 2px var(--shadow); transition: background .12s, border-color .12s; }\n"
            + ".button:hover { text-decoration: none; border-color: var(--focus); background: var(--pill); }\n"

            + "table { border-collapse: separate; border-spacing: 0; margin: 8px 0; font-size: 0.95em;\n"
            + "  border: 1px solid var(--card-border); border-radius: 8px; overflow: hidden; }\n"
            + "th, td { border-bottom: 1px solid var(--card-border); padding: 5px 10px; text-align: left; vertical-align: top; }\n"
            + "tr:last-child td { border-bottom: 0; }\n"
            + "th { background: var(--inline); font-weight: 600; }\n"

            + ".t-tag, .t-attr-name, .t-attr-value, .t-comment, .t-string, .t-number, .t-keyword, .t-key,\n"
            + "  .t-expression, .t-directive { font-family: %s, monospace; }\n"
            + ".t-tag { color: var(--tag); } .t-attr-name { color: var(--attr-name); } .t-attr-value { color: var(--attr-value); }\n"
            + ".t-comment { color: var(--comment); font-style: italic; } .t-string { color: var(--string); } .t-number { color: var(--number); }\n"
            + ".t-keyword { color: var(--keyword); font-weight: 600; } .t-key { color: var(--key); } .t-expression { color: var(--expression); }\n"
            + ".t-directive { color: var(--directive); }\n"

            /* The assistant's answer sits in a card. */
            + ".you .who { color: var(--you); } .ai .who { color: var(--ai); } .error .who { color: var(--error); } .note .who { color: var(--note); }\n"
            + ".ai .body { background: var(--card); border: 1px solid var(--card-border); border-radius: 4px 14px 14px 14px;\n"
            + "  padding: 10px 14px; box-shadow: 0 1px 3px var(--shadow); }\n"

            /* Offer and question cards, in the same style as every other card on the page. */
            + ".offer { margin: 8px 0; padding: 10px 14px; background: var(--card); border: 1px solid var(--card-border);\n"
            + "  border-left: 3px solid var(--focus); border-radius: 12px; box-shadow: 0 1px 3px var(--shadow); }\n"
            + ".offer .title { font-weight: 600; font-size: 0.9em; margin-bottom: 6px; }\n"
            // Mere suggestions are a collapsible <details> whose first line reads as a plain sentence;
            // the checklist unfolds only on demand. Concrete offers from the agent stay a flat, open card.
            + ".offer.suggested { border-left-color: var(--card-border); }\n"
            + ".offer.suggested .title { cursor: pointer; font-weight: normal; color: var(--muted); }\n"
            + ".offer.suggested:not([open]) .title { margin-bottom: 0; }\n"
            + ".offer label { display: flex; gap: 8px; align-items: flex-start; margin: 4px 0; padding: 3px 6px;\n"
            + "  border-radius: 6px; cursor: pointer; }\n"
            + ".offer label .text { flex: 1 1 auto; min-width: 0; }\n"
            // Per-item "won't suggest again": a small quiet link at the row's end, and a row that
            // has been dismissed reads as already gone rather than still selected.
            + ".offer .ignore { flex: none; color: var(--muted); font-size: 0.85em; cursor: pointer;\n"
            + "  text-decoration: none; white-space: nowrap; margin-top: 0.15em; }\n"
            + ".offer .ignore:hover { color: var(--link); text-decoration: underline; }\n"
            + ".offer label.ignored { opacity: 0.45; }\n"
            + ".offer label.ignored .ignore { pointer-events: none; }\n"
            + ".offer label:hover { background: var(--pill); }\n"
            + ".offer input { accent-color: var(--focus); margin-top: 0.3em; flex: none; }\n"
            /* The accent is reserved for the action you take; chrome around it stays quiet. */
            + ".offer .button { margin-top: 8px; color: #fff; border: 0; background: linear-gradient(135deg, #00a3e0, #6d5dfc); }\n"
            + ".offer .button:hover { filter: brightness(1.08); }\n"
            + ".ask { margin: 8px 0; padding: 10px 14px; background: var(--card); border: 1px solid var(--card-border);\n"
            + "  border-left: 3px solid var(--focus); border-radius: 12px; box-shadow: 0 1px 3px var(--shadow); }\n"
            + ".ask .title { font-weight: 600; font-size: 0.95em; margin-bottom: 8px; }\n"
            + ".ask .choice { display: block; width: 100%%; text-align: left; margin: 4px 0; padding: 8px 12px;\n"
            + "  border: 1px solid var(--card-border); border-radius: 10px; background: var(--pill); color: var(--fg);\n"
            + "  cursor: pointer; font: inherit; }\n"
            + ".ask .choice:hover:not(:disabled) { border-color: var(--focus); background: var(--pill-hover); }\n"
            + ".ask .choice:disabled { opacity: 0.55; cursor: default; }\n"
            + ".ask .choice.picked { border-color: var(--focus); background: var(--bubble); }\n"
            + ".ask .hint { color: var(--muted); font-size: 0.78em; margin-top: 6px; }\n"
            + ".todos { margin: 6px 0; padding: 6px 10px; background: var(--card); border: 1px solid var(--card-border);\n"
            + "  border-radius: 10px; font-size: 0.88em; }\n"
            + ".todos summary { cursor: pointer; list-style: none; display: flex; gap: 8px; align-items: center; }\n"
            + ".todos summary::-webkit-details-marker { display: none; }\n"
            + ".todos .count { color: var(--muted); margin-left: auto; font-size: 0.85em; }\n"
            + ".todos ul { margin: 6px 0 0; padding: 0 0 0 4px; list-style: none; max-height: 12em; overflow: auto; }\n"
            + ".todos li { display: flex; gap: 6px; padding: 2px 0; }\n"
            + ".todos li.in_progress { color: var(--focus); font-weight: 600; }\n"
            + ".todos li.completed { color: var(--muted); text-decoration: line-through; }\n"
            /* Actions stay near the answer they act on, and out of the way until needed. */
            + ".msg-actions { display: flex; gap: 8px; margin: 2px 0 8px 4px; opacity: 0.55; }\n"
            + ".msg-actions:hover { opacity: 1; }\n"
            + ".msg-actions a { font-size: 0.78em; color: var(--muted); }\n"
            + ".msg-actions a:hover { color: var(--link); }\n"
            + ".raw { margin: 4px 0 8px; font-size: 0.82em; color: var(--muted); }\n"
            + ".raw.hidden { display: none; }\n"
            + ".raw summary { cursor: pointer; }\n"
            + ".raw .open { margin-left: 10px; }\n"
            + ".raw details, .raw .call { margin: 3px 0 3px 14px; }\n"
            + ".raw pre { white-space: pre-wrap; word-break: break-all; max-height: 420px; overflow: auto;\n"
            + "  border: 1px solid var(--card-border); border-radius: 8px; color: var(--fg); }\n")
            .formatted(themeVars(theme), quote(theme.font()), theme.fontPt(), quote(theme.mono()), theme.monoPt(),
                quote(theme.mono()), theme.monoPt(), quote(theme.mono()), theme.monoPt(), quote(theme.mono()));

        // On open the page shows the starter cards instead of a chat; clicking one fills the
        // composer. Help is a card too, below the grid.
        final String starters = """
            <div id="starters">
              <div class="hint">Ask about this Mule project, or pick a start:</div>
              <div class="grid">
                %s
                %s
                %s
                %s
              </div>
              %s
            </div>
            """.formatted(
            starter("Explain how the main flow in this project works.", "Explain this flow",
                "Summarise the message processors", icons.flow()),
            starter("Review this project and suggest improvements.", "Review the project",
                "Checklist of possible fixes", icons.project()),
            starter("Create MUnit tests for the main flow.", "Add MUnit tests",
                "Cover the happy path and errors", icons.munit()),
            starter("Find the cause of the last run failure.", "Diagnose last run",
                "Use console and problems", icons.error()),
            card("help", "data-a=\"url:https://docs.vendor.example/assistant/\"",
                "Visit the website", "Help and docs", icons.website()));

        // The script is also a format template, with one placeholder filled by the quoted thinking
        // prefix, so any percent sign added to it must be doubled. The host calls its global msf
        // functions in order during a turn. msfStep, msfThought and msfLive add entries to the
        // current timeline held in steps. msfMessage, msfAction, msfOffer, msfAsk and msfRaw first
        // call closeSteps, which removes the live preview and seals that timeline.
        final String js = """
            var log = document.getElementById('log');
            var sticky = document.getElementById('sticky');
            var starters = document.getElementById('starters');
            var quoteBtn = document.getElementById('quote-btn');
            var steps = null;
            var lastYou = null;
            var lastYouText = '';
            var quoteText = '';
            starters.classList.add('show');
            // Follows new output until the user scrolls up, and again once they scroll back to the end or send, as
            // Continue's useAutoScroll and Cline's useScrollBehavior do.
            var following = true;
            var lastY = 0;
            function nearBottom() {
              return window.innerHeight + window.scrollY >= document.body.scrollHeight - 40;
            }
            function keepAtEnd() { if (following) { window.scrollTo(0, document.body.scrollHeight); } }
            window.addEventListener('scroll', function () {
              if (nearBottom()) { following = true; }
              else if (window.scrollY < lastY) { following = false; }
              lastY = window.scrollY;
            }, { passive: true });
            window.addEventListener('wheel', function (e) {
              if (e.deltaY < 0) { following = false; }
            }, { passive: true });
            function dropLive() {
              var live = document.getElementById('live');
              if (live) { live.remove(); }
            }
            function hideStarters() { starters.classList.remove('show'); }
            function updateSticky() {
              if (!lastYou || !lastYouText) { sticky.classList.remove('show'); return; }
              var rect = lastYou.getBoundingClientRect();
              if (rect.bottom < 8) {
                sticky.textContent = 'You: ' + lastYouText;
                sticky.classList.add('show');
              } else {
                sticky.classList.remove('show');
              }
            }
            window.addEventListener('scroll', updateSticky, { passive: true });
            sticky.addEventListener('click', function () {
              if (lastYou) { lastYou.scrollIntoView({ behavior: 'smooth', block: 'start' }); }
            });
            document.addEventListener('mouseup', function () {
              var sel = window.getSelection();
              var text = sel && !sel.isCollapsed ? String(sel).trim() : '';
              if (!text || text.length < 2 || text.length > 4000) {
                quoteBtn.style.display = 'none';
                return;
              }
              var range = sel.getRangeAt(0);
              var rect = range.getBoundingClientRect();
              quoteText = text;
              quoteBtn.style.display = 'block';
              quoteBtn.style.top = (window.scrollY + rect.top - 28) + 'px';
              quoteBtn.style.left = Math.min(window.scrollX + rect.left, window.scrollX + window.innerWidth - 80) + 'px';
            });
            quoteBtn.addEventListener('click', function (e) {
              e.preventDefault();
              quoteBtn.style.display = 'none';
              if (quoteText) { msfClick('quote:' + quoteText); }
            });
            function msfLive(status, preview) {
              if (status === null) { dropLive(); return; }
              var live = document.getElementById('live');
              if (!live) {
                if (!steps) {
                  steps = document.createElement('div');
                  steps.className = 'steps';
                  log.appendChild(steps);
                }
                live = document.createElement('div');
                live.id = 'live';
                live.className = 'step live';
                live.innerHTML = '<div class="status"></div><div class="preview"></div>';
                steps.appendChild(live);
              }
              live.querySelector('.status').textContent = status;
              live.classList.toggle('thinking', status.indexOf(%s) === 0);
              var text = live.querySelector('.preview');
              text.textContent = preview;
              text.scrollTop = text.scrollHeight;
              keepAtEnd();
            }
            function closeSteps() {
              dropLive();
              if (steps && steps.children.length >= 3) {
                var details = document.createElement('details');
                details.className = 'steps';
                var summary = document.createElement('summary');
                summary.textContent = steps.children.length + ' steps';
                details.appendChild(summary);
                while (steps.firstChild) { details.appendChild(steps.firstChild); }
                steps.replaceWith(details);
              }
              steps = null;
            }
            function msfMessage(kind, who, html, ctx) {
              closeSteps();
              hideStarters();
              var div = document.createElement('div');
              div.className = 'msg ' + kind;
              div.innerHTML = '<div class="who"></div><div class="body"></div>'
                  + (ctx ? '<div class="ctx"></div>' : '');
              div.querySelector('.who').textContent = who;
              div.querySelector('.body').innerHTML = html;
              if (ctx) { div.querySelector('.ctx').textContent = ctx; }
              log.appendChild(div);
              if (kind === 'you') {
                following = true;
                lastYou = div;
                var plain = div.querySelector('.body').textContent || '';
                lastYouText = plain.length > 120 ? plain.substring(0, 117) + '\u2026' : plain;
                updateSticky();
              }
              if (kind === 'ai') {
                var actions = document.createElement('div');
                actions.className = 'msg-actions';
                [['Retry', 'cmd:retry'], ['Edit last message', 'cmd:edit-last'],
                 ['\ud83d\udc4d', 'cmd:feedback:up', 'Liked it? Share it on LinkedIn'],
                 ['\ud83d\udc4e', 'cmd:feedback:down', 'Missed? Tell us what went wrong']].forEach(function (item) {
                  var a = document.createElement('a');
                  a.setAttribute('data-a', item[1]);
                  if (item[2]) { a.title = item[2]; }
                  a.textContent = item[0];
                  actions.appendChild(a);
                });
                log.appendChild(actions);
                // The answer arrives whole, so a long one opens at its first line, and what follows it (the raw
                // log) does not pull the view past it. Scrolling to the end follows again.
                if (following && div.offsetHeight > window.innerHeight * 0.6) {
                  window.scrollTo(0, div.getBoundingClientRect().top + window.scrollY - 8);
                  following = false;
                  return;
                }
              }
              keepAtEnd();
            }
            function msfStep(text) {
              dropLive();
              if (!steps) {
                steps = document.createElement('div');
                steps.className = 'steps';
                log.appendChild(steps);
              }
              var line = document.createElement('div');
              line.className = 'step';
              line.textContent = text;
              steps.appendChild(line);
              keepAtEnd();
            }
            function msfThought(summary, text) {
              if (!steps) {
                steps = document.createElement('div');
                steps.className = 'steps';
                log.appendChild(steps);
              }
              var block = document.createElement(text ? 'details' : 'div');
              block.className = 'step thought';
              var title = document.createElement(text ? 'summary' : 'span');
              title.textContent = summary;
              block.appendChild(title);
              if (text) {
                var body = document.createElement('div');
                body.className = 'text';
                body.textContent = text;
                block.appendChild(body);
              }
              var live = document.getElementById('live');
              if (live && live.parentNode === steps) { steps.insertBefore(block, live); }
              else { steps.appendChild(block); }
              keepAtEnd();
            }
            function msfAction(label, id) {
              closeSteps();
              var div = document.createElement('div');
              div.className = 'actions';
              var a = document.createElement('a');
              a.className = 'button';
              a.setAttribute('data-a', 'cmd:' + id);
              a.textContent = label;
              div.appendChild(a);
              log.appendChild(div);
              keepAtEnd();
            }
            function msfOffer(id, items, label, suggested) {
              closeSteps();
              var div = document.createElement(suggested ? 'details' : 'div');
              div.className = 'offer' + (suggested ? ' suggested' : '');
              div.setAttribute('data-offer-id', id);
              var title = document.createElement(suggested ? 'summary' : 'div');
              title.className = 'title';
              title.textContent = suggested
                  ? items.length + (items.length === 1 ? ' possible fix' : ' possible fixes') + ' (Agent mode can draft them for review)'
                  : 'Changes it can make';
              div.appendChild(title);
              items.forEach(function (text, i) {
                var row = document.createElement('label');
                row.setAttribute('data-offer-row', String(i));
                var box = document.createElement('input');
                box.type = 'checkbox';
                box.checked = !suggested;
                box.value = String(i);
                row.appendChild(box);
                var body = document.createElement('span');
                body.className = 'text';
                body.textContent = text;
                row.appendChild(body);
                var ignore = document.createElement('a');
                ignore.className = 'ignore';
                ignore.href = '#';
                ignore.setAttribute('data-ignore', id + ':' + i);
                ignore.textContent = "Don't suggest";
                row.appendChild(ignore);
                div.appendChild(row);
              });
              var a = document.createElement('a');
              a.className = 'button';
              a.setAttribute('data-offer', id);
              a.textContent = label;
              div.appendChild(a);
              log.appendChild(div);
              keepAtEnd();
            }
            function msfIgnoreOffer(id, index) {
              var root = document.querySelector('[data-offer-id="' + id + '"]');
              if (!root) { return; }
              var row = root.querySelector('[data-offer-row="' + index + '"]');
              if (row) { row.classList.add('ignored'); }
            }
            function msfAsk(id, question, choices) {
              closeSteps();
              hideStarters();
              var div = document.createElement('div');
              div.className = 'ask';
              div.setAttribute('data-ask', id);
              var title = document.createElement('div');
              title.className = 'title';
              title.textContent = question;
              div.appendChild(title);
              choices.forEach(function (text, i) {
                var btn = document.createElement('button');
                btn.type = 'button';
                btn.className = 'choice';
                btn.setAttribute('data-ask-choice', id + ':' + i);
                btn.textContent = text;
                div.appendChild(btn);
              });
              var hint = document.createElement('div');
              hint.className = 'hint';
              hint.textContent = 'Click an answer to send it. Shift-click to edit it first.';
              div.appendChild(hint);
              log.appendChild(div);
              keepAtEnd();
            }
            function msfTodos(items) {
              var existing = document.getElementById('todos');
              if (!items || !items.length) {
                if (existing) { existing.remove(); }
                return;
              }
              var done = 0;
              var current = '';
              items.forEach(function (t) {
                if (t.status === 'completed') { done++; }
                else if (!current && t.status === 'in_progress') { current = t.content; }
                else if (!current && t.status === 'pending') { current = t.content; }
              });
              var details = existing || document.createElement('details');
              details.id = 'todos';
              details.className = 'todos';
              details.innerHTML = '';
              var summary = document.createElement('summary');
              var label = document.createElement('span');
              label.textContent = current || (done === items.length ? 'All tasks done' : 'Tasks');
              var count = document.createElement('span');
              count.className = 'count';
              count.textContent = done + '/' + items.length;
              summary.appendChild(label);
              summary.appendChild(count);
              details.appendChild(summary);
              var ul = document.createElement('ul');
              items.forEach(function (t) {
                var li = document.createElement('li');
                li.className = t.status;
                var mark = t.status === 'completed' ? '\u2713' : (t.status === 'in_progress' ? '\u2192' : '\u25cb');
                li.textContent = mark + ' ' + t.content;
                ul.appendChild(li);
              });
              details.appendChild(ul);
              if (!existing) {
                if (steps && steps.parentNode) { log.insertBefore(details, steps); }
                else { log.appendChild(details); }
              }
              keepAtEnd();
            }
            var showRaw = true;
            function details(title) {
              var d = document.createElement('details');
              var s = document.createElement('summary');
              s.textContent = title;
              d.appendChild(s);
              return d;
            }
            function msfRaw(title, calls, open) {
              closeSteps();
              var block = details(title);
              block.className = 'raw' + (showRaw ? '' : ' hidden');
              if (open) {
                var a = document.createElement('a');
                a.className = 'open';
                a.setAttribute('data-a', 'cmd:' + open);
                a.textContent = 'Open raw log';
                block.querySelector('summary').appendChild(a);
              }
              calls.forEach(function (call) {
                if (call.request == null && call.response == null) {
                  var line = document.createElement('div');
                  line.className = 'call';
                  line.textContent = call.heading;
                  block.appendChild(line);
                  return;
                }
                var one = details(call.heading);
                [['Request', call.request], ['Response', call.response]].forEach(function (part) {
                  var d = details(part[0]);
                  var pre = document.createElement('pre');
                  pre.textContent = part[1] || '(empty)';
                  d.appendChild(pre);
                  one.appendChild(d);
                });
                block.appendChild(one);
              });
              log.appendChild(block);
              keepAtEnd();
            }
            function msfShowRaw(on) {
              showRaw = on;
              document.querySelectorAll('.raw').forEach(function (b) { b.classList.toggle('hidden', !on); });
            }
            function msfClear() {
              log.innerHTML = '';
              steps = null;
              lastYou = null;
              lastYouText = '';
              following = true;
              sticky.classList.remove('show');
              starters.classList.add('show');
              var todos = document.getElementById('todos');
              if (todos) { todos.remove(); }
              // WebKit keeps the old offset and scrollbar size after the content shrinks until the page scrolls.
              window.scrollTo(0, 0);
              lastY = 0;
            }
            function msfTheme(cssText) {
              var root = document.documentElement;
              cssText.split(';').forEach(function (part) {
                var i = part.indexOf(':');
                if (i > 0) { root.style.setProperty(part.substring(0, i).trim(), part.substring(i + 1).trim()); }
              });
              if (root.style.getPropertyValue('--scheme')) {
                root.style.colorScheme = root.style.getPropertyValue('--scheme');
              }
            }
            document.addEventListener('click', function (e) {
              var starter = e.target.closest('[data-starter]');
              if (starter) {
                e.preventDefault();
                msfClick('fill:' + starter.getAttribute('data-starter'));
                return;
              }
              var choice = e.target.closest('[data-ask-choice]');
              if (choice) {
                e.preventDefault();
                if (choice.disabled) { return; }
                var value = choice.getAttribute('data-ask-choice');
                var ask = choice.closest('.ask');
                if (ask) {
                  ask.querySelectorAll('.choice').forEach(function (b) { b.disabled = true; });
                  choice.classList.add('picked');
                }
                if (e.shiftKey) {
                  msfClick('fill:' + choice.textContent);
                } else {
                  msfClick('cmd:ask:' + value);
                }
                return;
              }
              var ignore = e.target.closest('[data-ignore]');
              if (ignore) {
                e.preventDefault();
                e.stopPropagation();
                msfClick('cmd:ignore:' + ignore.getAttribute('data-ignore'));
                return;
              }
              var offer = e.target.closest('[data-offer]');
              if (offer) {
                e.preventDefault();
                var ticked = [];
                offer.parentNode.querySelectorAll('input:checked').forEach(function (box) { ticked.push(box.value); });
                msfClick('cmd:offer:' + offer.getAttribute('data-offer') + ':' + ticked.join(','));
                return;
              }
              var a = e.target.closest('[data-a]');
              if (a) { e.preventDefault(); msfClick(a.getAttribute('data-a')); }
            });
            """.formatted(jsString("Thinking\u2026"));

        // The script element is the last thing in body, so the elements it looks up at start-up
        // already exist. The Content-Security-Policy allows only inline styles, inline scripts,
        // data: images and the swt: requests SWT's bridge makes on Linux, which is why icons are
        // embedded data URLs checked by isPngData. The
        // stylesheet, starter markup and script go in as format arguments, so the single percent
        // signs left after their own formatting are not read as conversions again.
        return ("<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\">\n"
            /* No script from the network, no form or object anywhere. The one image a page may load is
               an inline PNG starter icon as a data: URL, so nothing is fetched from disk or the network. */
            + "<meta http-equiv=\"Content-Security-Policy\"\n"
            + "  content=\"default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; img-src data:; connect-src swt:\">\n"
            + "<style>%s</style></head>\n"
            + "<body>\n"
            + "<div id=\"sticky\"></div>\n"
            + "%s"
            + "<div id=\"log\"></div>\n"
            + "<button id=\"quote-btn\" type=\"button\">Quote</button>\n"
            + "<script>\n%s</script></body></html>\n").formatted(css, starters, js);
    }

    /** A starters card. Clicking it fills the composer. */
    private static String starter(final String prompt, final String title, final String hint, final String icon)
    {
        // The kind is empty, so the class is just card. The prompt becomes the data-starter
        // attribute, and the click handler sends it back as fill: plus the prompt.
        return card("", "data-starter=\"" + prompt + "\"", title, hint, icon);
    }

    /** A starters card with an optional inline icon. */
    private static String card(
        final String kind, final String data, final String title, final String hint, final String icon)
    {
        // Title and hint become markup as given, and the #starters card rules style them as a bold
        // line over a muted span.
        final String text = "<b>" + title + "</b><span>" + hint + "</span>";
        // trim drops the trailing space left by an empty kind: "" gives "card", and "help" gives
        // "card help".
        final String classes = ("card " + kind).trim();
        // A null, empty or malformed icon falls back to the text-only card, which is how an empty
        // icon leaves its card without a picture.
        if (!isPngData(icon)) {
            return "<div class=\"" + classes + "\" " + data + ">" + text + "</div>";
        }
        // The icon class turns the card into a flex row. The text is wrapped in its own div so the
        // title and hint stay stacked beside the 24-pixel image, and the empty alt marks the image
        // as decorative.
        return "<div class=\"" + classes + " icon\" " + data + "><img class=\"ico\" alt=\"\" src=\""
            + icon + "\"><div>" + text + "</div></div>";
    }

    /** Only a non-empty inline base64 PNG is an acceptable icon source. */
    static boolean isPngData(final String uri)
    {
        // Null fails the first test before any method is called on it. After the prefix must come
        // one or more base64 alphabet characters, with at most two trailing = signs and nothing
        // else, because matches tests the whole remainder. For example,
        // "data:image/png;base64,ab+/==" passes, while the bare prefix, a body containing a space
        // or newline, or three trailing = signs fails.
        return uri != null && uri.startsWith(PNG_DATA) && uri.length() > PNG_DATA.length()
            && uri.substring(PNG_DATA.length()).matches("[A-Za-z0-9+/]+={0,2}");
    }

    /**
     * Wraps text as a single-quoted JavaScript literal for the page script.
     */
    private static String jsString(final String text)
    {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added before each quote would itself be doubled and end the literal early. For example,
        // it's becomes 'it\'s'.
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /** Quotes a font family for CSS, keeping the name but dropping anything that would break out. */
    private static String quote(final String family)
    {
        // Removing double quotes and backslashes stops the name from closing its quoted string,
        // and removing < stops it from ending the style element; for example, Segoe "UI" becomes
        // "Segoe UI". A null family throws NullPointerException.
        return "\"" + family.replace("\"", "").replace("\\", "").replace("<", "") + "\"";
    }
}
