/*
 * Chooses the text to show during a wait from elapsed seconds alone. at() turns the seconds into a
 * slot number according to the mode, and pick() indexes a phrase list cyclically, shifted by the
 * seed. Mode.fromName turns a stored string back into a mode and defaults to ALL. Nothing is kept
 * between calls, so the caller supplies the seconds and the seed each time.
 */
package com.syrara.studio.ai.render;

import java.util.List;
import java.util.Locale;

/**
 * Lines shown while waiting for the assistant's answer; pure and UI-free.
 */
public final class LoadingPhrases {

    /** How long one witty line stays up before the next takes its place. */
    static final int WITTY_SECONDS = 5;

    /** How long one tip stays up. */
    static final int TIP_SECONDS = 10;

    /** Tips about Studio AI itself. */
    public static final List<String> TIPS = List.of(
            "Tip: nothing is written to the project until you accept the diffs",
            "Tip: type your next message now and it is queued",
            "Tip: select text in an answer and click Quote to reply to it",
            "Tip: shift-click an answer choice to edit it before sending",
            "Tip: Retry and Edit last message are under each answer",
            "Tip: Plan mode drafts a plan first; Agent mode drafts the changes",
            "Tip: Diagnose mode reproduces a failure and reads the console",
            "Tip: Auto picks a fast or a strong model for each message",
            "Tip: passwords and keys are masked before anything is sent",
            "Tip: paste a screenshot into the message box to ask about it",
            "Tip: turn on Raw to see every request and response",
            "Tip: add your own instructions under Preferences > SyraRa Studio AI");

    /** Light, Mule-flavoured silliness to bridge the wait. */
    public static final List<String> WITTY = List.of(
            "Untangling flow-refs…", "Asking DataWeave nicely…", "Reticulating scatter-gathers…",
            "Polishing the APIkit router…", "Herding message processors…", "Coaxing the payload into JSON…",
            "Consulting the error handlers…", "Warming up the Mule runtime…", "Brushing the Mule…",
            "Checking the Mule's horseshoes…", "Mapping fields, one by one…", "Asking the Object Store what it remembers…",
            "Untying a Try scope…", "Rehearsing an MUnit spy…", "Teaching DataWeave a new trick…",
            "Looking for that missing namespace…", "Retrying, Until Successful…",
            "Making a For Each feel special…", "Reading the console so you don't have to…",
            "Validating the XML against its schema…", "Folding the flow diagram neatly…",
            "Cross-referencing global elements…", "Counting the Choice routes…",
            "Convincing the connector to connect…", "Re-reading the RAML, slowly…");

    /**
     * Static-only holder, never instantiated.
     */
    private LoadingPhrases() {
    }

    /** Which lines fill the wait. */
    public enum Mode {
        /**
         * Each constant pairs its stored name with the label shown to users.
         */
        OFF("Off"),
        TIPS("Tips"),
        WITTY("Witty lines"),
        ALL("Tips and witty lines");

        public final String label;

        Mode(String label) {
            this.label = label;
        }

        /** Parses a stored name, falling back to the default for anything unknown. */
        public static Mode fromName(String name) {
            try {
                // Surrounding blanks and letter case are ignored, so " witty " gives WITTY; null
                // or blank gives ALL.
                return name == null || name.isBlank() ? ALL : valueOf(name.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // Any unknown name gives ALL instead of propagating the exception.
                return ALL;
            }
        }
    }

    /**
     * The line to show {@code seconds} into the wait, or {@code null} if the mode
     * is {@link Mode#OFF}. The {@code seed} rotates which line a given slot shows.
     */
    public static String at(Mode mode, long seconds, int seed) {
        // Negative seconds are clamped to 0, so they show the first slot.
        long elapsed = Math.max(0, seconds);
        return switch (mode) {
            case OFF -> null;
            case TIPS -> pick(TIPS, elapsed / TIP_SECONDS, seed);
            case WITTY -> pick(WITTY, elapsed / WITTY_SECONDS, seed);
            case ALL -> {
                // Alternate a witty line and a tip, one per slot.
                long slot = elapsed / WITTY_SECONDS;
                yield slot % 2 == 0
                        ? pick(WITTY, slot / 2, seed)
                        : pick(TIPS, slot / 2, seed);
            }
        };
    }

    private static String pick(List<String> phrases, long slot, int seed) {
        // floorMod keeps the index in range even for a negative seed. With slot 0, seed -1 and the
        // 12 tips, it picks index 11.
        return phrases.get(Math.floorMod(slot + seed, phrases.size()));
    }
}
