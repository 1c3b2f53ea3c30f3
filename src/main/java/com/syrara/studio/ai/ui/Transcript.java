/*
 * Declares the contract between the chat view and whatever draws the conversation. The view pushes
 * messages, markdown, steps, live status, offers, questions, plans and raw call logs in through
 * these methods. The transcript calls back through Actions when the user copies, inserts, opens or
 * runs something. Default methods let an implementation skip thought details, ignored offers,
 * theming and composer filling.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.edit.TodoItem;
import com.syrara.studio.ai.render.Palette;

import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * The conversation area above the composer.
 */
interface Transcript {

    /** One served call — request and what the model returned — for the Raw inspector. */
    record RawCall(String heading, String request, String response) {}

    /**
     * Callbacks the view implements.
     */
    interface Actions {
        /**
         * Receives the code text the user chose to copy.
         */
        void copy(String code);

        void insert(String code);

        void open(String path);

        void command(String command);

        /** Drops text into the composer without sending it. */
        default void fillComposer(String text) {
        }

        /** Quotes reply text into the composer. */
        default void quote(String text) {
        }
    }

    Control control();

    /** Empties the transcript. */
    void clear();

    void message(String speaker, String text, String context);

    /** Markdown text from a speaker. */
    void markdown(String speaker, String text);

    /** A neutral step line. */
    void step(String text);

    /** Model activity; by default shown as a step with its summary. */
    default void thought(String title, String detail) {
        // The default shows only the title; the detail is dropped.
        step(title);
    }

    /** Starts or updates the entry currently streaming from the model. */
    void live(String status, String detail);

    void action(String label, String command);

    /** Offers choices over the prose that presented them. */
    void offer(String offerId, List<String> items, boolean suggestOnly);

    /** Marks an entry of an existing offer as ignored. */
    default void ignoreOffer(String id, int index) {
    }

    /** Posts a clarifying question with its options. */
    void ask(String id, String question, List<String> options);

    /** Shows the current plan. */
    void todos(List<TodoItem> items);

    /** Records the raw calls of an exchange for the inspector. */
    void raw(String summary, List<RawCall> calls, String logCommand);

    void showRaw(boolean shown);

    /** Re-applies the active theme's colours. */
    default void applyTheme(Palette palette, Palette.Rgb panel, Palette.Rgb foreground) {
    }

    /** The transcript's visible label for an author. */
    static String label(String speaker) {
        // Only the exact, case-sensitive speaker "AI" is renamed to the assistant's display name.
        // Any other speaker, such as "You", is shown unchanged.
        return "AI".equals(speaker) ? "SyraRa Studio AI" : speaker;
    }
}
