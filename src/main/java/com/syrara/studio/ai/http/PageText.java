package com.syrara.studio.ai.http;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTML page reduced to the parts a model should read: visible text plus the links, with
 * the chrome around it thrown away.
 *
 * <p>This is not a general web-page reader. It does not render and does not run script.
 * Headings come out as {@code #} lines, list items as {@code -} lines, table cells separated
 * by {@code |}, and {@code <pre>} blocks as fenced code. It keeps tags only as far as it
 * needs to find prose.</p>
 */
public final class PageText {

    /** A page's title and the readable part of it. */
    public record Page(String title, String text, List<String> links) {}

    /** Links kept at most. */
    private static final int MAX_LINKS = 40;
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    /** The page's own article, when it marks one. Anything outside it is navigation. */
    private static final Pattern ARTICLE =
            Pattern.compile("(?is)<article\\b[^>]*>(.*)</article>");
    private static final Pattern MAIN =
            Pattern.compile("(?is)<main\\b[^>]*>(.*)</main>");
    private static final Pattern PRE = Pattern.compile("(?is)<pre\\b[^>]*>(.*?)</pre>");
    private static final Pattern CODE_TOKEN = Pattern.compile("\u0000(\\d+)\u0000");

    /** Removed before links or text are read, because their content is not prose. */
    private static final Pattern DROPPED =
            Pattern.compile("(?is)<(script|style|noscript|svg|nav|header|footer|aside|form|template)\\b[^>]*>.*?</\\1>");

    /** Comments, which are not text. */
    private static final Pattern COMMENT = Pattern.compile("(?s)<!--.*?-->");
    private static final Pattern LINK = Pattern.compile(
            "(?is)<a\\b[^>]*?href\\s*=\\s*[\"']([^\"'#][^\"']*)[\"'][^>]*>(.*?)</a>");
    private static final Pattern HEADING =
            Pattern.compile("(?is)<h([1-6])\\b[^>]*>(.*?)</h\\1>");
    private static final Pattern ITEM = Pattern.compile("(?i)<li\\b[^>]*>");
    /**
     * Breaks and block tags end a line, the way text in a browser falls apart into lines.
     * Table cells are not lines: a closing {@code </td>} or {@code </th>} becomes
     * {@code " | "} instead.
     */
    private static final Pattern BREAK = Pattern.compile(
            "(?i)<br\\s*/?>|</(p|div|li|tr|pre|table|ul|ol|dl|dt|dd|blockquote|section)>|"
                    + "<(p|pre|table|tr)\\b[^>]*>");
    private static final Pattern CELL = Pattern.compile("(?i)</t[dh]>");
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]+>");
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|[a-zA-Z]+);");

    private PageText() {}

    /**
     * @param html the page's HTML
     * @param base location the links resolve against
     * @param allowed which links are worth keeping
     */
    public static Page of(String html, URI base, Predicate<URI> allowed) {
        String title = "";
        Matcher titleMatch = TITLE.matcher(html);
        if (titleMatch.find()) {
            title = clean(titleMatch.group(1));
        }
        String body = COMMENT.matcher(html).replaceAll("");
        Matcher article = ARTICLE.matcher(body);
        Matcher main = MAIN.matcher(body);
        if (article.find()) {
            body = article.group(1);
        } else if (main.find()) {
            body = main.group(1);
        }
        body = DROPPED.matcher(body).replaceAll("");
        Set<String> links = new LinkedHashSet<>();
        Matcher link = LINK.matcher(body);
        while (link.find() && links.size() < MAX_LINKS) {
            try {
                URI target = base.resolve(decode(link.group(1).strip()));
                String text = clean(link.group(2));
                if (allowed.test(target) && !text.isEmpty()) {
                    links.add(text + ": " + withoutFragment(target));
                }
            } catch (IllegalArgumentException ignored) {
                // An href that does not resolve to a URI is skipped.
            }
        }
        List<String> code = new ArrayList<>();
        String text = PRE.matcher(body).replaceAll(match -> {
            code.add(decode(TAG.matcher(match.group(1)).replaceAll("")).strip());
            return "\n\u0000" + (code.size() - 1) + "\u0000\n";
        });
        text = HEADING.matcher(text).replaceAll(
                match -> "\n\n" + "#".repeat(Integer.parseInt(match.group(1)))
                        + " " + Matcher.quoteReplacement(match.group(2)) + "\n");
        text = ITEM.matcher(text).replaceAll("\n- ");
        text = CELL.matcher(text).replaceAll(" | ");
        text = BREAK.matcher(text).replaceAll("\n");
        text = TAG.matcher(text).replaceAll("");
        text = decode(text);
        List<String> lines = new ArrayList<>();
        boolean gapped = false;
        for (String raw : text.split("\\R")) {
            String line = raw.replace('\u00A0', ' ').strip();
            if (line.isEmpty()) {
                gapped = !lines.isEmpty();
                continue;
            }
            if (gapped) {
                lines.add("");
                gapped = false;
            }
            lines.add(line);
        }
        // The first top-level heading is taken as the start of the article; everything
        // above it is dropped.
        int heading = lines.indexOf(lines.stream().filter(s -> s.startsWith("# "))
                .findFirst().orElse(null));
        if (heading > 0) {
            lines.subList(0, heading).clear();
        }
        // Code is protected while the whitespace is collapsed and only returned here, so
        // that the blank lines around a block are the block's own and not the body's. Put
        // back this way it is not parsed for tags or entities either.
        String joined = String.join("\n", lines);
        joined = CODE_TOKEN.matcher(joined).replaceAll(match -> Matcher.quoteReplacement(
                "```\n" + code.get(Integer.parseInt(match.group(1))) + "\n```"));
        return new Page(title, joined, List.copyOf(links));
    }

    private static String clean(String html) {
        return decode(TAG.matcher(html).replaceAll(""))
                .replace('\u00A0', ' ')
                .replaceAll("\\s+", " ")
                .strip();
    }

    /** The fragment is stripped so that two anchors into one page count as one link. */
    private static String withoutFragment(URI uri) {
        String text = uri.toString();
        int hash = text.indexOf('#');
        return hash < 0 ? text : text.substring(0, hash);
    }

    /** Named, decimal and hexadecimal references, decoded in a single pass. */
    static String decode(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String value;
            try {
                value = name.startsWith("#x") || name.startsWith("#X")
                        ? Character.toString(Integer.parseInt(name.substring(2), 16))
                        : name.startsWith("#")
                        ? Character.toString(Integer.parseInt(name.substring(1)))
                        : switch (name.toLowerCase(java.util.Locale.ROOT)) {
                            case "amp" -> "&";
                            case "lt" -> "<";
                            case "gt" -> ">";
                            case "quot" -> "\"";
                            case "apos" -> "'";
                            case "nbsp" -> "\u00A0";
                            case "ndash" -> "\u2013";
                            case "mdash" -> "\u2014";
                            case "lsquo" -> "'";
                            case "rsquo" -> "'";
                            case "ldquo" -> "\"";
                            case "rdquo" -> "\"";
                            case "hellip" -> "\u2026";
                            case "copy" -> "\u00A9";
                            default -> m.group();
                        };
            } catch (IllegalArgumentException ignored) {
                value = m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
