/*
 * Searches Anypoint Exchange for connector assets and orders them for the caller. search takes a
 * base URL and token from the login supplier and fetches through the Fetch seam. When the login is
 * missing or its call fails, it falls back to the public Exchange with no token. parse turns the
 * JSON array into Asset records with a zero score, and rank keeps the newest stable release of
 * each asset, then scores and sorts them. Every outcome, failures included, comes back as a Result
 * rather than an exception.
 */
package com.syrara.studio.ai.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.llm.Network;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Finds Mule connectors on Anypoint Exchange.
 *
 * <p>It searches the signed-in organization's Exchange when Studio is logged in to Anypoint
 * Platform, otherwise the public one, with {@code GET /exchange/api/v2/assets/search?types=extension}.
 */
public final class ExchangeSearch {

    /**
     * Used both as the anonymous endpoint and as the base when a login's baseUrl is missing or
     * does not start with https.
     */
    public static final String PUBLIC_BASE = "https://anypoint.mulesoft.com";

    /** One connector. {@code coordinates()} is what goes into pom.xml. */
    public record Asset(String groupId, String assetId, String version, String name,
                        String description, boolean deprecated, int score) {
        public String coordinates() { return groupId + ":" + assetId + ":" + version; }
    }

    /**
     * What a search found. {@code scope} says which organization was searched so the model can tell
     * the user where a result came from.
     */
    public record Result(List<Asset> ranked, String scope, String problem) {}

    /** The raw answer of a GET. */
    public record Response(int status, String body) {}

    /**
     * The single point where HTTP happens, so tests can pass canned responses; a null bearer means
     * an anonymous request, and live() then sends no Authorization header.
     */
    @FunctionalInterface
    public interface Fetch {
        Response get(URI uri, String bearer) throws Exception;
    }

    /** baseUrl is the prefix of the Exchange calls made with this login. */
    public record Login(String baseUrl, String token, String organizationId, String organizationName) {}

    /**
     * Per-request timeout of the live fetcher; a timeout arrives as an exception, which search
     * turns into a fallback reason or a problem.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Sent as the limit query parameter of every search request, so older releases of an asset
     * share this budget with other assets.
     */
    static final int LIMIT = 40;

    private final Fetch fetch;
    private final Supplier<Login> login;

    public ExchangeSearch(Fetch fetch, Supplier<Login> login) {
        this.fetch = fetch;
        // A null supplier becomes one that returns null, so search skips the signed-in attempt and
        // goes straight to the public Exchange.
        this.login = login == null ? () -> null : login;
    }

