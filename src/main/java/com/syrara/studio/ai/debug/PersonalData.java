/*
 * Masks email addresses and phone numbers in text with numbered placeholders. Each distinct value
 * gets one placeholder, and it is reused on every later call until clear() runs. mask runs the
 * email pass and then the phone pass through replace. replace shares the placeholders map and the
 * per-kind counters, so numbering continues across calls and across texts.
 */
package com.syrara.studio.ai.debug;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Swaps email addresses and phone numbers in debug session data for stable placeholders (same
 * value, same placeholder).
 *
 * <p>The placeholder map is kept until {@link #clear()} is called.
 */
public final class PersonalData {

    private static final Pattern EMAIL =
            Pattern.compile("(?<![\\w.%+-])[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}\\b");
    // International numbers with a leading '+', or the "(555) 555-5555" form.
    private static final Pattern PHONE =
            Pattern.compile("(?<![\\w+])\\+\\d{1,3}[ .-]?(?:\\(\\d{1,4}\\)[ .-]?)?\\d{2,4}(?:[ .-]?\\d{2,4}){1,3}(?![\\w])"
                    + "|(?<![\\w(])\\(\\d{3}\\)\\s?\\d{3}-\\d{4}(?!\\w)");

    private final Map<String, String> placeholders = new HashMap<>();
    private int emails;
    private int phones;
    private int total;

    /** Returns {@code text} with every email and phone number replaced by a stable placeholder. */
    public synchronized String mask(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Emails go first, so the phone pass runs over text whose addresses are already
        // placeholders.
        return replace(replace(text, EMAIL, "email"), PHONE, "phone");
    }

    /** How many values were swapped since the last {@link #clear()}. */
    public synchronized int total() {
        return total;
    }

    /** Forgets every placeholder and resets the counters. */
    public synchronized void clear() {
        placeholders.clear();
        emails = 0;
        phones = 0;
        total = 0;
    }

    private String replace(String text, Pattern pattern, String kind) {
        Matcher m = pattern.matcher(text);
        if (!m.find()) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        do {
            String value = m.group();
            String placeholder = placeholders.computeIfAbsent(value, v -> {
                int i = kind.equals("email") ? ++emails : ++phones;
                return "\u00AB" + kind + "-" + i + "\u00BB";
            });
            // Counts every occurrence, repeats included, so the example above leaves total at 2.
            total++;
            m.appendReplacement(out, Matcher.quoteReplacement(placeholder));
        } while (m.find());
        m.appendTail(out);
        return out.toString();
    }
}
