/*
 * Models a planned step with a required id and content and a status parsed leniently from text,
 * which defaults to PENDING when missing or unknown.
 */
package com.syrara.studio.ai.edit;

import java.util.Locale;

/**
 * One step the model intends for itself, with its progress status.
 */
public record TodoItem(String id, String content, Status status) {

    public enum Status {
        /** Not started. */
        PENDING,
        /** Being worked on. */
        IN_PROGRESS,
        /** Done. */
        COMPLETED;

        public static Status parse(String value) {
            if (value == null || value.isBlank()) {
                return PENDING;
            }
            // Trimming, lowercasing and turning '-' into '_' lets "In-Progress" and "in_progress"
            // both map to IN_PROGRESS; anything unrecognized falls back to PENDING.
            return switch (value.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
                case "in_progress", "inprogress", "active" -> IN_PROGRESS;
                case "completed", "complete", "done" -> COMPLETED;
                default -> PENDING;
            };
        }

        /** Wire name of the status. */
        public String wire() {
            // These names are accepted by parse, so parse(s.wire()) returns s.
            return switch (this) {
                case PENDING -> "pending";
                case IN_PROGRESS -> "in_progress";
                case COMPLETED -> "completed";
            };
        }
    }

    public TodoItem {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id is required");
        }
        if (content == null || content.isBlank()) {
            throw new IllegalArgumentException("content is required");
        }
        // A null status is stored as PENDING rather than rejected.
        if (status == null) {
            status = Status.PENDING;
        }
    }

    public static TodoItem of(String id, String content, String status) {
        return new TodoItem(id, content, Status.parse(status));
    }
}
