/*
 * Builds the self-contained HTML composer card and connects its controls to the host through a
 * single callback. page() puts the theme, help texts and icons into the markup and the message
 * kind constants into the script. After that the page only reports events through
 * msfComposer(kind, value), where value is always a string, and changes its display when the host
 * calls one of the msf functions. The host drives state: it supplies mode labels, the model label,
 * attached chips and the busy flag. The page keeps only the text, the caret and the include-file
 * toggle locally.
 */
package com.syrara.studio.ai.render;

/**
 * The composer rendered as one HTML card: the text box, the row of controls
 * that act on the text (mode, model, context, the "include open file"
 * checkbox) and the send button.
 *
 * <p>The page has no logic. Every action goes up through
 * {@code msfComposer(kind, value)} and the host answers with the next
 * {@code msf*} call.</p>
 *
 * <p>Send and Cancel are one button that swaps colour and label. After
 * {@code msfCancelling()} it reads {@code Cancelling…} and is disabled.</p>
 */
public final class ComposerPage {

    /** Message kinds this page emits. */
    public static final String SEND = "send";
    /**
     * ENTER and SEND both carry the whole text. ENTER comes from the Enter key pressed without
     * Shift and outside IME composition, SEND from the button, so the host can treat them
     * differently.
     */
    public static final String ENTER = "enter";
    /**
     * TEXT carries the full current text after every edit and after msfInsert, so the host always
     * holds a copy matching the text box.
     */
    public static final String TEXT = "text";
    /**
     * MODE carries the selected option's index as a string, an index into the labels last passed
     * to msfModes.
     */
    public static final String MODE = "mode";
    /**
     * MODEL_MENU and CONTEXT carry the clicked button's rounded viewport left and bottom as
     * left,bottom, e.g. 12,40, so the host can open a menu just under it.
     */
    public static final String MODEL_MENU = "models";
    public static final String CONTEXT = "context";
    /**
     * INCLUDE carries true or false, the toggle's state after the click; the page starts with it
     * on.
     */
    public static final String INCLUDE = "include";
    /**
     * NEW_CHAT and MIC carry an empty string, because tell turns a missing value into ''.
     */
    public static final String NEW_CHAT = "new";
    public static final String MIC = "mic";
    /**
     * REMOVE carries the chip's index, or -1 from Clear all, which is only shown when more than
     * one chip is attached.
     */
    public static final String REMOVE = "remove";
    /**
     * HEIGHT carries the wrap element's height in CSS pixels, sent only when it differs from the
     * last reported value.
     */
    public static final String HEIGHT = "height";

    private ComposerPage() {}

    /** The CSS custom properties for the given theme. */
    public static String themeVars(HtmlPage.Theme t) {
        // Delegates to HtmlPage.themeVars, the same text placed in :root when the page is built.
        return HtmlPage.themeVars(t);
    }

