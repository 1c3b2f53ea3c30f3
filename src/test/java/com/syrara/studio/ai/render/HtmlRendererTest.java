/*
 * Checks that HtmlRenderer turns Markdown into HTML with links as data-a url actions, tables and
 * styled text. Fenced code is collected separately and numbered from a given start, and every
 * piece of text is escaped.
 */
package com.syrara.studio.ai.render;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class HtmlRendererTest {

    @Test
    void markdownBecomesHtmlWithGloballyNumberedCodeBlocks() {
        // The second argument, 3, is the first code-block number, so the xml block gets copy:3 and
        // insert:3 and the unclosed fence gets copy:4.
        HtmlRenderer.Html html = HtmlRenderer.markdown("""
                # Fix
                Use **the [docs](https://example.test/a?b=1&c=2)** and `<set-payload>`.
                > quoted
                | Field | Type |
                |---|---|
                | id | *Number* |
                ```xml
                <logger level="INFO"/>
                ```
                ~~~
                plain
                """, 3);
        // The unclosed fence runs to the end, final line break included.
        assertEquals(List.of("<logger level=\"INFO\"/>", "plain\n"), html.codeBlocks());
        String out = html.html();
        assertTrue(out.startsWith("<span class=\"h1\">Fix</span><br>Use <b>the <a data-a=\"url:https://example.test/a?b=1&amp;c=2\">docs</a></b>"
                + " and <code class=\"inline\">&lt;set-payload&gt;</code>.<br><span class=\"quote\">quoted</span><br>"), out);
        assertTrue(out.contains("<table><tr><th>Field</th><th>Type</th></tr><tr><td>id</td><td><i>Number</i></td></tr></table>"), out);
        assertTrue(out.contains("<a data-a=\"copy:3\">Copy</a><a data-a=\"insert:3\">Insert at cursor</a></div><pre>"
                + "<span class=\"t-tag\">"), out);
        assertTrue(out.contains("<a data-a=\"copy:4\">"), out);
        // Code is emitted as highlighted, escaped spans, so the raw tag text never appears.
        assertFalse(out.contains("<logger"), out);
    }

    @Test
    void allTextIsEscaped() {
        String attack = "<img src=x onerror=\"alert('x')\"> & done";
        String escaped = "&lt;img src=x onerror=&quot;alert(&#39;x&#39;)&quot;&gt; &amp; done";
        // The CRLF becomes one <br>. Ampersands, angle brackets and both kinds of quote are
        // escaped, and null gives an empty string.
        assertEquals(escaped + "<br>next", HtmlRenderer.plain(attack + "\r\nnext"));
        assertEquals(escaped, HtmlRenderer.markdown(attack, 0).html());
        // A link target that tries to close the attribute must never yield a script tag.
        assertFalse(HtmlRenderer.markdown("[x](\"><script>)", 0).html().contains("<script"));
        assertEquals("", HtmlRenderer.plain(null));
    }
}
