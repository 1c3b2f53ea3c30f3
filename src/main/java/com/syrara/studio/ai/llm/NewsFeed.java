/*
 * Reads an RSS 2.0 or Atom feed into plain items for the news panel: title, link, a short date
 * and a plain-text description (tags dropped, entities decoded, whitespace folded, cut to a few
 * lines). The XML is parsed with DOCTYPEs refused, as the checks do. At most MAX_ITEMS come back,
 * in the feed's order.
 */
package com.syrara.studio.ai.llm;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** A news feed as a list of items. */
public final class NewsFeed {

    /** One story; link and date may be null, description is never null. */
    public record Item(String title, String link, String date, String description) {}

    static final int MAX_ITEMS = 20;
    private static final int MAX_DESCRIPTION = 300;
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);

    private NewsFeed() {}

    /** Downloads the feed at the URL and reads its items. */
    public static List<Item> fetch(String url) throws Exception {
        HttpResponse<String> response = Network.client().send(
                HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
                        .header("Accept", "application/rss+xml, application/atom+xml, application/xml;q=0.9, */*;q=0.5")
                        .GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("The news feed answered HTTP " + response.statusCode());
        }
        return parse(response.body());
    }

    /** The items of an RSS or Atom document. */
    static List<Item> parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        var builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        boolean atom = "feed".equals(root.getLocalName());
        if (!atom && !"rss".equals(root.getLocalName()) && !"RDF".equals(root.getLocalName())) {
            throw new IOException("Not an RSS or Atom feed: the document starts with <" + root.getTagName() + ">");
        }
        List<Item> items = new ArrayList<>();
        NodeList entries = root.getElementsByTagNameNS("*", atom ? "entry" : "item");
        for (int i = 0; i < entries.getLength() && items.size() < MAX_ITEMS; i++) {
            Element entry = (Element) entries.item(i);
            String title = plain(child(entry, "title"));
            String link = atom ? atomLink(entry) : child(entry, "link");
            String date = date(atom ? first(child(entry, "updated"), child(entry, "published"))
                    : first(child(entry, "pubDate"), child(entry, "date")));
            String description = plain(atom ? first(child(entry, "summary"), child(entry, "content"))
                    : child(entry, "description"));
            if (description.length() > MAX_DESCRIPTION) {
                description = description.substring(0, MAX_DESCRIPTION).replaceFirst("\\s+\\S*$", "") + "\u2026";
            }
            link = link == null || link.isBlank() ? null : link.strip();
            items.add(new Item(title.isEmpty() ? link == null ? "Untitled" : link : title, link, date, description));
        }
        return items;
    }

    /** The text of the first direct child with this local name, or null. */
    private static String child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && name.equals(e.getLocalName())) {
                return e.getTextContent();
            }
        }
        return null;
    }

    /** The alternate link's href, or the first link's when none says alternate. */
    private static String atomLink(Element entry) {
        String any = null;
        for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && "link".equals(e.getLocalName())) {
                String rel = e.getAttribute("rel");
                if (rel.isEmpty() || rel.equals("alternate")) {
                    return e.getAttribute("href");
                }
                any = any == null ? e.getAttribute("href") : any;
            }
        }
        return any;
    }

    private static String first(String a, String b) {
        return a != null && !a.isBlank() ? a : b;
    }

    /** "12 May 2025" from an RFC 822 or ISO date; other text as it is; null when there is none. */
    private static String date(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String t = text.strip();
        try {
            return ZonedDateTime.parse(t, DateTimeFormatter.RFC_1123_DATE_TIME).format(SHOWN);
        } catch (Exception notRfc) {
            try {
                return OffsetDateTime.parse(t).format(SHOWN);
            } catch (Exception notIso) {
                return t;
            }
        }
    }

    /** Text without tags or entities, whitespace folded; "" for null. */
    private static String plain(String html) {
        if (html == null) {
            return "";
        }
        String text = html.replaceAll("(?s)<!--.*?-->", " ").replaceAll("(?is)<(script|style)\\b.*?</\\1>", " ")
                .replaceAll("(?i)<(br|/?p|/?div|/?li|/?h\\d)\\b[^>]*>", " ").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
        return text.replaceAll("\\s+", " ").strip();
    }
}
