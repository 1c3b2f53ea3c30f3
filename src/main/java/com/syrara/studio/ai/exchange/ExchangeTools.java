/*
 * Exposes Exchange search as a model tool. execute reads the term from the request's JSON
 * arguments, reuses a cached result for up to ten minutes or runs ExchangeSearch, and format
 * renders the ranked connectors as text for the model. pom.xml is read fresh on every call and
 * checked with usedVersion, so the already-a-dependency notes and the pom snippet follow the
 * current file even when the search is cached. Failures come back as text starting with ERROR:
 * rather than as exceptions.
 */
package com.syrara.studio.ai.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.edit.ProjectFiles;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@code search_connectors} tool: it answers "is there a Mule connector for X and what do I add
 * to pom.xml" from Anypoint Exchange.
 *
 * <p>It also tells the model whether the connector is already a dependency of this project, so it
 * does not propose a pom edit for a connector that is already in pom.xml.
 */
public final class ExchangeTools {

    public static final String SEARCH = "search_connectors";

    /** How many matches to show the model. The first is the one to use. */
    static final int SHOWN = 5;

    /**
     * How long a successful result is reused for the same lower-cased term.
     */
    private static final Duration KEEP = Duration.ofMinutes(10);
    private static final ObjectMapper JSON = new ObjectMapper();

    public static final ToolSpecification SPECIFICATION = ToolSpecification.builder()
            .name(SEARCH)
            .description("Search Anypoint Exchange for Mule 4 connectors for one external system, "
                    + "for example \"salesforce\", \"servicenow\" or \"sftp\". Returns the best matches "
                    + "with their latest release and the Maven dependency to add to pom.xml, and says "
                    + "which ones the project already uses. Call it once per system before you design "
                    + "a flow that calls a system the project has no connector for, and before you use "
                    + "http:request for a named system. Use connector_reference afterwards for the "
                    + "operations of a connector the project already depends on.")
            .parameters(JsonObjectSchema.builder()
                    .addStringProperty("term", "The system or product name, one or two words, e.g. \"netsuite\"")
                    .required("term")
                    .build())
            .build();

    /**
     * A result paired with the time it was fetched, so it can expire after KEEP.
     */
    private record Cached(ExchangeSearch.Result result, Instant at) {}
    /**
     * Static, so every instance shares it; keys are lower-cased terms, and an expired entry stays
     * until that term is searched again or clearCache runs.
     */
    private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();

    private final ExchangeSearch search;
    private final ProjectFiles project;

    public ExchangeTools(ExchangeSearch search, ProjectFiles project) {
        this.search = search;
        this.project = project;
    }

    public static boolean handles(String tool) {
        return SEARCH.equals(tool);
    }

    /**
     * Status text; a request whose arguments cannot be read shows an empty term here.
     */
    public static String describe(ToolExecutionRequest request) {
        return "Searching Exchange for " + term(request) + " connectors";
    }

    public static void clearCache() {
        CACHE.clear();
    }

    public String execute(ToolExecutionRequest request) {
        String term = term(request);
        // A missing, blank or unreadable term is rejected before any network call.
        if (term.isEmpty()) {
            return "ERROR: term is required, for example {\"term\":\"salesforce\"}.";
        }
        String key = term.toLowerCase(Locale.ROOT);
        Cached hit = CACHE.get(key);
        ExchangeSearch.Result result;
        // A hit fetched 9 minutes ago is reused, while one fetched 11 minutes ago triggers a new
        // search that overwrites it.
        if (hit != null && hit.at().plus(KEEP).isAfter(Instant.now())) {
            result = hit.result();
        } else {
            result = search.search(term);
            // Only results without a problem are cached, so a failed search is retried on the next
            // call.
            if (result.problem() == null) CACHE.put(key, new Cached(result, Instant.now()));
        }
        return format(term, result, pom());
    }

