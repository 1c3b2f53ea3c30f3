/*
 * Checks CostMeter, which adds up Pricing.CallCost values per model and overall. Totals count
 * calls, tokens and dollars, flag any estimated price and count calls without a price. summary,
 * breakdown and describe turn these into text, and a Snapshot survives a JSON round trip and
 * restores the meter.
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class CostMeterTest {

    /**
     * Every test call uses 1,000 input and 200 output tokens, so token totals are simply the call
     * count times these.
     */
    private static Pricing.CallCost call(String model, Double usd, Pricing.Basis basis) {
        return new Pricing.CallCost(new CallUsage(model, 1_000, 0, 0, 200, 0, null), usd, basis);
    }

    @Test
    void totalsMarkEstimatesAndCountUnpricedCalls() {
        CostMeter meter = new CostMeter();
        meter.add(call("a", 0.01, Pricing.Basis.BILLED));
        meter.add(call("a", 0.0023, Pricing.Basis.ESTIMATED));
        meter.add(call("b", null, Pricing.Basis.UNKNOWN));
        meter.add(call("c", 0d, Pricing.Basis.FREE));

        CostMeter.Totals total = meter.snapshot().total();
        // Totals are 4 calls, 4,000 tokens in and 800 out; usd is rounded to six places so the
        // floating-point sum compares equal to 0.0123.
        assertEquals(new CostMeter.Totals(4, 4_000, 800, 0.0123, 1, true),
                new CostMeter.Totals(total.calls(), total.input(), total.output(),
                        Math.round(total.usd() * 1e6) / 1e6, total.unpriced(), total.estimated()));
        // One estimated call is enough to mark the total with "~", and the unpriced call is named
        // in the summary.
        assertEquals("~$0.0123 + 1 call without a price", meter.summary());
        assertEquals("no price (1 call)", CostMeter.describe(meter.snapshot().models().get("b")));
        assertEquals("$0", CostMeter.describe(CostMeter.Totals.ZERO));
        assertTrue(meter.breakdown().startsWith("a: ~$0.0123 \u00b7 2 calls"), meter.breakdown());
        assertEquals("1k in, 200 out \u00b7 local, no charge",
                CostMeter.describe(call("c", 0d, Pricing.Basis.FREE)));
    }

    @Test
    void savedSnapshotRestoresTheBreakdownAndNullEmptiesTheMeter() throws Exception {
        CostMeter meter = new CostMeter();
        meter.add(call("anthropic/claude-sonnet-4.5", 1.5, Pricing.Basis.BILLED));
        ObjectMapper json = new ObjectMapper();
        // A full JSON write and read proves the snapshot carries everything needed to rebuild the
        // meter.
        CostMeter.Snapshot saved = json.readValue(json.writeValueAsString(meter.snapshot()), CostMeter.Snapshot.class);

        CostMeter reopened = new CostMeter();
        reopened.restore(saved);
        assertEquals(meter.breakdown(), reopened.breakdown());
        assertEquals("$1.50", reopened.summary());

        // Restoring null empties the meter, and its breakdown becomes the empty string.
        reopened.restore(null);
        assertTrue(reopened.isEmpty());
        assertEquals("", reopened.breakdown());
    }
}
