/*
 * Masks secrets in text bound for a language model and restores them in its replies. mask picks
 * rules by path: a blocked file becomes a withheld note, and any other text goes through a fixed
 * sequence of regex passes in replace. For each match, replace asks isSensitiveName about the name
 * group and keep about the value, then takes a placeholder from placeholder. The two maps shared
 * by mask, remask and unmask stay in step, so unmask restores only what this instance masked since
 * the last clear. Every method that touches that state is synchronized on the instance.
 */
package com.syrara.studio.ai.llm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces secret-looking values with placeholders before text is sent to a model, and keeps
 * the mapping so placeholders can be turned back into their values afterwards.
 *
 * <p>Files meant only to hold secrets are not masked but withheld: their content is replaced
 * by a short note naming the file.
 */
public final class SecretMask {

    /** Matches a placeholder of the form {@code «masked-n»}. */
    public static final Pattern PLACEHOLDER = Pattern.compile("«masked-\\d+»");

    /* A name that claims to hold a secret. */
    private static final Pattern SENSITIVE_NAME = Pattern.compile(
            "password|passwd|passphrase|pwd|(?:^|[._-])pass(?:$|[._-])|secret|token|credential"
            + "|authorization|bearer|api[._-]?key|access[._-]?key|private[._-]?key|secret[._-]?key"
            + "|master[._-]?key|subscription[._-]?key|client[._-]?id|sas[._-]?token|connection[._-]?string"
            + "|[._-]key$");
    /**
     * Matched against the name as written, not lowercased, so it catches camelCase names such as
     * apiKey or signingKey that SENSITIVE_NAME misses because no separator precedes key.
     */
    private static final Pattern CAMEL_KEY = Pattern.compile("[a-z0-9]Key$");

    /* Shapes that cannot name a secret value on their own: endpoints, paths, categories,
       feature switches. A name ending in one of these is never judged sensitive. */
    private static final Set<String> SAFE_SUFFIXES = Set.of(
            "url", "uri", "path", "endpoint", "host", "port", "type", "timeout", "ttl", "length",
            "size", "mode", "enabled", "file", "ref", "header", "name", "expiry", "expiration",
            "location", "policy", "strategy", "provider", "format", "algorithm", "count", "required");

    /* Values that are themselves inert, whatever the name says. */
    private static final Set<String> HARMLESS = Set.of(
            "true", "false", "null", "~", "yes", "no", "none", "");

    /* Structural patterns — the content is the secret regardless of any name beside it. */
    private static final Pattern PEM = Pattern.compile(
            "-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----");
    /**
     * Each alternative is a fixed prefix plus a minimum run of token characters, and the first is
     * the three dot-separated segments of a JWT. The length minimums keep ordinary words that
     * share a prefix from matching, and the whole match is the value.
     */
    private static final Pattern TOKENS = Pattern.compile(
            "\\beyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}"
            + "|\\b(?:AKIA|ASIA)[A-Z0-9]{16}\\b"
            + "|\\bsk-(?:ant-|proj-|or-v1-)?[A-Za-z0-9_-]{20,}"
            + "|\\bgh[pousr]_[A-Za-z0-9]{30,}\\b"
            + "|\\bgithub_pat_[A-Za-z0-9_]{40,}"
            + "|\\bxox[abprs]-[A-Za-z0-9-]{10,}"
            + "|\\bAIza[0-9A-Za-z_-]{35}\\b");
    /**
     * The lookahead needs a digit or one of + / = in the credential. So "Bearer authentication" in
     * prose is left alone, and only group 1 is replaced, keeping the scheme word.
     */
    private static final Pattern AUTH_SCHEME =
            Pattern.compile("\\b(?:Bearer|Basic)\\s+((?=[A-Za-z0-9+/=._~-]*[0-9+/=])[A-Za-z0-9+/=._~-]{8,})");
    private static final Pattern URL_PASSWORD =
            Pattern.compile("\\b[a-zA-Z][\\w+.-]*://[^\\s/:@\"'<>]+:([^\\s@/\"'<>]+)@");
    /**
     * Takes a parameter after ; ? or & in a query or connection string, case-insensitively, and
     * replaces only its value.
     */
    private static final Pattern URL_PARAM =
            Pattern.compile("(?i)[;?&]\\s*(?:password|pwd|pass|secret|token|api_?key|access_?token|client_secret)\\s*=\\s*([^;&\\s\"'<>]+)");

