/*
 * The published context window of a model, found by matching its id against a short table of
 * model families; the id may carry a vendor or region prefix (anthropic/…, global.anthropic.…),
 * so families are matched anywhere in it. Unknown and missing ids get 128k. Also the compact
 * token counts ("96k", "1M") the status column and the compaction note show.
 */
package com.syrara.studio.ai.llm;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** How many tokens a model can read and write in one call. */
public final class ContextWindow {

    /** The window assumed when the model is unknown. */
    static final int UNKNOWN = 128_000;

    private record Family(Pattern id, int tokens) {}

    /** Checked in order, so a more specific family comes before the general one. */
    private static final List<Family> FAMILIES = List.of(
            new Family(Pattern.compile("claude"), 200_000),
            new Family(Pattern.compile("gemini-1\\.5-pro"), 2_097_152),
            new Family(Pattern.compile("gemini"), 1_048_576),
            new Family(Pattern.compile("gpt-4\\.1"), 1_047_576),
            new Family(Pattern.compile("gpt-5"), 400_000),
            new Family(Pattern.compile("gpt-4o|gpt-4-turbo"), 128_000),
            new Family(Pattern.compile("gpt-4($|-\\d)"), 8_192),
            new Family(Pattern.compile("gpt-3\\.5"), 16_385),
            new Family(Pattern.compile("(^|[/.])o[134]($|-)"), 200_000),
            new Family(Pattern.compile("grok-4"), 256_000),
            new Family(Pattern.compile("nova-(pro|lite)"), 300_000));

    private ContextWindow() {
    }

    /** The model's window in tokens; 128k when the model is unknown or null. */
    public static int of(String model) {
        if (model == null || model.isBlank()) {
            return UNKNOWN;
        }
        String id = model.toLowerCase(Locale.ROOT);
        for (Family family : FAMILIES) {
            if (family.id().matcher(id).find()) {
                return family.tokens();
            }
        }
        return UNKNOWN;
    }

    /** A compact count: "850", "1.5k", "96k", "1M", "1.5M". */
    public static String tokens(long count) {
        if (count < 1_000) {
            return Long.toString(count);
        }
        if (count < 10_000) {
            return trimmed(count / 1_000.0) + "k";
        }
        long thousands = Math.round(count / 1_000.0);
        if (thousands < 1_000) {
            return thousands + "k";
        }
        return trimmed(count / 1_000_000.0) + "M";
    }

    /** One decimal, without a trailing ".0". */
    private static String trimmed(double value) {
        String text = String.format(Locale.ROOT, "%.1f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /**
     * The window in words: how much the last call used, how much is kept for the reply and how
     * much is left. No closing full stop; the caller goes on.
     */
    public static String describe(long used, int window) {
        long reserved = Math.min(ChatModels.MAX_OUTPUT_TOKENS, Math.max(0, window - used));
        long free = Math.max(0, window - used - reserved);
        return "The last call used " + tokens(used) + " of the model's " + tokens(window)
                + " token window; " + tokens(reserved) + " is reserved for the reply and "
                + tokens(free) + " is free";
    }
}