    /**
     * The fetcher sends a GET with a JSON Accept header and the bearer token when one is given,
     * using the client from Network; HttpClient returns non-200 statuses instead of throwing, so
     * search sees them as statuses.
     */
    public static ExchangeSearch live(Supplier<Login> login) {
        return new ExchangeSearch((uri, bearer) -> {
            HttpRequest.Builder b = HttpRequest.newBuilder(uri).timeout(TIMEOUT)
                    .header("Accept", "application/json");
            if (bearer != null) b.header("Authorization", "Bearer " + bearer);
            HttpResponse<String> r = Network.client().send(b.GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            return new Response(r.statusCode(), r.body());
        }, login);
    }

    /**
     * Searches Exchange. Tries the organization Studio is signed in to first, then falls back to the
     * public one so the tool still answers without a login.
     */
    public Result search(String term) {
        // A null term is searched as the empty string, which the encoder sends as an empty search
        // parameter.
        String needle = term == null ? "" : term.strip();
        Login account = null;
        // A supplier that throws is treated like no login, so a broken login source never stops
        // the public search.
        try { account = login.get(); } catch (RuntimeException e) { account = null; }

        String fallbackReason = null;
        if (account != null && account.token() != null && !account.token().isBlank()) {
            String base = account.baseUrl() != null && account.baseUrl().startsWith("https://")
                    ? account.baseUrl().replaceAll("/+$", "") : PUBLIC_BASE;
            try {
                // Any failure here, including malformed JSON thrown by parse, lands in the catch
                // and becomes a fallback reason rather than an error.
                Response r = fetch.get(uri(base, needle), account.token());
                if (r.status() == 200) {
                    String name = account.organizationName() != null
                            && !account.organizationName().isBlank() ? account.organizationName()
                            : "your organization";
                    return new Result(rank(parse(r.body()), needle),
                            "Exchange as " + name + " (Studio's Anypoint login), with public assets", null);
                }
                // Fall through to the public search and say why, instead of returning nothing.
                fallbackReason = "Studio's Anypoint login got HTTP " + r.status();
            } catch (Exception e) {
                fallbackReason = "Studio's Anypoint login could not be used";
            }
        }
        // The public attempt runs with no token, either because there was no usable login or
        // because the signed-in call failed.
        try {
            Response r = fetch.get(uri(PUBLIC_BASE, needle), null);
            // Only here does a non-200 status become a problem, with an empty list and an empty
            // scope.
            if (r.status() != 200) {
                return new Result(List.of(), "", "Exchange answered HTTP " + r.status());
            }
            // The scope text separates "not signed in" from "a login was tried and failed", giving
            // the reason in the second case.
            String note = fallbackReason == null
                    ? "public Exchange (not signed in to Anypoint Platform in Studio, so your organization's private assets are not included)"
                    : "public Exchange (" + fallbackReason + ")";
            return new Result(rank(parse(r.body()), needle), note, null);
        } catch (Exception e) {
            // Network failures and parse failures both end here, reported with the exception's
            // simple class name and its message when there is one.
            return new Result(List.of(), "", "Exchange could not be reached: "
                    + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
    }

    /**
     * The term is form-encoded, e.g. "sap concur" becomes search=sap+concur, and types=extension
     * asks the server for connectors only.
     */
    static URI uri(String base, String term) {
        return URI.create(base + "/exchange/api/v2/assets/search?search="
                + URLEncoder.encode(term, StandardCharsets.UTF_8) + "&types=extension&limit=" + LIMIT);
    }

    static List<Asset> parse(String body) throws Exception {
        JsonNode root = JSON.readTree(body);
        List<Asset> out = new ArrayList<>();
        // A root that is not an array, such as an error object, yields no assets rather than an
        // exception.
        if (!root.isArray()) return out;
        for (JsonNode n : root) {
            // Filters again on the client, so only entries typed extension become assets.
            if (!"extension".equals(n.path("type").asText())) continue;
            String name = n.path("name").asText("");
            // Missing fields become empty strings, deprecation is read case-insensitively from the
            // name alone, and the 0 score is a placeholder that rank replaces.
            out.add(new Asset(n.path("groupId").asText(""), n.path("assetId").asText(""),
                    n.path("version").asText(""), name, n.path("description").asText(""),
                    name.toLowerCase(Locale.ROOT).contains("deprecated"), 0));
        }
        return out;
    }

    /**
     * Ranks assets against the search term: keep only the newest release of each asset, drop
     * pre-releases, then score each token of the asset id against the search terms (a match scores
     * 2, a partial match 1, no match -1).
     */
    public static List<Asset> rank(List<Asset> assets, String term) {
        // Search words without filler, e.g. "Salesforce connector" gives [salesforce].
        List<String> wanted = tokens(term);
        Map<String, Asset> newest = new LinkedHashMap<>();
        for (Asset a : assets) {
            // Entries with no version, or with a marker such as 1.0.0-SNAPSHOT or 2.0.0-RC1, are
            // dropped before versions are compared.
            if (a.version().isEmpty() || PRERELEASE.matcher(a.version()).find()) continue;
            // Releases are grouped per groupId and assetId; a later entry replaces the kept one
            // only when strictly newer, and the LinkedHashMap keeps first-seen order.
            String key = a.groupId() + " " + a.assetId();
            Asset seen = newest.get(key);
            if (seen == null || compareVersions(a.version(), seen.version()) > 0) newest.put(key, a);
        }
        List<Asset> kept = new ArrayList<>();
        for (Asset a : newest.values()) {
            int score = 0;
            // For term salesforce, mule-salesforce-connector tokenizes to [salesforce] and scores
            // 2, while salesforce-composite gives [salesforce, composite] and scores 2 - 1 = 1.
            // For term sftp, a token ftp scores 1 as a partial match, and an id made only of
            // filler words scores 0.
            for (String part : tokens(a.assetId())) {
                score += wanted.contains(part) ? 2 : partial(part, wanted) ? 1 : -1;
            }
            kept.add(new Asset(a.groupId(), a.assetId(), a.version(), a.name(), a.description(),
                    a.deprecated(), score));
        }
        // Non-deprecated assets sort before deprecated ones, then higher scores first, then
        // preferred groups, then shorter asset ids; the sort is stable, so remaining ties keep
        // Exchange's order.
        kept.sort(Comparator.comparing(Asset::deprecated)
                .thenComparing(Comparator.comparingInt(Asset::score).reversed())
                .thenComparingInt(a -> groupPreference(a.groupId()))
                .thenComparingInt(a -> a.assetId().length()));
        return kept;
    }

    private static final Pattern PRERELEASE = Pattern.compile("-(SNAPSHOT|RC|alpha|beta|M[0-9])");
    /**
     * Ignored in both the search term and asset ids, so these words neither add to nor subtract
     * from a score.
     */
    private static final Set<String> FILLER = Set.of("mule", "mule4", "connector");

    private static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        // Lower-cases, then splits on runs of hyphens, whitespace and underscores, so
        // mule4_sftp-connector gives [sftp].
        for (String p : String.valueOf(s).toLowerCase(Locale.ROOT).split("[-\\s_]+")) {
            if (!p.isEmpty() && !FILLER.contains(p)) out.add(p);
        }
        return out;
    }

    private static boolean partial(String part, List<String> wanted) {
        // One-letter tokens never count, and the wanted word needs at least two letters as well;
        // containment works both ways, so conn matches connect and connect matches conn.
        if (part.length() < 2) return false;
        return wanted.stream().anyMatch(w -> w.length() >= 2 && (w.contains(part) || part.contains(w)));
    }

    private static int groupPreference(String g) {
        // MuleSoft's own connector groups come first.
        return switch (g) {
            case "com.mulesoft.connectors" -> 0;
            case "org.mule.connectors" -> 1;
            default -> 2;
        };
    }

    /**
     * Compares dot-separated parts as integers and pads the shorter version with zeros: 1.10.0
     * beats 1.9.2 because 10 > 9, and 2.0 equals 2.0.0. A part that is not a plain integer, such
     * as 3-hotfix, counts as 0.
     */
    static int compareVersions(String a, String b) {
        String[] av = a.split("\\."), bv = b.split("\\.");
        for (int i = 0; i < Math.max(av.length, bv.length); i++) {
            int x = i < av.length ? number(av[i]) : 0, y = i < bv.length ? number(bv[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int number(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }
}