    /* name … value pairs: the name decides whether the value is a secret, and only the value
       is replaced. */
    private static final Pattern JVM_ARG =
            Pattern.compile("-D([\\w.\\-]+)=(\"?)([^\\s\"]+)");
    /**
     * The lookbehind stops a match from starting mid-name, so the full dotted or namespaced name,
     * such as db:password, reaches isSensitiveName.
     */
    private static final Pattern ATTR_DOUBLE =
            Pattern.compile("(?<![\\w.:-])([\\w.:-]+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern ATTR_SINGLE =
            Pattern.compile("(?<![\\w.:-])([\\w.:-]+)\\s*=\\s*'([^']*)'");
    /**
     * For tags that give the name in a key or name attribute and the secret in a later value
     * attribute. For example, key="db.password" value="x" masks x; the lazy [^>]*? keeps both
     * inside one tag.
     */
    private static final Pattern KEY_VALUE_PAIR =
            Pattern.compile("\\b(?:key|name)\\s*=\\s*\"([^\"]+)\"[^>]*?\\bvalue\\s*=\\s*\"([^\"]*)\"");
    /**
     * Quotes around the name are optional, so both JSON "name": "value" and YAML name: "value"
     * match.
     */
    private static final Pattern COLON_DOUBLE =
            Pattern.compile("(?<![\\w.-])\"?([\\w.\\-]+)\"?\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern COLON_SINGLE =
            Pattern.compile("(?<![\\w.-])'?([\\w.\\-]+)'?\\s*:\\s*'([^']*)'");
    /**
     * Matches each whole line as prefix, name, separator and value; the optional export or "- "
     * prefix covers shell env files and YAML lists. The negative lookahead skips quoted values,
     * which the quoted passes already handled, and trailing blanks stay outside group 4.
     */
    private static final Pattern LINE =
            Pattern.compile("(?m)^([ \\t]*(?:export[ \\t]+|-[ \\t]+)?)([\\w.\\-\\[\\]]+)([ \\t]*[=:][ \\t]*)(?![\"'])(\\S.*?)[ \\t]*$");
    /* An unquoted name=value of at least four characters in free text. */
    private static final Pattern INLINE =
            Pattern.compile("\\b([\\w.\\-]+)\\s*=\\s*([^\\s\"',;&}<>]{4,})");
    /* Secrets named in prose, with a value of at least 16 characters holding both letters and
       digits. */
    private static final Pattern NAMED_IN_PROSE = Pattern.compile("(?i)\\b(?:access |refresh |bearer |api |auth )?(?:token|password|passwd|passphrase|secret|api[ _-]?key|access[ _-]?key|client[ _-]?secret)s?(?:\\s+(?:is|was|of|value))?\\s*[:=]?\\s*[\"'`]?((?=[A-Za-z0-9+/=._~-]*[0-9])(?=[A-Za-z0-9+/=._~-]*[A-Za-z])[A-Za-z0-9+/=._~-]{16,})");
    /**
     * Matches a value that is only the scheme word and whitespace.
     */
    private static final Pattern SCHEME_ONLY = Pattern.compile("(?i)(?:bearer|basic)\\s*");

    /* File types whose lines are read as name = value settings. */
    private static final Set<String> CONFIG_EXTENSIONS = Set.of(
            "properties", "yaml", "yml", "env", "conf", "cfg", "ini", "txt");
    /* Withheld outright: these only ever hold secrets. */
    private static final Set<String> BLOCKED_EXTENSIONS = Set.of(
            "pem", "key", "p12", "pfx", "jks", "jceks", "keystore", "ppk", "kdbx");
    /**
     * Compared with the lowercased last path segment in isBlocked.
     */
    private static final Set<String> BLOCKED_NAMES = Set.of(
            "id_rsa", "id_dsa", "id_ecdsa", "id_ed25519",
            ".netrc", ".npmrc", ".pgpass", "settings-security.xml");

    /**
     * byValue and byPlaceholder are inverses, filled together in placeholder and emptied together
     * in clear. Numbering comes from byValue's size, so the two maps must never change apart.
     */
    private final Map<String, String> byValue = new HashMap<>();
    private final Map<String, String> byPlaceholder = new HashMap<>();
    private boolean enabled = true;
    /**
     * Counts replacements, not distinct values: a reused placeholder, a withheld file and each
     * value remask finds all add one.
     */
    private int total;

    public synchronized void setEnabled(boolean enabled) { this.enabled = enabled; }

    public synchronized boolean enabled() { return enabled; }

    public synchronized int total() { return total; }

    /** Drop every mapping — after it a placeholder means nothing anywhere. */
    public synchronized void clear() {
        byValue.clear();
        byPlaceholder.clear();
        total = 0;
    }

    /** Whether a file is withheld outright, judged by its name or extension. */
    public static boolean isBlocked(String path) {
        if (path == null || path.isBlank()) return false;
        String name = path.replace('\\', '/');
        // Backslashes become slashes first, so Windows paths also lose their folders, and only the
        // lowercased last segment is judged.
        name = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        // Only .env itself and .env.* names are blocked by name. A file like app.env falls to the
        // extension test, and env is not a blocked extension.
        if (name.equals(".env") || name.startsWith(".env.") || BLOCKED_NAMES.contains(name)) return true;
        if (name.startsWith("credentials") && name.endsWith(".json")) return true;
        int dot = name.lastIndexOf('.');
        // dot > 0 ignores a leading dot, so a file named just .key is not blocked by extension.
        return dot > 0 && BLOCKED_EXTENSIONS.contains(name.substring(dot + 1));
    }

    /** The one thing said in place of a blocked file. */
    public static String withheld(String path) {
        return "WITHHELD: " + path + " usually holds only secrets (keys, certificates or "
                + "credentials), so its content is never sent. Work from its name, or ask "
                + "the user what you need to know about it.";
    }

    /** Mask ahead of the model. {@code path} decides the file rules; null means free text,
     *  which also gets the inline and prose rules. */
    public synchronized Masked mask(String path, String text) {
        // Checked before blocking, so an empty blocked file comes back as it is with count 0.
        if (text == null || text.isEmpty()) return new Masked(text, 0);
        // Checked before enabled, so a blocked file is withheld even with masking off; it counts
        // as one.
        if (isBlocked(path)) {
            total++;
            return new Masked(withheld(path), 1);
        }
        if (!enabled) return new Masked(text, 0);

        // placeholder raises total, so the difference from this snapshot is the count for this
        // call.
        int before = total;
        String out = text;

        // Structural secrets first: these are secrets whatever a name beside them claims.
        out = replace(out, PEM, 0, 0);
        out = replace(out, TOKENS, 0, 0);
        out = replace(out, AUTH_SCHEME, 0, 1);
        out = replace(out, URL_PASSWORD, 0, 1);
        out = replace(out, URL_PARAM, 0, 1);

        // Group 2 is the optional opening quote, so the name is group 1 and the value is group 3.
        out = replace(out, JVM_ARG, 1, 3);
        out = replace(out, KEY_VALUE_PAIR, 1, 2);
        out = replace(out, ATTR_DOUBLE, 1, 2);
        out = replace(out, ATTR_SINGLE, 1, 2);
        out = replace(out, COLON_DOUBLE, 1, 2);
        out = replace(out, COLON_SINGLE, 1, 2);

        if (path == null) {
            // Free text has no file type to go by: look for inline assignments and for
            // secrets named in prose.
            out = replace(out, INLINE, 1, 2);
            out = replace(out, NAMED_IN_PROSE, 0, 1);
        } else if (CONFIG_EXTENSIONS.contains(extension(path))) {
            out = replace(out, LINE, 2, 4);
        }

        return new Masked(out, total - before);
    }

    /** Masks an attachment's content according to its kind. Returns the attachment untouched
     *  when there is nothing to change. */
    public Attachment protect(Attachment attachment) {
        // Not synchronized itself; locking happens in mask. The switch is exhaustive over the
        // kinds.
        String judgedBy = switch (attachment.kind()) {
            case OPEN_FILE, FILE, SELECTION, DATAWEAVE, PROCESSORS -> attachment.path();
            case FOLDER, IMAGE -> null;                     // nothing to mask
            // An empty string means mask as free text, and it becomes null below. A null here
            // means skip the attachment.
            case PROBLEMS, CONSOLE, DEBUG_EVENT -> "";      // free text with no file type to trust
        };
        if (judgedBy == null) return attachment;

        Masked masked = mask(judgedBy.isEmpty() ? null : judgedBy, attachment.content());
        // Returns the same object when nothing was masked; otherwise a copy with only the content
        // replaced.
        if (masked.count() == 0) return attachment;

        return new Attachment(attachment.kind(), attachment.project(), attachment.path(),
                attachment.lines(), masked.text(), attachment.truncated());
    }

    /** Substitute placeholders back with the values they stand for. Placeholders this instance
     *  does not know are left as they are. */
    public synchronized String unmask(String text) {
        // With no mapping there is nothing to restore.
        if (text == null || byPlaceholder.isEmpty()) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = byPlaceholder.get(m.group());
            // quoteReplacement stops $ or \ inside a secret from being read as group references.
            // An unknown placeholder is written back as it was.
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Replace already known secret values written out as plain text with their placeholders.
     *  Longest first, so a secret holding another secret is taken whole; values shorter than
     *  four characters are left alone. */
    public synchronized String remask(String text) {
        if (text == null || byValue.isEmpty() || !enabled) return text;
        String out = text;
        List<Map.Entry<String, String>> longestFirst = new ArrayList<>(byValue.entrySet());
        // Longest first: with values abcd1234 and abcd12345678, replacing the shorter first would
        // leave «masked-1»5678 instead of the longer value's own placeholder.
        longestFirst.sort((a, b) -> b.getKey().length() - a.getKey().length());
        for (Map.Entry<String, String> entry : longestFirst) {
            // Values under four characters are skipped, since short strings occur too often in
            // ordinary text.
            if (entry.getKey().length() < 4) continue;
            if (out.contains(entry.getKey())) {
                out = out.replace(entry.getKey(), entry.getValue());
                // Adds one per distinct value found, however many times it occurs.
                total++;
            }
        }
        return out;
    }

    /** Whether the text contains a placeholder. */
    public static boolean hasPlaceholder(String text) {
        return text != null && PLACEHOLDER.matcher(text).find();
    }

    /** Whether a setting's value is treated as secret because of its name. */
    public static boolean isSensitiveName(String name) {
        // Judge only the part after the last colon, dropping a namespace prefix.
        String bare = name.substring(name.lastIndexOf(':') + 1);
        // Only the part after the last colon is judged, so a namespace prefix like db: plays no
        // part.
        String lower = bare.toLowerCase(Locale.ROOT);
        for (String suffix : SAFE_SUFFIXES) {
            // A safe ending wins unless it is the whole name. For example, tokenUrl ends in url
            // and is not sensitive, while a name that is only url is still checked below.
            if (lower.endsWith(suffix) && !lower.equals(suffix)) return false;
        }
        // The pass alternative needs separators or name ends around it, so compass and passport do
        // not match but db.pass does.
        return SENSITIVE_NAME.matcher(lower).find() || CAMEL_KEY.matcher(bare).find();
    }

    /** Replace every secret {@code pattern} finds, keeping the surrounding text verbatim.
     *  {@code nameGroup} is judged by {@link #isSensitiveName}; 0 means the match itself
     *  is the secret, judged by {@code valueGroup} alone. */
    private String replace(String text, Pattern pattern, int nameGroup, int valueGroup) {
        Matcher m = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        boolean changed = false;
        while (m.find()) {
            String value = m.group(valueGroup);
            // A value group that took no part in the match is null and is left alone.
            boolean secret = value != null && !keep(value)
                    && (nameGroup == 0 || isSensitiveName(m.group(nameGroup)));
            if (!secret) {
                // A kept match is appended unchanged, with quoting for the same reason as in
                // unmask.
                m.appendReplacement(out, Matcher.quoteReplacement(m.group()));
                continue;
            }
            // Swap only the value, so the key and its separator survive.
            String whole = m.group();
            // from is the value's offset within the match. For password="abc123", the value starts
            // at 10, so the text becomes password=" plus the placeholder plus the closing quote.
            int from = m.start(valueGroup) - m.start();
            String replaced = whole.substring(0, from)
                    + placeholder(value)
                    + whole.substring(from + value.length());
            m.appendReplacement(out, Matcher.quoteReplacement(replaced));
            changed = true;
        }
        // Nothing changed, so the original string is returned and the partial builder is dropped.
        if (!changed) return text;
        m.appendTail(out);
        return out.toString();
    }

    /** Values that are kept even under a secret-sounding name: they are inert, or they only
     *  refer to a value held elsewhere. */
    private static boolean keep(String value) {
        // Whitespace-only values strip to the empty string, which is in HARMLESS.
        String v = value.strip();
        if (HARMLESS.contains(v.toLowerCase(Locale.ROOT))) return true;
        if (SCHEME_ONLY.matcher(value).matches()) return true;      // a bare "Bearer " prefix
        if (v.startsWith("![")) return true;                        // an encrypted value
        if (v.contains("${")) return true;                          // a reference, not the secret
        if (v.contains("#[")) return true;                          // an expression, computed at runtime
        if (v.contains("p(")) return true;                          // a property lookup, not a value
        if (PLACEHOLDER.matcher(v).find()) return true;             // what we already put there
        // Runs after the HARMLESS check, so an empty value never reaches it.
        if (v.chars().allMatch(c -> c == '*')) return true;         // already masked upstream
        return false;
    }

    /** One placeholder per distinct value: the same credential keeps its placeholder. */
    private String placeholder(String value) {
        String existing = byValue.get(value);
        // Counted even when the value already has a placeholder.
        total++;
        if (existing != null) return existing;
        // Numbers run from 1 in the order values first appear, for example «masked-1» then
        // «masked-2». They restart at 1 after clear and never repeat before it, because entries
        // are only ever added.
        String created = "«masked-" + (byValue.size() + 1) + "»";
        byValue.put(value, created);
        byPlaceholder.put(created, value);
        return created;
    }

    private static String extension(String path) {
        String name = path.substring(path.replace('\\', '/').lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Returns the lowercased text after the last dot, or empty when there is none; .env yields
        // env.
        return dot < 0 ? (name.startsWith(".env") ? "env" : "") : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** What to send in place of the input, and how many values were withheld. */
    public record Masked(String text, int count) {}
}
