/*
 * Builds a self-contained HTML card that lists a turn's proposed file changes and reports the
 * user's clicks back to the host. page() puts the theme into the stylesheet and the action kind
 * strings into the script. The host then calls msfRows with an array of objects holding the Row
 * fields, and may call msfTheme to restyle. Every click leaves through msfChanges(kind, value)
 * with the row index as text. The card also reports its own height under the kind height whenever
 * it changes, so the host can size the view.
 */
package com.syrara.studio.ai.render;

/**
 * The card listing a turn's pending file changes.
 *
 * <p>One card for every pending change: the file list with the actions, and
 * {@code review} to look at a single file's diff.</p>
 *
 * <p>State goes in by calling {@code msfRows(items)}; actions come out through
 * {@code msfChanges(kind, index)}.</p>
 */
public final class ChangesPage {

    /** Action kinds that come back from the card. */
    public static final String REVIEW = "review";
    /**
     * ACCEPT, REJECT and REVIEW carry the zero-based position of the row in the array last given
     * to msfRows. REVIEW is sent both by the Review button and by a click on the file name or
     * folder.
     */
    public static final String ACCEPT = "accept";
    public static final String REJECT = "reject";
    /**
     * The two all-file kinds are sent with index -1. Their buttons appear only when more than one
     * row is shown, so a single change offers no bulk actions.
     */
    public static final String ACCEPT_ALL = "accept-all";
    public static final String REJECT_ALL = "reject-all";

    /** One file's row. {@code added}/{@code removed} are shown as +/- counts; {@code newFile} shows a "new file" badge instead. */
    public record Row(String name, String folder, int added, int removed, boolean newFile) {}

    private ChangesPage() {}

