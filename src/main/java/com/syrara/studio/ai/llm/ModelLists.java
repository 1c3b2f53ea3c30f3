/*
 * Fetches the model ids a configured connection can use and turns them into a picker list. list
 * checks the connection settings, then switches on the provider's API kind to one fetcher. Each
 * fetcher sets that provider's auth headers, gets a parsed body from getJson, reads ids from the
 * expected array and returns them through uniqueSorted. Bedrock instead pages through inference
 * profiles, reads the model catalog, and drops catalog ids that a profile already covers.
 * forPicker and filterForChat then merge curated suggestions with fetched ids and drop ids that
 * are plainly not chat models, using per-provider rules.
 */
package com.syrara.studio.ai.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.settings.AiSettings;
import com.syrara.studio.ai.settings.Provider;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches live model ids from each provider's discovery endpoint using plain JDK
 * HTTP — no vendor SDKs. OpenAI-compatible servers publish {@code GET .../models}
 * (data[].id); Anthropic uses x-api-key; Gemini uses x-goog-api-key. Responses are
 * parsed with Jackson, with a regex fallback for ids when the structure is unexpected.
 */
public final class ModelLists {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ModelLists() {}

    /** Fetch model ids from the provider's discovery endpoint. */
    public static List<String> list(AiSettings.Connection c) throws Exception {
        // Validation runs before any request is built, so a blank base URL or bad credentials fail
        // with a settings message rather than a network error.
        validate(c);
        // This is a switch expression over an enum with no default, so adding a new API kind will
        // not compile until it gets a case here.
        return switch (c.provider().api) {
            case OPENAI_COMPATIBLE -> openAiCompatible(c);
            case ANTHROPIC -> anthropic(c);
            case GOOGLE_AI_GEMINI -> gemini(c);
            case AZURE_OPENAI -> azureOpenAi(c);
            case BEDROCK -> bedrock(c);
            case OLLAMA -> ollama(c);
        };
    }

    /**
     * Build the picker list: the current value first if set, then "Auto", curated
     * suggestions, the default model and the fetched chat models (filtered).
     */
    public static List<String> forPicker(Provider provider, List<String> fetched, String current) {
        // The LinkedHashSet keeps each id at its first position and drops repeats. Example:
        // suggestions [a, b], default b, fetched [b, c] gives Auto, a, b, c.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add("Auto");
        for (String suggestion : provider.suggestedModels) {
            if (suggestion != null && !suggestion.isBlank()) {
                out.add(suggestion.trim());
            }
        }
        if (provider.defaultModel != null && !provider.defaultModel.isBlank()) {
            out.add(provider.defaultModel.trim());
        }
        for (String id : filterForChat(provider, fetched)) {
            out.add(id);
        }
        // Always keep the user's saved value selectable even if it is custom or not listed.
        if (current != null && !current.isBlank()) {
            // The saved value goes into a fresh set first, so it leads the list; if it also
            // appears later, addAll skips it, which moves it rather than duplicating it. Example:
            // current b with the list above gives b, Auto, a, c.
            LinkedHashSet<String> withCurrent = new LinkedHashSet<>();
            withCurrent.add(current.trim());
            withCurrent.addAll(out);
            return new ArrayList<>(withCurrent);
        }
        return new ArrayList<>(out);
    }

    /** Suggestions-only picker (no fetched ids). */
    public static List<String> suggestionsOnly(Provider provider, String current) {
        // With an empty fetched list, filterForChat contributes nothing, so the result is the
        // current value if set, then Auto, the suggestions and the default.
        return forPicker(provider, List.of(), current);
    }

