/*
 * Passes a provider-reported dollar cost from response parsing to a later step on the same thread,
 * through a thread-local slot. capture stores the numeric usage.cost of a response body (or of the
 * response a Responses API event carries), and take returns it and clears the slot, so each value
 * is read at most once.
 */
package com.syrara.studio.ai.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Dollar cost as a provider reports it in the response body itself, under {@code usage.cost}. The
 * code that reads the body passes it here, and a later step on the same thread takes the value.
 */
final class ReportedCost {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Per-thread slot, so calls running on other threads never see each other's costs.
     */
    private static final ThreadLocal<Double> LAST = new ThreadLocal<>();

    private ReportedCost() {}

    /** Reads the cost field when it is there; any failure leaves nothing to take. */
    static void capture(String body) {
        // The substring check skips the JSON parse for bodies that cannot contain the field.
        if (body == null || !body.contains("\"cost\"")) {
            return;
        }
        try {
            JsonNode root = JSON.readTree(body);
            JsonNode cost = root.path("usage").path("cost");
            // A Responses API stream reports it on the response its final event carries.
            if (cost.isMissingNode()) {
                cost = root.path("response").path("usage").path("cost");
            }
            // A missing path or a non-numeric value records nothing.
            if (cost.isNumber()) {
                LAST.set(cost.asDouble());
            }
        } catch (Exception e) {
            // Not readable; no cost is recorded.
        }
    }

    /** The cost of the call about to complete, if its response reported one; cleared either way so it never reaches a later call. */
    static Double take() {
        var cost = LAST.get();
        // Removed even when empty, so the thread keeps no value for a later call.
        LAST.remove();
        return cost;
    }
}
