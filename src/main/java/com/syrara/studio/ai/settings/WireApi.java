package com.syrara.studio.ai.settings;

/**
 * Which OpenAI-compatible API a connection speaks. Stored by name() for each provider; the
 * preference page lists the constants in this order.
 */
public enum WireApi {

    CHAT_COMPLETIONS("Chat Completions"),
    RESPONSES("Responses");

    public final String label;

    WireApi(String label) {
        this.label = label;
    }

    /** Blank or unknown names give CHAT_COMPLETIONS, never null. */
    public static WireApi fromName(String name) {
        for (WireApi api : values()) {
            if (api.name().equals(name)) return api;
        }
        return CHAT_COMPLETIONS;
    }
}