    /** Drop blank and obvious non-chat ids, keeping the input order. */
    public static List<String> filterForChat(Provider provider, List<String> ids) {
        // Ids are trimmed and kept in input order, but duplicates are not removed here;
        // forPicker's set removes them.
        List<String> out = new ArrayList<>();
        for (String raw : ids) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            String id = raw.trim();
            if (isNoisy(provider, id)) {
                continue;
            }
            out.add(id);
        }
        return out;
    }

    private static boolean isNoisy(Provider provider, String id) {
        // Lowercasing with Locale.ROOT keeps the matching independent of the JVM's default locale.
        String lower = id.toLowerCase(Locale.ROOT);
        // The generic rules up to the next check apply to every provider, before any
        // provider-specific rule.
        if (lower.contains(":batch")) {
            return true;
        }
        if (lower.startsWith("tts-") || lower.startsWith("whisper-") || lower.startsWith("davinci-")
                || lower.startsWith("babbage-") || lower.contains("embedding") || lower.contains("-embed")
                || lower.contains("moderation") || lower.contains("realtime") || lower.contains("transcribe")
                || lower.contains("dall-e") || lower.contains("sora") || lower.contains("gpt-image")
                || lower.contains("chatgpt-image") || lower.contains("text-embedding")) {
            return true;
        }
        // For OpenAI and Azure the rule is an allow-list: any id not starting with one of the
        // listed prefixes counts as noisy. Example: "gpt-4o" and "o3-mini" are kept, "text-foo" is
        // dropped.
        if (provider == Provider.OPENAI || provider == Provider.AZURE_OPENAI) {
            // On Azure, an id ending in a dash-separated 4-2-2 digit group is dropped even if it
            // would pass the prefix check.
            if (provider == Provider.AZURE_OPENAI && lower.matches(".*-\\d{4}-\\d{2}-\\d{2}$")) {
                return true; // dated Azure ids
            }
            return !lower.startsWith("gpt-") && !lower.startsWith("o1") && !lower.startsWith("o3")
                && !lower.startsWith("o4") && !lower.startsWith("chatgpt-4o");
        }
        // OpenRouter ids are allowed only with one of these vendor prefixes. Example: "qwen/x" is
        // kept, "cohere/x" is dropped.
        if (provider == Provider.OPENROUTER) {
            return !lower.startsWith("anthropic/") && !lower.startsWith("openai/") && !lower.startsWith("google/")
                && !lower.startsWith("meta-llama/") && !lower.startsWith("qwen/") && !lower.startsWith("mistralai/")
                && !lower.startsWith("deepseek/") && !lower.startsWith("x-ai/") && !lower.startsWith("openrouter/");
        }
        if (provider == Provider.GEMINI) {
            // Both bare and "models/"-prefixed Gemini names pass.
            return !lower.startsWith("gemini-") && !lower.startsWith("models/gemini-");
        }
        if (provider == Provider.BEDROCK) {
            // Bedrock uses a deny-list instead: an id is kept unless it contains one of these
            // substrings. Note that "image" matches anywhere in the id.
            return lower.contains("embed") || lower.contains("rerank") || lower.contains("titan-embed")
                || lower.contains("stability.") || lower.contains("image") || lower.contains("upscale")
                || lower.contains("outpaint") || lower.contains("inpaint") || lower.contains("sonic")
                || lower.contains("marengo") || lower.contains("pegasus") || lower.contains("voxtral");
        }
        // Any other provider keeps every id that passed the generic rules.
        return false;
    }

    // --- OpenAI-compatible: GET should return {"data":[{"id":...}]} ---
    private static List<String> openAiCompatible(AiSettings.Connection c) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder().header("Accept", "application/json");
        // Gateway headers take precedence. When they are present the API key is not sent as a
        // bearer token at all, and with neither, the request goes out without auth.
        Map<String, String> gate = ChatModels.gatewayHeaders(c);
        if (!gate.isEmpty()) {
            for (var e : gate.entrySet()) {
                req.header(e.getKey(), e.getValue());
            }
        } else if (!c.apiKey().isBlank()) {
            req.header("Authorization", "Bearer " + c.apiKey().trim());
        }
        // trimSlash stops a base URL ending in "/" from producing "//models".
        JsonNode json = getJson(trimSlash(c.baseUrl()) + "/models", req);
        List<String> ids = new ArrayList<>();
        JsonNode data = json.get("data");
        if (data != null && data.isArray()) {
            for (JsonNode item : data) {
                JsonNode id = item.get("id");
                if (id != null && id.isTextual() && !id.asText().isBlank()) {
                    ids.add(id.asText());
                }
            }
        }
        // The regex fallback runs only when the structured parse found no ids. It matches every
        // "id" string anywhere in the serialized body.
        if (ids.isEmpty()) {
            ids.addAll(fallbackIds(json.toString()));
        }
        // uniqueSorted trims the ids, removes duplicates and sorts them case-insensitively.
        return uniqueSorted(ids);
    }

    private static List<String> anthropic(AiSettings.Connection c) throws Exception {
        // Anthropic authenticates with the x-api-key header plus a fixed anthropic-version header,
        // not a bearer token. The key is trimmed before it is sent.
        HttpRequest.Builder req = HttpRequest.newBuilder()
            .header("Accept", "application/json")
            .header("x-api-key", c.apiKey().trim())
            .header("anthropic-version", "2023-06-01");
        JsonNode json = getJson(trimSlash(c.baseUrl()) + "/models", req);
        List<String> ids = new ArrayList<>();
        JsonNode data = json.get("data");
        if (data != null && data.isArray()) {
            for (JsonNode item : data) {
                JsonNode id = item.get("id");
                if (id != null && id.isTextual() && !id.asText().isBlank()) {
                    ids.add(id.asText());
                }
            }
        }
        if (ids.isEmpty()) {
            ids.addAll(fallbackIds(json.toString()));
        }
        return uniqueSorted(ids);
    }

    private static List<String> gemini(AiSettings.Connection c) throws Exception {
        // Gemini: GET .../models returns {@code "models": [...]}; only generateContent-capable entries are kept.
        String url = trimSlash(c.baseUrl()) + "/models?pageSize=1000";
        JsonNode json = getJson(url,
            HttpRequest.newBuilder().header("Accept", "application/json")
                .header("x-goog-api-key", c.apiKey().trim()));
        List<String> ids = new ArrayList<>();
        JsonNode models = json.get("models");
        if (models != null && models.isArray()) {
            for (JsonNode item : models) {
                // The capability check runs before the name is read, so non-generating models
                // never reach the list.
                if (!supportsGenerateContent(item)) {
                    continue;
                }
                JsonNode name = item.get("name");
                if (name != null && name.isTextual() && !name.asText().isBlank()) {
                    // Names arrive in "models/<id>" form and are stored bare. Example:
                    // "models/gemini-x" becomes "gemini-x".
                    ids.add(stripModelsPrefix(name.asText()));
                }
            }
        }
        // There is no regex fallback here, so an unexpected shape gives an empty list.
        return uniqueSorted(ids);
    }

    private static boolean supportsGenerateContent(JsonNode model) {
        // supportedGenerationMethods is read first, and supportedActions only when that is missing
        // or not an array.
        JsonNode methods = model.get("supportedGenerationMethods");
        if (methods == null || !methods.isArray()) {
            methods = model.get("supportedActions");
        }
        if (methods == null || !methods.isArray()) {
            // A model that lists no methods at all is kept. One that lists methods without
            // generateContent is dropped, for example ["embedContent"].
            return true;
        }
        for (JsonNode m : methods) {
            if (m.isTextual() && "generateContent".equals(m.asText())) {
                return true;
            }
        }
        return false;
    }

    private static String stripModelsPrefix(String name) {
        String n = name.trim();
        if (n.startsWith("models/")) {
            // Only one leading "models/" is removed, after trimming.
            return n.substring("models/".length());
        }
        return n;
    }

    private static List<String> azureOpenAi(AiSettings.Connection c) throws Exception {
        // The api-version comes from ChatModels, so listing and chat requests use the same version
        // string.
        String url = trimSlash(c.baseUrl()) + "/openai/models?api-version=" + ChatModels.azureApiVersion();
        JsonNode json = getJson(url,
            HttpRequest.newBuilder().header("Accept", "application/json")
                .header("api-key", c.apiKey().trim()));
        return parseAzureModels(json);
    }

    /** Parses Azure {@code GET .../openai/models} — only chat-completions-capable entries. */
    public static List<String> parseAzureModels(JsonNode json) {
        List<String> ids = new ArrayList<>();
        JsonNode data = json.get("data");
        if (data != null && data.isArray()) {
            for (JsonNode item : data) {
                // Entries are filtered by capability before their id is read.
                if (!azureChatCapable(item)) {
                    continue;
                }
                JsonNode id = item.get("id");
                if (id != null && id.isTextual() && !id.asText().isBlank()) {
                    ids.add(id.asText());
                }
            }
        }
        // The fallback scans the whole body, so it runs only when the shape is unexpected, not
        // when every entry was filtered out.
        if (ids.isEmpty() && (data == null || !data.isArray())) {
            ids.addAll(fallbackIds(json.toString()));
        }
        return uniqueSorted(ids);
    }

    private static boolean azureChatCapable(JsonNode item) {
        JsonNode caps = item.get("capabilities");
        // A missing or non-object capabilities field, or a non-boolean chat_completion, counts as
        // capable; only an explicit false excludes an entry.
        if (caps == null || !caps.isObject()) {
            return true;
        }
        JsonNode chat = caps.get("chat_completion");
        if (chat != null && chat.isBoolean()) {
            return chat.asBoolean();
        }
        return true;
    }

    // --- Bedrock: control-plane GET inference profiles + model catalog ---
    private static List<String> bedrock(AiSettings.Connection c) throws Exception {
        // A null key is treated as blank, and listing refuses to run without a key even when
        // validation passed.
        String apiKey = c.apiKey() == null ? "" : c.apiKey().trim();
        if (apiKey.isEmpty()) {
            throw new IllegalStateException(
                "Paste a Bedrock API key to refresh models. Without a key the plugin uses the host AWS credential "
                    + "chain for chat, but model listing needs the API key.");
        }
        // The region is derived from the configured base URL, but the requests go to the regional
        // Bedrock control-plane host built from it, not to the base URL.
        String region = ChatModels.bedrockRegion(c.baseUrl());
        String control = "https://bedrock." + region + ".amazonaws.com";
        // Profiles and catalog are fetched one after the other, and either failing aborts the
        // whole listing.
        List<String> profiles = bedrockInferenceProfiles(control, apiKey);
        List<String> catalog = bedrockFoundationModels(control, apiKey);

        // Profiles are added first, and catalog ids are added only when no profile covers them.
        // Example: profile "us.anthropic.claude-x" covers catalog id "anthropic.claude-x", so only
        // the profile id remains. uniqueSorted then re-sorts the merged list.
        LinkedHashSet<String> merged = new LinkedHashSet<>(profiles);
        for (String id : catalog) {
            if (!bedrockProfileCovers(profiles, id)) {
                merged.add(id);
            }
        }
        return uniqueSorted(new ArrayList<>(merged));
    }

    private static List<String> bedrockInferenceProfiles(String control, String apiKey) throws Exception {
        List<String> ids = new ArrayList<>();
        String nextToken = null;
        // do-while guarantees the first request, then repeats while the response carries a
        // non-blank nextToken.
        do {
            String url = control + "/inference-profiles?maxResults=1000";
            if (nextToken != null) {
                // The token is URL-encoded so any reserved characters it contains survive in the
                // query string.
                url += "&nextToken=" + URLEncoder.encode(nextToken, StandardCharsets.UTF_8);
            }
            JsonNode json = getJson(url, bedrockAuth(apiKey));
            ids.addAll(parseBedrockInferenceProfiles(json));
            JsonNode next = json.get("nextToken");
            // A missing, non-text or blank token ends the paging.
            nextToken = next != null && next.isTextual() && !next.asText().isBlank() ? next.asText() : null;
        } while (nextToken != null);
        return ids;
    }

    private static List<String> bedrockFoundationModels(String control, String apiKey) throws Exception {
        // This is a single request, filtered on the server to text-output, on-demand models.
        String url = control + "/foundation-models?byOutputModality=TEXT&byInferenceType=ON_DEMAND";
        JsonNode json = getJson(url, bedrockAuth(apiKey));
        return parseBedrockFoundationModels(json);
    }

    private static HttpRequest.Builder bedrockAuth(String apiKey) {
        // Each call returns a new builder, because getJson sets the URI on the builder it is
        // given.
        return HttpRequest.newBuilder()
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + apiKey);
    }

    /** Parses Bedrock {@code GET /inference-profiles} — active summaries only. */
    public static List<String> parseBedrockInferenceProfiles(JsonNode json) {
        List<String> ids = new ArrayList<>();
        JsonNode summaries = json.get("inferenceProfileSummaries");
        if (summaries == null || !summaries.isArray()) {
            return ids;
        }
        for (JsonNode item : summaries) {
            JsonNode status = item.get("status");
            // Only a textual status other than ACTIVE (compared case-insensitively) is skipped;
            // entries with no status are kept.
            if (status != null && status.isTextual() && !"ACTIVE".equalsIgnoreCase(status.asText())) {
                continue;
            }
            JsonNode id = item.get("inferenceProfileId");
            if (id != null && id.isTextual() && !id.asText().isBlank()) {
                ids.add(id.asText().trim());
            }
        }
        return ids;
    }

    /** Parses Bedrock {@code GET /foundation-models}, skipping entries with a legacy lifecycle. */
    public static List<String> parseBedrockFoundationModels(JsonNode json) {
        List<String> ids = new ArrayList<>();
        JsonNode summaries = json.get("modelSummaries");
        if (summaries == null || !summaries.isArray()) {
            return ids;
        }
        for (JsonNode item : summaries) {
            JsonNode lifecycle = item.get("modelLifecycle");
            // Only an explicit LEGACY lifecycle status excludes a model; entries with a missing
            // lifecycle or status are kept.
            if (lifecycle != null) {
                JsonNode status = lifecycle.get("status");
                if (status != null && status.isTextual() && "LEGACY".equalsIgnoreCase(status.asText())) {
                    continue;
                }
            }
            JsonNode id = item.get("modelId");
            if (id != null && id.isTextual() && !id.asText().isBlank()) {
                ids.add(id.asText().trim());
            }
        }
        return ids;
    }

    /** True when an account inference profile already covers this raw model id. */
    public static boolean bedrockProfileCovers(List<String> profiles, String modelId) {
        // A null or blank model id is never treated as covered.
        if (modelId == null || modelId.isBlank()) {
            return false;
        }
        String bare = modelId.trim();
        for (String profile : profiles) {
            if (profile == null || profile.isBlank()) {
                continue;
            }
            String p = profile.trim();
            // A profile covers a model on an exact match or when it ends with "." plus the id,
            // which allows for a region-style prefix. Example: "eu.meta.llama-x" covers
            // "meta.llama-x", but "meta.llama-x-v2" does not cover "meta.llama-x".
            if (p.equals(bare) || p.endsWith("." + bare)) {
                return true;
            }
        }
        return false;
    }

    // --- Ollama: GET /api/tags returns {"models":[{"name":...}]} ---
    private static List<String> ollama(AiSettings.Connection c) throws Exception {
        // The request sends no auth header.
        JsonNode json = getJson(trimSlash(c.baseUrl()) + "/api/tags",
            HttpRequest.newBuilder().header("Accept", "application/json"));
        List<String> ids = new ArrayList<>();
        JsonNode models = json.get("models");
        if (models != null && models.isArray()) {
            for (JsonNode item : models) {
                JsonNode name = item.get("name");
                if (name != null && name.isTextual() && !name.asText().isBlank()) {
                    ids.add(name.asText());
                }
            }
        }
        // Names are kept as returned apart from trimming in uniqueSorted, and there is no regex
        // fallback.
        return uniqueSorted(ids);
    }

    /**
     * A single shared ObjectMapper serves all parsing, and only readTree is used on it.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private static JsonNode getJson(String url, HttpRequest.Builder builder) throws Exception {
        // Shared client; transport and HTTP errors are reported with the method and URL.
        HttpClient http = Network.client();
        // TIMEOUT is declared further down, but as a static final field it is set during class
        // initialization, before any call can reach here. The timeout applies to each request
        // separately.
        HttpRequest request = builder.uri(URI.create(url)).timeout(TIMEOUT).GET().build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked, so callers higher up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted calling GET " + url, e);
        } catch (Exception e) {
            // Every other send failure is wrapped in a TransportException that records the method
            // and URL.
            throw new TransportException("GET", url,
                "Transport failure calling GET " + url + ": " + Errors.describe(e), e);
        }
        // A null body is treated as empty.
        String body = response.body() == null ? "" : response.body();
        if (response.statusCode() >= 400) {
            // Any status of 400 or above throws ProviderHttpException with the status, response
            // headers and raw body; lower statuses go on to parsing.
            throw new ProviderHttpException("GET", url, response.statusCode(), response.headers().map(), body);
        }
        // A blank body parses as an empty object, so the callers' get calls return null and they
        // produce empty lists; a non-JSON body makes readTree throw.
        return JSON.readTree(body.isBlank() ? "{}" : body);
    }

    /**
     * Captures the value of any "id" string field. A value containing an escaped quote is cut off
     * at that quote.
     */
    private static final Pattern ID_FALLBACK = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");

    private static List<String> fallbackIds(String json) {
        List<String> ids = new ArrayList<>();
        Matcher m = ID_FALLBACK.matcher(json);
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    private static List<String> uniqueSorted(List<String> ids) {
        Set<String> set = new LinkedHashSet<>();
        for (String id : ids) {
            // Ids are trimmed before they enter the set, so " a" and "a" merge.
            if (id != null && !id.isBlank()) {
                set.add(id.trim());
            }
        }
        List<String> out = new ArrayList<>(set);
        // List.sort is stable, so ids that differ only in case stay in set order. Example: set [b,
        // A, a] sorts to [A, a, b].
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    private static void validate(AiSettings.Connection c) {
        Provider p = c.provider();
        // baseUrl is assumed non-null here; only blankness is checked.
        if (c.baseUrl().isBlank()) {
            throw new IllegalStateException("Set the " + p.baseUrlLabel() + " for " + p.label
                + " in Preferences > SyraRa Studio AI.");
        }
        // credentialsProblem returns null when the credentials are usable; otherwise its message
        // is thrown unchanged.
        String problem = p.credentialsProblem(c.apiKey(), c.clientId(), c.clientSecret());
        if (problem != null) {
            throw new IllegalStateException(problem);
        }
    }

    private static String trimSlash(String s) {
        String out = s.trim();
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    /**
     * With one timeout per request, a paged Bedrock listing can take several multiples of this.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /** Human summary for the Refresh button tooltip / status line. */
    public static String summarize(Provider provider, int fetchedCount, List<String> filtered) {
        // fetchedCount is passed separately because the filtered list can be shorter than the
        // number fetched; the tooltip reports both counts.
        return "Loaded " + fetchedCount + " from " + provider.label + "; showing "
            + filtered.size() + " in the list (curated + chat-oriented). Type any id to override.";
    }
}
