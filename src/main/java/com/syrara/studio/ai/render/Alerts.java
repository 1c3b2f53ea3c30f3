/*
 * Pairs each way a turn can end with a short key the UI matches on and a sentence for the user,
 * and turns an unseen-reply count plus a pending-question flag into a tab badge.
 */
package com.syrara.studio.ai.render;

/**
 * What to tell the user when a turn ends, and the tab-title badge.
 *
 * <p>{@code type} is what the UI keys on; {@code message} is the sentence
 * shown to the user.</p>
 */
public final class Alerts {

    public enum Kind {
        ANSWER("answer", "SyraRa Studio AI has answered"),
        QUESTION("question", "SyraRa Studio AI is waiting for your answer"),
        ERROR("error", "SyraRa Studio AI stopped with an error");

        public final String type;
        public final String message;
        Kind(String type, String message) {
            this.type = type;
            this.message = message;
        }
    }

    private Alerts() {}

    /**
     * Tab label for a panel. {@code ?} needs an answer; a number is replies the
     * user has not looked at; empty means there is nothing to say. Counts above
     * nine show as {@code 9+}.
     */
    public static String badge(int unseen, boolean question) {
        // A pending question outranks any count, so badge(5, true) gives ?; zero or negative
        // counts give the empty string.
        if (question) return "?";
        if (unseen <= 0) return "";
        return unseen > 9 ? "9+" : Integer.toString(unseen);
    }
}