    /**
     * msfRows rebuilds the card from scratch each time, clearing rows and bulk buttons first, so
     * calling it again with a shorter list drops stale rows. The title counts files: one item
     * reads Proposed change, three read Proposed changes (3 files), and an empty array reads
     * Proposed changes (0 files) with no rows. Names, folders and counts go in through
     * textContent, so they are shown as literal text rather than parsed as markup. A newFile row
     * shows the badge instead of the +/- counts.
     */
    public static String page(HtmlPage.Theme t) {
        // The four placeholders take, in order, the theme's custom properties, the quoted body
        // font, the point size and the quoted monospace font. Every literal percent sign is
        // doubled because the whole block goes through formatted. The name never shrinks but is
        // capped at the row width, while the folder has flex-shrink 100 and so gives up its space
        // first, truncating with an ellipsis.
        String css = ("""
            :root { %s color-scheme: var(--scheme); }
            * { box-sizing: border-box; }
            html, body { margin: 0; padding: 0; background: var(--bg); color: var(--fg); overflow-x: hidden;
              font-family: %s, -apple-system, "Segoe UI", sans-serif; font-size: %dpt; -webkit-font-smoothing: antialiased; }
            #wrap { padding: 6px 10px 2px; }
            #card { background: var(--card); border: 1px solid var(--card-border); border-left: 3px solid var(--focus);
              border-radius: 12px; box-shadow: 0 1px 3px var(--shadow); overflow: hidden; }
            .head { display: flex; flex-wrap: wrap; align-items: center; gap: 4px 8px; padding: 8px 10px 8px 12px; }
            .title { font-weight: 600; }
            .sub { color: var(--muted); font-size: 0.85em; }
            .end { margin-left: auto; display: flex; gap: 6px; }
            .end:empty { display: none; }
            .row { display: flex; flex-wrap: wrap; align-items: center; gap: 4px 8px; padding: 6px 10px 6px 12px;
              border-top: 1px solid var(--card-border); }
            .row:hover { background: var(--pill); }
            .main { flex: 1 1 200px; min-width: 0; display: flex; align-items: center; gap: 8px; }
            .icon { width: 16px; height: 16px; flex: none; color: var(--muted); }
            .file { flex: 1; min-width: 0; display: flex; align-items: baseline; gap: 6px; overflow: hidden; cursor: pointer; }
            .name { font-weight: 500; white-space: nowrap; overflow: hidden; text-overflow: ellipsis; flex: none;
              max-width: 100%%; }
            .folder { color: var(--muted); font-size: 0.85em; white-space: nowrap; overflow: hidden; text-overflow: ellipsis;
              flex: 0 100 auto; min-width: 0; }
            .stats { font-family: %s, monospace; font-size: 0.85em; white-space: nowrap; flex: none; }
            .add { color: #1f9d55; } .del { color: #d64545; }
            .badge { font-size: 0.75em; padding: 1px 7px; border-radius: 999px; background: var(--note-bg); color: var(--focus);
              font-weight: 600; flex: none; }
            .actions { display: flex; gap: 4px; flex: none; margin-left: auto; }
            button { font: inherit; font-size: 0.85em; height: 24px; padding: 0 10px; border-radius: 999px; cursor: pointer;
              white-space: nowrap; }
            .ghost { border: 0; background: none; color: var(--muted); }
            .ghost:hover { background: var(--pill-hover); color: var(--fg); }
            .ghost.no:hover { color: #d64545; }
            .go { border: 0; color: #fff; font-weight: 600; background: linear-gradient(135deg, #00a3e0, #6d5dfc); }
            .go:hover { filter: brightness(1.08); }
            .outline { border: 1px solid var(--card-border); background: var(--card); color: var(--fg); }
            .outline:hover { border-color: var(--focus); }
            """).formatted(HtmlPage.themeVars(t), quote(t.font()), t.fontPt(), quote(t.mono()));

        // Arguments fill the script's placeholders in the order they occur: the stylesheet, then
        // Reject all, Accept all, the file-name click, the Review button, Reject and Accept;
        // reordering either side silently swaps actions. fit reports the wrap height under kind
        // height only when it differs from the last report, and runs after every rebuild, on
        // window resize and once at load. msfTheme splits its text on semicolons, sets each name:
        // value pair as a property on the root element, and applies --scheme as the colour scheme.
        return """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8">
            <meta http-equiv="Content-Security-Policy"
              content="default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; connect-src swt:">
            <style>%s</style></head>
            <body><div id="wrap"><div id="card">
              <div class="head">
                <span class="title" id="title">Proposed changes</span>
                <span class="sub">Nothing is written until you accept</span>
                <span class="end" id="all"></span>
              </div>
              <div id="rows"></div>
            </div></div>
            <script>
            var rows = document.getElementById('rows');
            var all = document.getElementById('all');
            var lastHeight = 0;
            var fileIcon = '<svg class="icon" viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="2"'
                + ' stroke-linecap="round" stroke-linejoin="round"><path d="M14 3H7a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h10'
                + 'a2 2 0 0 0 2-2V8z"/><path d="M14 3v5h5"/></svg>';
            function tell(kind, value) { msfChanges(kind, value == null ? '' : String(value)); }
            function fit() {
              var h = document.getElementById('wrap').offsetHeight;
              if (h !== lastHeight) { lastHeight = h; tell('height', h); }
            }
            function button(cls, label, kind, i, title) {
              var b = document.createElement('button');
              b.className = cls;
              b.textContent = label;
              if (title) { b.title = title; }
              b.addEventListener('click', function (e) { e.stopPropagation(); tell(kind, i); });
              return b;
            }
            function msfRows(items) {
              rows.innerHTML = '';
              all.innerHTML = '';
              document.getElementById('title').textContent = items.length === 1 ? 'Proposed change'
                  : 'Proposed changes (' + items.length + ' files)';
              if (items.length > 1) {
                all.appendChild(button('ghost no', 'Reject all', '%s', -1));
                all.appendChild(button('outline', 'Accept all', '%s', -1));
              }
              items.forEach(function (item, i) {
                var row = document.createElement('div');
                row.className = 'row';
                var main = document.createElement('div');
                main.className = 'main';
                main.innerHTML = fileIcon;
                row.appendChild(main);
                var file = document.createElement('span');
                file.className = 'file';
                file.title = 'Review the diff';
                var name = document.createElement('span');
                name.className = 'name';
                name.textContent = item.name;
                var folder = document.createElement('span');
                folder.className = 'folder';
                folder.textContent = item.folder;
                file.appendChild(name);
                file.appendChild(folder);
                file.addEventListener('click', function () { tell('%s', i); });
                main.appendChild(file);
                if (item.newFile) {
                  var badge = document.createElement('span');
                  badge.className = 'badge';
                  badge.textContent = 'new file';
                  main.appendChild(badge);
                } else {
                  var stats = document.createElement('span');
                  stats.className = 'stats';
                  stats.innerHTML = '<span class="add"></span> <span class="del"></span>';
                  stats.querySelector('.add').textContent = '+' + item.added;
                  stats.querySelector('.del').textContent = '\\u2212' + item.removed;
                  main.appendChild(stats);
                }
                var actions = document.createElement('span');
                actions.className = 'actions';
                actions.appendChild(button('ghost', 'Review', '%s', i, 'Open the diff in a compare editor'));
                actions.appendChild(button('ghost no', 'Reject', '%s', i, 'Discard this change'));
                actions.appendChild(button('go', 'Accept', '%s', i, 'Write this change to the file'));
                row.appendChild(actions);
                rows.appendChild(row);
              });
              fit();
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
            window.addEventListener('resize', fit);
            fit();
            </script></body></html>
            """.formatted(css, REJECT_ALL, ACCEPT_ALL, REVIEW, REVIEW, REJECT, ACCEPT);
    }

    /**
     * Wraps a font family in double quotes for the stylesheet after deleting double quotes,
     * backslashes and < from it, so the name cannot end the CSS string early or start a tag inside
     * the style element; for example My"Font becomes "MyFont".
     */
    private static String quote(String family) {
        return "\"" + family.replace("\"", "").replace("\\", "").replace("<", "") + "\"";
    }
}
