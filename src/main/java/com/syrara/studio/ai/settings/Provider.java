package com.syrara.studio.ai.settings;

import java.util.Arrays;
import java.util.List;

/**
 * Where chat requests go. name() is stored in the settings and in secure-storage keys, so
 * constants must not be renamed; declaration order is the order the preference page lists them.
 */
public enum Provider {

    OPENROUTER("OpenRouter", Api.OPENAI_COMPATIBLE, "https://openrouter.ai/api/v1",
            "anthropic/claude-sonnet-4.6",
            List.of("openai/gpt-5-mini", "openai/gpt-5", "google/gemini-3.1-pro-preview"),
            "One key for models from many vendors, billed by OpenRouter. Create a key at openrouter.ai."),
    OPENAI("OpenAI", Api.OPENAI_COMPATIBLE, "https://api.openai.com/v1", "gpt-5",
            List.of("gpt-5-mini"),
            "OpenAI's own API. Paste an API key from your OpenAI account."),
    ANTHROPIC("Anthropic", Api.ANTHROPIC, "https://api.anthropic.com/v1", "claude-sonnet-4-6",
            List.of("claude-haiku-4-5"),
            "Claude models from Anthropic's API. Paste an API key from the Anthropic console."),
    GEMINI("Google Gemini", Api.GOOGLE_AI_GEMINI, "https://generativelanguage.googleapis.com/v1beta",
            "gemini-3.1-pro-preview", List.of("gemini-3-flash-preview"),
            "Google's Gemini API. Paste an API key from Google AI Studio."),
    AZURE_OPENAI("Azure OpenAI", Api.AZURE_OPENAI, "", "", List.of(),
            "Your Azure OpenAI resource: the endpoint is https://<resource>.openai.azure.com"
                    + " and the model is the name of your deployment."),
    BEDROCK("Amazon Bedrock", Api.BEDROCK, "us-east-1", "global.anthropic.claude-sonnet-5-5",
            List.of("global.anthropic.claude-haiku-5-5"),
            "Enter an AWS region such as us-east-1, or a runtime endpoint. Without an API key the"
                    + " AWS credentials of this machine are used for chat."),
    MULESOFT_AI_GATEWAY("MuleSoft AI Gateway", Api.OPENAI_COMPATIBLE, "", "", List.of(),
            "Your organisation's AI Gateway. Enter its URL and the client id and secret of the"
                    + " application it grants access to."),
    OLLAMA("Ollama (local)", Api.OLLAMA, "http://localhost:11434", "qwen2.5-coder", List.of(),
            "Models running on this machine with Ollama. No key is needed; pull a model first."),
    CUSTOM("Custom (OpenAI-compatible)", Api.OPENAI_COMPATIBLE, "", "", List.of(),
            "Any server that speaks the OpenAI API. A key is sent only when you enter one.");

    /** The request format a provider takes. */
    public enum Api { OPENAI_COMPATIBLE, ANTHROPIC, GOOGLE_AI_GEMINI, AZURE_OPENAI, BEDROCK, OLLAMA }

    /**
     * Start of keys other vendors hand out, with the vendor, to spot a key pasted under the wrong
     * provider.
     */
    private static final String[][] KEY_PREFIXES = {
            {"sk-or-", "OpenRouter"}, {"sk-ant-", "Anthropic"}, {"AIza", "Google Gemini"}};

    public final String label;
    public final Api api;
    /** Base URL (a region for Bedrock) used while none is saved; blank when there is no common one. */
    public final String defaultBaseUrl;
    /** Model used while none is saved; blank when it depends on the user's account. */
    public final String defaultModel;
    /** Models offered in the picker before any Refresh. */
    public final List<String> suggestedModels;
    /** One line of help under the provider choice. */
    public final String hint;

    Provider(String label, Api api, String defaultBaseUrl, String defaultModel,
            List<String> suggestedModels, String hint) {
        this.label = label;
        this.api = api;
        this.defaultBaseUrl = defaultBaseUrl;
        this.defaultModel = defaultModel;
        this.suggestedModels = suggestedModels;
        this.hint = hint;
    }

    /** What the base URL field is called for this provider. */
    public String baseUrlLabel() {
        return switch (this) {
            case AZURE_OPENAI -> "Endpoint";
            case BEDROCK -> "Region";
            case MULESOFT_AI_GATEWAY -> "Gateway URL";
            default -> "Base URL";
        };
    }

    /** True when the provider takes a client id and secret instead of an API key. */
    public boolean needsClientCredentials() {
        return this == MULESOFT_AI_GATEWAY;
    }

    /** Every provider is offered in the UI; a stored one that is not falls back to OpenRouter. */
    public boolean shownInUi() {
        return true;
    }

    /**
     * Null when the credentials can be used, otherwise one sentence for the user. Ollama takes
     * none; Bedrock and Custom work without a key.
     */
    public String credentialsProblem(String apiKey, String clientId, String clientSecret) {
        if (this == OLLAMA) return null;
        if (needsClientCredentials()) {
            boolean noId = clientId == null || clientId.isBlank();
            boolean noSecret = clientSecret == null || clientSecret.isBlank();
            if (noId || noSecret) {
                return "Enter the " + (noId && noSecret ? "client id and client secret"
                        : noId ? "client id" : "client secret") + " for " + label + ".";
            }
            return null;
        }
        String key = apiKey == null ? "" : apiKey.strip();
        if (key.isEmpty()) {
            return this == BEDROCK || this == CUSTOM ? null : "Enter the API key for " + label + ".";
        }
        if (key.chars().anyMatch(Character::isWhitespace)) {
            return "The API key for " + label + " contains spaces or line breaks. Paste it again.";
        }
        for (String[] prefix : KEY_PREFIXES) {
            if (key.startsWith(prefix[0]) && !label.equals(prefix[1]) && this != CUSTOM) {
                return "This looks like a " + prefix[1] + " key, not one for " + label + ".";
            }
        }
        return null;
    }

    /** Unknown, blank or null names give OPENROUTER. */
    public static Provider fromName(String name) {
        for (Provider provider : values()) {
            if (provider.name().equals(name)) return provider;
        }
        return OPENROUTER;
    }

    /** The providers the UI lists, in order. */
    public static List<Provider> shownInUiValues() {
        return Arrays.stream(values()).filter(Provider::shownInUi).toList();
    }

    /** Describes a typed secret without showing it. */
    public static String describeKey(String typed) {
        String key = typed == null ? "" : typed.strip();
        if (key.isEmpty()) return "not set";
        // Only long keys show their last four characters, so a short secret is not half revealed.
        return key.length() + " characters"
                + (key.length() >= 16 ? ", ending \u2026" + key.substring(key.length() - 4) : "");
    }
}
