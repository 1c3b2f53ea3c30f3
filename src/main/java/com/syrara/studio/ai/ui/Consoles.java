/*
 * Finds Eclipse text consoles and turns them into chat attachments. muleApp scans the console
 * manager for consoles whose names carry a bracketed Mule launch label, picks the best one by
 * project and liveness, and returns a snapshot of its name and text. all lists every text console,
 * with the console view's current one first. The attach methods build an Attachments.Result that
 * holds either one console attachment or a user-facing warning, never both.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.http.AppConsole;
import com.syrara.studio.ai.llm.Attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.TextConsole;

/**
 * The workbench consoles the console attachments read from, and the running Mule application's
 * console.
 */
final class Consoles {

    private Consoles() {}

    /** What MuleSoft Studio labels a launched-server console. */
    private static final Pattern MULE_LAUNCH = Pattern.compile("(?i)\\s\\[mule[^\\]]*\\]");
    /**
     * The console name starts with this prefix once its launch has finished, and it is stripped
     * before the configuration name is compared.
     */
    private static final String TERMINATED = "<terminated>";

    /** How the running Mule application's log gets read. */
    static final AppConsole MULE_APP = Consoles::muleApp;

    /**
     * Find the Mule application's console among the workbench's. A finished server lingers with a
     * {@code <terminated>} marker; consoles of the given project win, and among equals a live one
     * wins over a terminated one.
     */
    static AppConsole.Text muleApp(String project) {
        TextConsole best = null;
        // Starting at -1 means the first Mule console found always replaces the empty starting
        // point.
        int bestScore = -1;
        for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
            if (!(console instanceof TextConsole text)) continue;
            String name = text.getName();
            Matcher launch = MULE_LAUNCH.matcher(name);
            if (!launch.find()) continue;
            boolean terminated = name.startsWith(TERMINATED);
            // The configuration name is the trimmed text between any terminated marker and the
            // bracketed label. For "<terminated> orders [Mule app]" it is "orders".
            String configuration = name.substring(terminated ? TERMINATED.length() : 0,
                    launch.start()).strip();
            // A project match is worth 2 and being live is worth 1. A live project console scores
            // 3, a terminated one of the project 2, a live one of another project 1, and a
            // terminated one of another project 0, so a project match always outranks a mismatch.
            int score = (project != null && configuration.equals(project) ? 2 : 0)
                    + (terminated ? 0 : 1);
            // Because the test is >=, a later console in the manager's order replaces an earlier
            // one with an equal score.
            if (score >= bestScore) {
                best = text;
                bestScore = score;
            }
        }
        // Returns null when no console name carries a Mule launch label. Otherwise it returns the
        // chosen console's name and its whole document text as of this moment.
        return best == null ? null
                : new AppConsole.Text(best.getName(), best.getDocument().get());
    }

    /**
     * Every text console: the one the console view is showing first, then the rest, including
     * ones currently hidden.
     */
    static List<TextConsole> all(IWorkbenchPage page) {
        List<TextConsole> consoles = new ArrayList<>();
        // The shown console goes first and is skipped in the loop by identity, so it is never
        // listed twice. With no page or no open console view, the list follows the manager's
        // order.
        TextConsole shown = shown(page);
        if (shown != null) consoles.add(shown);
        for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
            if (console instanceof TextConsole text && text != shown) consoles.add(text);
        }
        return consoles;
    }

    /** Whether the console holds no text. */
    static boolean isEmpty(TextConsole console) {
        return console.getDocument().getLength() == 0;
    }

    /** Attach a whole console, as far back as its buffer reaches. */
    static Attachments.Result attach(TextConsole console) {
        String text = console.getDocument().get();
        // Whitespace-only output counts as empty and yields a warning with no attachment.
        if (text.isBlank()) return new Attachments.Result(List.of(),
                List.of("The console " + console.getName() + " is empty."));
        return new Attachments.Result(
                List.of(Attachment.console(console.getName(), text, false)), List.of());
    }

    /** Attach a console — its selection if one is made there, otherwise all of it. */
    static Attachments.Result attach(IConsoleView view, ISelection selection) {
        IConsole console = view.getConsole();
        if (!(console instanceof TextConsole)) {
            return new Attachments.Result(List.of(), List.of("This console has no text to attach."));
        }
        // Only a non-empty text selection is sent on its own, passed as true. Otherwise the other
        // overload attaches the whole console with false.
        if (selection instanceof ITextSelection text && text.getLength() > 0) {
            return new Attachments.Result(List.of(Attachment.console(
                    console.getName(), text.getText(), true)), List.of());
        }
        return attach((TextConsole) console);
    }

    /** The console the console view is showing, or none. */
    private static TextConsole shown(IWorkbenchPage page) {
        // A null page, or a console view that is not open, yields null, which all treats as
        // nothing shown.
        IViewPart part = page == null ? null
                : page.findView(IConsoleConstants.ID_CONSOLE_VIEW);
        return part instanceof IConsoleView view && view.getConsole() instanceof TextConsole text
                ? text : null;
    }
}
