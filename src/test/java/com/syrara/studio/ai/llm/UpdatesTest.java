/*
 * Tests the version comparison in Updates and how NewsFeed parses RSS and Atom. The feeds come
 * from an HttpServer on loopback whose contexts answer with fixed text.
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The version link's manifest and the news panel's feed, read from a local server. */
class UpdatesTest {

    @Test
    void comparesReleasesWithoutTheQualifier() {
        // The build qualifier after the third number is ignored, a leading v is allowed, and
        // 1.10.0 ranks above 1.9.3 by number, not as text.
        assertTrue(Updates.isNewer("1.1.0", "1.0.9.202506011200"));
        assertTrue(Updates.isNewer("v1.10.0", "1.9.3.qualifier"));
        assertFalse(Updates.isNewer("1.0.0", "1.0.0.202506011200"));
        assertFalse(Updates.isNewer("1.0", "1.0.1.qualifier"));
        // shortVersion keeps three parts and leaves a two-part version as it is.
        assertEquals("1.0.0", Updates.shortVersion("1.0.0.202506011200"));
        assertEquals("4.36", Updates.shortVersion("4.36"));
    }

    @Test
    void readsTheManifestAndRssOrAtomFeeds() throws Exception {
        String rss = """
                <?xml version="1.0"?><rss version="2.0"><channel><title>News</title>
                <item><title>Studio AI 1.1.0</title><link>https://studio-news.example/a</link>
                <pubDate>Tue, 03 Jun 2025 09:00:00 GMT</pubDate>
                <description>&lt;p&gt;Prices &amp;amp; &lt;b&gt;news&lt;/b&gt;.&lt;/p&gt;</description></item>
                <item><title>Maintenance</title></item></channel></rss>""";
        String atom = """
                <feed xmlns="http://www.w3.org/2005/Atom"><title>News</title>
                <entry><title>Kafka 4.10</title><link rel="self" href="https://x/self"/>
                <link href="https://studio-news.example/kafka"/><updated>2025-05-19T14:30:00Z</updated>
                <summary type="html">Consumes   records.</summary></entry></feed>""";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve(server, "/updates/latest.json", "{\"version\": \"1.1.0\"}");
        serve(server, "/feed.xml", rss);
        serve(server, "/atom.xml", atom);
        // A feed that declares a DOCTYPE with an external entity must be refused, not expanded.
        serve(server, "/doctype.xml", "<!DOCTYPE rss [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><rss>&x;</rss>");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Updates.Latest latest = Updates.fetch(base + "/updates/latest.json");
            assertEquals(new Updates.Latest("1.1.0", ""), latest);
            assertTrue(Updates.isNewer(latest.version(), "1.0.0.202506011200"));

            assertEquals(List.of(
                    new NewsFeed.Item("Studio AI 1.1.0", "https://studio-news.example/a", "3 Jun 2025", "Prices & news."),
                    new NewsFeed.Item("Maintenance", null, null, "")), NewsFeed.fetch(base + "/feed.xml"));
            assertEquals(List.of(new NewsFeed.Item("Kafka 4.10", "https://studio-news.example/kafka", "19 May 2025",
                    "Consumes records.")), NewsFeed.fetch(base + "/atom.xml"));
            assertThrows(Exception.class, () -> NewsFeed.fetch(base + "/doctype.xml"));
            // No context matches this path, so the server answers 404 and fetch must throw.
            assertThrows(Exception.class, () -> NewsFeed.fetch(base + "/missing.xml"));
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, String text) {
        server.createContext(path, ex -> {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the string length.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
    }
}