    /**
     * The three strings are escaped with attr before they land in HTML attributes. In the script,
     * fit first sets the text box to auto height and then to its scrollHeight, so the box both
     * grows and shrinks with the text until the 12em max-height makes it scroll; it then reports
     * the card height. Enter without Shift calls preventDefault, so no newline is added and ENTER
     * is sent instead; Shift+Enter falls through and inserts a line break.
     */
    public static String page(HtmlPage.Theme t, String placeholder, String contextHelp, String micHint) {
        // The placeholders take the theme properties, the quoted font and the point size; literal
        // percent signs are doubled for formatted. The model button is capped at 220px and clips
        // its label with an ellipsis, and #send.stop turns the send button red while a turn is
        // busy.
        String css = ("""
            :root { %s color-scheme: var(--scheme); }
            * { box-sizing: border-box; }
            html, body { margin: 0; padding: 0; background: var(--bg); color: var(--fg); overflow: hidden;
              font-family: %s, -apple-system, "Segoe UI", sans-serif; font-size: %dpt; }
            #wrap { padding: 6px 10px 10px; }
            #card { background: var(--card); border: 1px solid var(--card-border); border-radius: 12px;
              padding: 8px 10px 8px; box-shadow: 0 1px 3px rgba(0, 0, 0, 0.06); transition: border-color .15s; }
            #card:focus-within { border-color: var(--focus); box-shadow: 0 0 0 3px rgba(0, 163, 224, 0.15); }
            #chips { display: flex; flex-wrap: wrap; gap: 6px; margin-bottom: 6px; }
            #chips:empty { display: none; }
            .chip { display: inline-flex; align-items: center; gap: 4px; max-width: 100%%; min-width: 0; padding: 2px 4px 2px 9px;
              border-radius: 999px; background: var(--pill); font-size: 0.85em; }
            .chip .label { overflow: hidden; text-overflow: ellipsis; white-space: nowrap; }
            .chip button { border: 0; background: none; color: var(--muted); cursor: pointer; padding: 0 4px;
              font-size: 1.05em; line-height: 1; }
            .chip button:hover { color: var(--fg); }
            .clear { font-size: 0.85em; color: var(--muted); align-self: center; cursor: pointer; }
            .clear:hover { color: var(--fg); }
            textarea { width: 100%%; border: 0; outline: none; resize: none; background: transparent; color: var(--fg);
              font: inherit; line-height: 1.45; min-height: 3.2em; max-height: 12em; overflow-y: auto; padding: 2px 0; }
            textarea::placeholder { color: var(--muted); }
            #bar, .group { display: flex; flex-wrap: wrap; align-items: center; gap: 6px; min-width: 0; }
            #bar { margin-top: 6px; }
            #bar button, #bar select { white-space: nowrap; flex: none; }
            .end { margin-left: auto; flex-wrap: nowrap; }
            .pill { appearance: none; -webkit-appearance: none; border: 0; border-radius: 999px; background: var(--pill);
              color: var(--fg); font: inherit; font-size: 0.9em; height: 26px; padding: 0 10px; cursor: pointer; }
            .pill:hover { background: var(--pill-hover); }
            .pill:focus { outline: 2px solid var(--focus); outline-offset: 1px; }
            select.pill, #model { padding-right: 24px; background-image: linear-gradient(45deg, transparent 50%%, var(--muted) 50%%),
              linear-gradient(135deg, var(--muted) 50%%, transparent 50%%); background-position: right 12px center,
              right 8px center; background-size: 4px 4px; background-repeat: no-repeat; }
            #bar #model { flex: 0 1 auto; max-width: 220px; min-width: 90px; overflow: hidden; text-overflow: ellipsis;
              text-align: left; }
            .pill:disabled { opacity: 0.55; cursor: default; }
            .ghost { border: 0; background: none; color: var(--muted); font: inherit; font-size: 0.9em; height: 26px;
              padding: 0 8px; border-radius: 999px; cursor: pointer; }
            .ghost:hover { background: var(--pill); color: var(--fg); }
            .toggle.on { color: var(--link); }
            .toggle::before { content: "☐ "; }
            .toggle.on::before { content: "☑ "; }
            .icon { border: 0; background: none; color: var(--muted); width: 30px; height: 30px; border-radius: 999px;
              display: inline-flex; align-items: center; justify-content: center; cursor: pointer; }
            .icon:hover { background: var(--pill); color: var(--fg); }
            #send { border: 0; color: #fff; height: 30px; min-width: 30px; padding: 0 14px; border-radius: 999px;
              font: inherit; font-size: 0.9em; font-weight: 600; cursor: pointer;
              background: linear-gradient(135deg, #00a3e0, #6d5dfc); display: inline-flex; align-items: center; gap: 6px; }
            #send:hover { filter: brightness(1.08); }
            #send.stop { background: #d64545; }
            #send:disabled { opacity: 0.6; cursor: default; filter: none; }
            svg { display: block; }
            """).formatted(themeVars(t), quote(t.font()), t.fontPt());

        // The two SVG icons are inserted as raw markup, unlike the text arguments, which go
        // through attr.
        String mic = "<svg width=\"16\" height=\"16\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" "
            + "stroke-width=\"2\"\n  stroke-linecap=\"round\" stroke-linejoin=\"round\"><rect x=\"9\" y=\"3\" "
            + "width=\"6\" height=\"11\" rx=\"3\"/>\n  <path d=\"M5 11a7 7 0 0 0 14 0\"/><path d=\"M12 18v3\"/></svg>";
        // The arrow icon sits before the label span, so msfBusy and msfCancelling swap only the
        // label. msfBusy(true) shows a red Cancel and locks mode and model; msfCancelling disables
        // the button and shows Cancelling…; only a later msfBusy call re-enables it.
        String sendIcon = "<svg width=\"14\" height=\"14\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" "
            + "stroke-width=\"2.4\"\n  stroke-linecap=\"round\" stroke-linejoin=\"round\"><path d=\"M12 19V5\"/>"
            + "<path d=\"M5 12l7-7 7 7\"/></svg>";

        // Arguments follow the placeholders in order: stylesheet, placeholder, context help, mic
        // hint, mic icon, send icon, then HEIGHT, TEXT, ENTER, SEND, MODE, MODEL_MENU, CONTEXT,
        // INCLUDE, NEW_CHAT, MIC, TEXT for msfInsert, REMOVE for a chip and REMOVE for Clear all;
        // adding a placeholder without shifting this list mismatches kinds. msfInsert replaces the
        // current selection, puts the caret after the inserted text and reports TEXT, while
        // msfSetText moves the caret to the end but sends no TEXT.
        return """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8">
            <meta http-equiv="Content-Security-Policy"
              content="default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; connect-src swt:">
            <style>%s</style></head>
            <body><div id="wrap"><div id="card">
              <div id="chips"></div>
              <textarea id="input" rows="2" placeholder="%s"></textarea>
              <div id="bar">
                <div class="group">
                  <select id="mode" class="pill"></select>
                  <button id="model" class="pill"></button>
                  <button id="ctx" class="ghost" title="%s">+ Context</button>
                  <button id="file" class="ghost toggle on" role="checkbox" aria-checked="true"
                    title="Send the file open in the editor with the message. Click to turn off.">Include open file</button>
                </div>
                <div class="group end">
                  <button id="new" class="ghost" title="Start a new chat">New chat</button>
                  <button id="mic" class="icon" title="%s" aria-label="Dictate">%s</button>
                  <button id="send" title="Send (Enter). Shift+Enter adds a line.">%s<span id="sendLabel">Send</span></button>
                </div>
              </div>
            </div></div>
            <script>
            var input = document.getElementById('input');
            var mode = document.getElementById('mode');
            var model = document.getElementById('model');
            var chips = document.getElementById('chips');
            var send = document.getElementById('send');
            var sendLabel = document.getElementById('sendLabel');
            var file = document.getElementById('file');
            var lastHeight = 0;
            function tell(kind, value) { msfComposer(kind, value == null ? '' : String(value)); }
            function fit() {
              input.style.height = 'auto';
              input.style.height = input.scrollHeight + 'px';
              var h = document.getElementById('wrap').offsetHeight;
              if (h !== lastHeight) { lastHeight = h; tell('%s', h); }
            }
            input.addEventListener('input', function () { tell('%s', input.value); fit(); });
            input.addEventListener('keydown', function (e) {
              if (e.key === 'Enter' && !e.shiftKey && !e.isComposing) {
                e.preventDefault();
                tell('%s', input.value);
              }
            });
            send.addEventListener('click', function () { tell('%s', input.value); });
            mode.addEventListener('change', function () { tell('%s', mode.selectedIndex); });
            function below(e) {
              var r = e.currentTarget.getBoundingClientRect();
              return Math.round(r.left) + ',' + Math.round(r.bottom);
            }
            model.addEventListener('click', function (e) { tell('%s', below(e)); });
            document.getElementById('ctx').addEventListener('click', function (e) { tell('%s', below(e)); });
            file.addEventListener('click', function () {
              var on = file.classList.toggle('on');
              file.setAttribute('aria-checked', String(on));
              tell('%s', on);
            });
            document.getElementById('new').addEventListener('click', function () { tell('%s'); });
            document.getElementById('mic').addEventListener('click', function () { tell('%s'); });
            function msfSetText(text) { input.value = text; fit(); input.selectionStart = input.selectionEnd = text.length; }
            function msfFocus() { input.focus(); input.selectionStart = input.selectionEnd = input.value.length; }
            function msfInsert(text) {
              input.focus();
              var s = input.selectionStart, e = input.selectionEnd;
              input.value = input.value.substring(0, s) + text + input.value.substring(e);
              input.selectionStart = input.selectionEnd = s + text.length;
              tell('%s', input.value);
              fit();
            }
            function msfModes(labels, selected, help) {
              mode.innerHTML = '';
              labels.forEach(function (label) {
                var o = document.createElement('option');
                o.textContent = label;
                mode.appendChild(o);
              });
              mode.selectedIndex = selected;
              mode.title = help;
            }
            function msfSelectMode(i) { mode.selectedIndex = i; }
            function msfModels(items, current) { model.textContent = current; }
            function msfModelText(text) { model.textContent = text; }
            function msfModelHelp(help) { model.title = help; }
            function msfAttached(labels, help) {
              chips.innerHTML = '';
              labels.forEach(function (label, i) {
                var chip = document.createElement('span');
                chip.className = 'chip';
                chip.title = label;
                var text = document.createElement('span');
                text.className = 'label';
                text.textContent = label;
                var x = document.createElement('button');
                x.textContent = '\\u00d7';
                x.title = 'Do not send this';
                x.addEventListener('click', function () { tell('%s', i); });
                chip.appendChild(text);
                chip.appendChild(x);
                chips.appendChild(chip);
              });
              if (labels.length > 1) {
                var clear = document.createElement('span');
                clear.className = 'clear';
                clear.textContent = 'Clear all';
                clear.addEventListener('click', function () { tell('%s', -1); });
                chips.appendChild(clear);
              }
              chips.title = help || '';
              fit();
            }
            function msfBusy(busy) {
              send.disabled = false;
              send.classList.toggle('stop', busy);
              sendLabel.textContent = busy ? 'Cancel' : 'Send';
              mode.disabled = busy;
              model.disabled = busy;
            }
            function msfCancelling() { send.disabled = true; sendLabel.textContent = 'Cancelling\\u2026'; }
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
            window.addEventListener('resize', fit);
            fit();
            </script></body></html>
            """.formatted(css, attr(placeholder), attr(contextHelp), attr(micHint), mic, sendIcon,
            HEIGHT, TEXT, ENTER, SEND, MODE, MODEL_MENU, CONTEXT, INCLUDE,
            NEW_CHAT, MIC, TEXT, REMOVE, REMOVE);
    }

    /** Escape for an HTML attribute. */
    static String attr(String s) {
        // The & must be replaced first; otherwise the & inside the later &quot;, &lt; and &gt;
        // would be escaped again, turning a"b into a&amp;quot;b instead of a&quot;b.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Same rule as ChangesPage.quote: double quotes, backslashes and < are deleted and the result
     * is wrapped in double quotes, e.g. My"Font becomes "MyFont".
     */
    private static String quote(String family) {
        return "\"" + family.replace("\"", "").replace("\\", "").replace("<", "") + "\"";
    }
}
