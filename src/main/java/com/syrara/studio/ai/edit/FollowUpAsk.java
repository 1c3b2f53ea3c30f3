/*
 * Validates a question with two to four non-blank suggested answers at construction, so a built
 * instance always satisfies those limits.
 */
package com.syrara.studio.ai.edit;

import java.util.List;

/**
 * A question the model wants answered before it can act, offered back with the answers it
 * suggests.
 */
public record FollowUpAsk(String question, List<String> choices) {

    /** Allowed number of answers. */
    public static final int MIN_CHOICES = 2, MAX_CHOICES = 4;

    public FollowUpAsk {
        if (question == null || question.isBlank()) {
            throw new IllegalArgumentException("question is required");
        }
        // List.copyOf makes the choices unmodifiable and throws on a null list or a null element
        // before the checks below run.
        choices = List.copyOf(choices);
        if (choices.size() < MIN_CHOICES || choices.size() > MAX_CHOICES) {
            throw new IllegalArgumentException("choices must have " + MIN_CHOICES + " to "
                    + MAX_CHOICES + " answers");
        }
        for (String choice : choices) {
            if (choice == null || choice.isBlank()) {
                throw new IllegalArgumentException("every choice must be non-empty");
            }
        }
    }
}
