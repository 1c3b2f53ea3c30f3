/*
 * Checks ContextWindow: the token window it looks up from a model id, the compaction threshold
 * ChatSession derives from that window, and the short token counts and window summary it writes
 * for the view.
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ContextWindowTest {

    @Test
    void matchesModelFamiliesWhateverThePrefixAndFallsBackTo128k() {
        // The same model family is matched whether its id carries a routing prefix or a dotted id
        // with a version suffix.
        assertEquals(200_000, ContextWindow.of("anthropic/claude-sonnet-4.5"));
        assertEquals(200_000, ContextWindow.of("global.anthropic.claude-opus-4-5-20251101-v1:0"));
        assertEquals(128_000, ContextWindow.of("openai/gpt-4o-mini"));
        assertEquals(1_047_576, ContextWindow.of("gpt-4.1"));
        assertEquals(200_000, ContextWindow.of("openai/o3-mini"));
        // Ids not recognised, and null, fall back to 128,000.
        assertEquals(128_000, ContextWindow.of("llama3.2:3b"));
        assertEquals(128_000, ContextWindow.of(null));
    }

    @Test
    void compactsAt85PercentOfTheModelsWindow() {
        // ChatSession.needsCompaction compares the last request's tokens with this product.
        long tokens = 110_000;
        // 110,000 is at or above COMPACT_AT times the 128,000 fallback but below COMPACT_AT times
        // 200,000; at 0.85 those products are 108,800 and 170,000.
        assertTrue(tokens >= ChatSession.COMPACT_AT * ContextWindow.of("some-local-model"));
        assertFalse(tokens >= ChatSession.COMPACT_AT * ContextWindow.of("claude-sonnet-4-5"));
    }

    @Test
    void writesCompactCounts() {
        // Counts under 1,000 are written in full, 1,500 becomes "1.5k", and 1,048,576 is rounded
        // down to "1M".
        assertEquals("850", ContextWindow.tokens(850));
        assertEquals("1.5k", ContextWindow.tokens(1_500));
        assertEquals("96k", ContextWindow.tokens(96_000));
        assertEquals("1M", ContextWindow.tokens(1_048_576));
        // The free part is the window minus what was used minus the reply reserve: 128k − 96k −
        // 32k = 0.
        assertEquals("The last call used 96k of the model's 128k token window; 32k is reserved for the reply and 0 is free",
                ContextWindow.describe(96_000, 128_000));
    }
}
