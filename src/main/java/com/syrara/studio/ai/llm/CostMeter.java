/*
 * Adds up what model calls cost, per model, for one answer, one chat or (SESSION) everything since
 * Studio started. Each call counts once: its tokens are added, its dollars when it has a price,
 * and otherwise it counts as unpriced; one estimated price marks the total estimated. A chat's
 * meter is saved with the chat as a Snapshot and restored from it. The static describe and usd
 * methods are the one place amounts are written out, with "~" before an estimated amount.
 */
package com.syrara.studio.ai.llm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Running cost of model calls. Thread-safe: calls are added from the job and the UI thread. */
public final class CostMeter {

    /** Every chat since Studio started. */
    public static final CostMeter SESSION = new CostMeter();

    /**
     * What a number of calls used and cost. {@code unpriced} calls had no price and are left out
     * of {@code usd}; {@code estimated} is true when any priced call was estimated from a list
     * price rather than billed.
     */
    public record Totals(int calls, long input, long output, double usd, int unpriced, boolean estimated) {

        public static final Totals ZERO = new Totals(0, 0, 0, 0, 0, false);
    }

    /** A meter's contents, per model, as a saved chat keeps them. */
    public record Snapshot(Map<String, Totals> models) {

        public Snapshot {
            models = Collections.unmodifiableMap(new LinkedHashMap<>(models == null ? Map.of() : models));
        }

        /** All models together. */
        public Totals total() {
            Totals sum = Totals.ZERO;
            for (Totals t : models.values()) {
                sum = plus(sum, t);
            }
            return sum;
        }
    }

    /** Per model, in the order each was first used. */
    private final Map<String, Totals> models = new LinkedHashMap<>();
    private int chats;

    public CostMeter() {
    }

    /** Counts one call. */
    public synchronized void add(Pricing.CallCost cost) {
        String model = cost.usage().model() == null ? "(unknown model)" : cost.usage().model();
        models.merge(model, totalsOf(cost), CostMeter::plus);
    }

    /** Forgets every call and chat counted. */
    public synchronized void reset() {
        models.clear();
        chats = 0;
    }

    public synchronized boolean isEmpty() {
        return models.isEmpty();
    }

    /** Counts one more chat (SESSION counts each chat at its first answer). */
    public synchronized void countChat() {
        chats++;
    }

    public synchronized int chats() {
        return chats;
    }

    /** The total in a few characters, e.g. "~$0.0123". */
    public synchronized String summary() {
        return describe(snapshot().total());
    }

    /** One line per model, or "" when nothing was counted. */
    public synchronized String breakdown() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Totals> entry : models.entrySet()) {
            Totals t = entry.getValue();
            if (!out.isEmpty()) {
                out.append('\n');
            }
            out.append(entry.getKey()).append(": ").append(describe(t))
                    .append(" \u00b7 ").append(t.calls()).append(t.calls() == 1 ? " call" : " calls")
                    .append(" \u00b7 ").append(ContextWindow.tokens(t.input())).append(" in, ")
                    .append(ContextWindow.tokens(t.output())).append(" out");
        }
        return out.toString();
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(models);
    }

    /** Replaces the contents with a saved snapshot; null empties the meter. */
    public synchronized void restore(Snapshot snapshot) {
        models.clear();
        if (snapshot != null) {
            models.putAll(snapshot.models());
        }
    }

    /** One call: its tokens and what it cost, e.g. "12k in, 800 out · ~$0.0420 (estimated from list price)". */
    public static String describe(Pricing.CallCost cost) {
        String tokens = ContextWindow.tokens(cost.usage().input()) + " in, "
                + ContextWindow.tokens(cost.usage().output()) + " out \u00b7 ";
        if (cost.usd() == null || cost.basis() == Pricing.Basis.FREE) {
            return tokens + cost.basis().label;
        }
        return tokens + (cost.basis() == Pricing.Basis.ESTIMATED ? "~" : "") + usd(cost.usd())
                + " (" + cost.basis().label + ")";
    }

    /** Totals as an amount: "$0", "~$1.25", "$0.0300 + 2 calls without a price", "no price (3 calls)". */
    public static String describe(Totals totals) {
        if (totals.calls() == 0) {
            return "$0";
        }
        if (totals.unpriced() >= totals.calls()) {
            return "no price (" + totals.calls() + (totals.calls() == 1 ? " call)" : " calls)");
        }
        String amount = (totals.estimated() ? "~" : "") + usd(totals.usd());
        return totals.unpriced() == 0 ? amount
                : amount + " + " + totals.unpriced() + (totals.unpriced() == 1 ? " call" : " calls")
                        + " without a price";
    }

    /** Dollars, more decimals the smaller the amount: "$0", "$12.50", "$0.0123". */
    public static String usd(double usd) {
        if (usd == 0d) {
            return "$0";
        }
        return String.format(Locale.ROOT, usd >= 1 ? "$%.2f" : "$%.4f", usd);
    }

    /** One call as Totals, counted the way the usage ledger counts a line. */
    private static Totals totalsOf(Pricing.CallCost cost) {
        return new Totals(1, cost.usage().input(), cost.usage().output(),
                cost.usd() == null ? 0 : cost.usd(), cost.usd() == null ? 1 : 0,
                cost.basis() == Pricing.Basis.ESTIMATED);
    }

    private static Totals plus(Totals a, Totals b) {
        return new Totals(a.calls() + b.calls(), a.input() + b.input(), a.output() + b.output(),
                a.usd() + b.usd(), a.unpriced() + b.unpriced(), a.estimated() || b.estimated());
    }
}
