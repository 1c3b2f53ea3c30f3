/*
 * Defines the two-way contract between the chat view and its message composer. The view pushes
 * state into the composer through the outer methods: text, mode prompts, model choices,
 * attached-file labels, busy and cancelling states, and theme. The composer calls back through
 * Events for each user action. The view reaches the composer's widgets only through this
 * interface.
 */
package com.syrara.studio.ai.ui;

import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * The chat composer's widgets as the chat view drives them. The view answers the composer's
 * interactions through {@link Events}.
 */
interface ComposerUi {

    /** The interactions {@link ChatView} answers. */
    interface Events {

        /** The send button was pressed. */
        void sendPressed();

        /** Enter was pressed in the composer box. */
        void enterPressed();

        void newChat();

        /** A context menu was asked for at the given screen point. */
        void contextMenu(Point screen);

        void modeChosen(int mode);

        void modelChosen(String model);

        void modelMenu(Point screen);

        void includeFileChanged(boolean include);

        void dictate();

        void removeAttached(int index);
    }

    Control control();

    /** The message as typed. */
    String text();

    void setText(String text);

    void focus();

    void paste();

    void setModes(List<String> labels, int selected, String help);

    void selectMode(int mode);

    void setModels(List<String> models, String current);

    String modelText();

    void setModelText(String text);

    void setModelHelp(String help);

    boolean includeFile();

    void showAttached(List<String> labels, String help);

    void setBusy(boolean busy);

    void setCancelling();

    void applyTheme();
}
