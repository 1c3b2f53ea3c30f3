/*
 * Turns a langchain4j ChatResponse into one CallUsage. Input is split into uncached, cache-read
 * and cache-write counts according to which provider-specific token-usage class the response
 * carries. Missing counts become zero through n, and input() adds the three input parts back
 * together.
 */
package com.syrara.studio.ai.llm;

import dev.langchain4j.model.anthropic.AnthropicTokenUsage;
import dev.langchain4j.model.bedrock.BedrockTokenUsage;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.openai.OpenAiTokenUsage;
import dev.langchain4j.model.output.TokenUsage;

/**
 * One model call: what it used, and how much of it the provider served from its cache.
 *
 * @param model         the model the response names, or the one asked for when it names none
 * @param uncachedInput input tokens not read from the cache
 * @param cacheRead     input tokens served from the prompt cache
 * @param cacheWrite    input tokens written to the cache
 * @param output        output tokens
 * @param reasoning     the part of {@code output} that was hidden reasoning. A subset, not an
 *                      addition: it is already counted in {@link #output}
 * @param reportedCost  the cost reported for this call, when there is one
 */
public record CallUsage(String model, long uncachedInput, long cacheRead, long cacheWrite,
                        long output, long reasoning, Double reportedCost) {

    /** All input the call consumed, cached or not. */
    public long input() {
        // For OpenAI records this equals the reported input count, because from splits that count
        // without losing any tokens.
        return uncachedInput + cacheRead + cacheWrite;
    }

    static CallUsage from(ChatResponse response, String requestedModel, Double reportedCost) {
        // A null or blank model name in the response falls back to the requested model.
        var model = response.modelName() != null && !response.modelName().isBlank()
                ? response.modelName() : requestedModel;
        // A null usage gives all-zero counts but still keeps the model and reportedCost.
        var usage = response.tokenUsage();
        // No token counts: keep the reported cost anyway.
        if (usage == null) return new CallUsage(model, 0, 0, 0, 0, 0, reportedCost);
        var input = n(usage.inputTokenCount());
        var output = n(usage.outputTokenCount());
        // Anthropic and Bedrock report cache counts separately. Their input count is stored
        // unchanged as uncachedInput, and reasoning is 0.
        if (usage instanceof AnthropicTokenUsage anthropic) {
            return new CallUsage(model, input,
                    n(anthropic.cacheReadInputTokens()), n(anthropic.cacheCreationInputTokens()), output, 0, reportedCost);
        }
        if (usage instanceof BedrockTokenUsage bedrock) {
            return new CallUsage(model, input,
                    n(bedrock.cacheReadInputTokens()), n(bedrock.cacheWriteInputTokens()), output, 0, reportedCost);
        }
        if (usage instanceof OpenAiTokenUsage openAi) {
            // OpenAI counts cached tokens inside the input count, so they are split out of it.
            var cached = openAi.inputTokensDetails() == null ? 0 : n(openAi.inputTokensDetails().cachedTokens());
            // Reasoning stays counted inside output, so output is not reduced.
            var reasoning = openAi.outputTokensDetails() == null ? 0 : n(openAi.outputTokensDetails().reasoningTokens());
            // Example: input 1000 with 800 cached gives uncachedInput 200 and cacheRead 800.
            // Math.max and Math.min keep both values within 0..input even if cached exceeds input.
            return new CallUsage(model, Math.max(0, input - cached), Math.min(cached, input), 0, output, reasoning, reportedCost);
        }
        // For any other usage type no cache split is known, so all input counts as uncached.
        return new CallUsage(model, input, 0, 0, output, 0, reportedCost);
    }

    private static long n(Integer value) {
        // A null Integer count becomes 0.
        return value == null ? 0 : value;
    }
}