    static String format(String term, ExchangeSearch.Result result, String pom) {
        // A problem means the search did not complete, so no list is shown at all.
        if (result.problem() != null) {
            return "ERROR: could not search Exchange for \"" + term + "\": " + result.problem()
                    + ". Do not guess a connector's coordinates; tell the user, or ask them which "
                    + "connector and version to use.";
        }
        List<ExchangeSearch.Asset> ranked = result.ranked();
        StringBuilder out = new StringBuilder()
                .append("EXCHANGE CONNECTORS for \"").append(term).append("\" (searched ")
                .append(result.scope()).append("):\n");
        // An empty list after ranking, e.g. when every hit was a pre-release, is reported as
        // having no connector.
        if (ranked.isEmpty()) {
            return out.append("No Mule 4 connector matches. There is no dedicated connector for this "
                            + "on Exchange, so use http:request (or another generic connector such as "
                            + "sftp or db) and say so in your answer.\n").toString();
        }
        // A best score at or below zero means no asset id matched the search words well. Say so
        // so the model can fall back to http:request instead of adding the wrong pom dependency.
        boolean noConfidentMatch = ranked.get(0).score() <= 0;
        if (noConfidentMatch) {
            out.append("No connector's name matches \"").append(term)
                    .append("\" well. If none of these is for that system, it has no dedicated "
                            + "connector: use http:request and say so.\n");
        }
        // At most SHOWN entries are listed in rank's order, so entry 1 is the one the pom snippet
        // below uses.
        List<ExchangeSearch.Asset> shown = ranked.subList(0, Math.min(SHOWN, ranked.size()));
        for (int i = 0; i < shown.size(); i++) {
            ExchangeSearch.Asset a = shown.get(i);
            out.append(i + 1).append(". ").append(a.name()).append(" — ").append(a.coordinates());
            if (a.deprecated()) out.append(" (deprecated: do not use for new work)");
            // Each shown asset is looked up in pom.xml by asset id; an empty version still means
            // the dependency exists, and only the version number is left out.
            String version = usedVersion(pom, a.assetId());
            if (version != null) {
                out.append(" (this project already depends on it")
                        .append(version.isEmpty() ? "" : ", version " + version).append(")");
            }
            out.append('\n');
            // Descriptions pass through oneLine, so a long or multi-line description stays on one
            // indented line.
            if (!a.description().isBlank()) out.append("   ").append(oneLine(a.description())).append('\n');
        }
        ExchangeSearch.Asset first = shown.get(0);
        // Never paste a pom dependency for a weak match.
        if (!noConfidentMatch && usedVersion(pom, first.assetId()) == null) {
            out.append("\nTo use ").append(first.assetId()).append(", propose this in pom.xml <dependencies>:\n")
                    .append("<dependency>\n  <groupId>").append(first.groupId())
                    .append("</groupId>\n  <artifactId>").append(first.assetId())
                    .append("</artifactId>\n  <version>").append(first.version())
                    .append("</version>\n  <classifier>mule-plugin</classifier>\n</dependency>\n")
                    .append("Studio downloads it when the user accepts; connector_reference knows its "
                            + "operations after that. Until then, take element and parameter names only "
                            + "from the connector's documentation (fetch_docs), not from memory, and "
                            + "tell the user which ones you could not check.\n");
        }
        return out.toString();
    }

    /**
     * The {@code <version>} this project already declares for an artifact, or null when it does not
     * depend on it at all. Looks at the dependency block, not at every {@code <version>} near it.
     */
    static String usedVersion(String pom, String assetId) {
        // Without a readable pom, every asset counts as not yet used.
        if (pom == null) return null;
        // Matches the exact tag text, so the first occurrence wins and an artifactId written with
        // inner whitespace is not found.
        int at = pom.indexOf("<artifactId>" + assetId + "</artifactId>");
        if (at < 0) return null;
        // The window ends at the next closing dependency tag, or at the end of the text when there
        // is none, so a later dependency's version is not picked up.
        int end = pom.indexOf("</dependency>", at);
        String block = pom.substring(at, end < 0 ? pom.length() : end);
        int v = block.indexOf("<version>"), e = block.indexOf("</version>");
        // A dependency with no readable version returns the empty string, which still counts as
        // used.
        if (v < 0 || e < v) return "";
        // For <artifactId>mule-sftp-connector</artifactId><version>2.1.0</version></dependency>
        // this returns 2.1.0, while <version>${sftp.version}</version> returns the empty string.
        String version = block.substring(v + "<version>".length(), e).strip();
        // A property reference is real but not something to show.
        return version.startsWith("${") ? "" : version;
    }

    private String pom() {
        // Null here, whether there is no project or the read failed, makes format treat every
        // connector as absent.
        if (project == null) return null;
        try {
            return project.read("pom.xml");
        } catch (Exception e) {
            return null;
        }
    }

    private static String term(ToolExecutionRequest request) {
        try {
            // Null or blank arguments parse as an empty object, so the term comes out empty rather
            // than throwing.
            JsonNode args = JSON.readTree(request.arguments() == null || request.arguments().isBlank()
                    ? "{}" : request.arguments());
            return args.path("term").asText("").strip();
        } catch (Exception e) {
            // Malformed JSON also yields an empty term, which execute turns into its required-term
            // error.
            return "";
        }
    }

    private static String oneLine(String s) {
        String flat = s.replaceAll("\\s+", " ").strip();
        // Collapses all whitespace to single spaces and caps the text at 200 characters plus an
        // ellipsis, e.g. a 250-character description keeps its first 200.
        return flat.length() > 200 ? flat.substring(0, 200) + "…" : flat;
    }
}
