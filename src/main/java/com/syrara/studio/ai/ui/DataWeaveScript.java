/*
 * Captures a fixed snapshot of a DataWeave editor and can later write a fix back into that editor.
 * The snapshot holds the visible region's text, the selection mapped to script-relative lines, the
 * editor input and its project-relative file. All reads and writes use the viewer's visible region
 * rather than the whole document, because an editor can show only a fragment of its document. A
 * weak static set of viewers registered through track lets apply find a replacement when the
 * captured viewer is gone. apply writes only if the target still holds exactly the captured text.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.llm.Attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * What the chat takes from an open DataWeave editor: the script, where it lives, the selection
 * inside it, and the editor itself, so a fix can be applied back to it — or Apply can say why it
 * was not.
 */
final class DataWeaveScript {

    /** The scope name for problems in the DataWeave script. */
    static final String PROBLEMS_SCOPE = "the DataWeave script";

    /**
     * Viewers handed over by the DataWeave editor actions, so that Apply can look for the script
     * again when the captured viewer is gone. Weak, so closed editors are not kept alive.
     */
    private static final Set<ISourceViewer> VIEWERS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Kept so the fix can be written back, though it may be disposed by the time apply runs.
     */
    private final ISourceViewer viewer;
    private final IWorkbenchPage page;
    /**
     * The active editor's input at capture time. apply checks that this input is still the active
     * editor's before falling back to another viewer.
     */
    private final IEditorInput input;
    /**
     * The visible region's text when captured. apply compares the target against it to detect
     * edits made since.
     */
    private final String text;
    private final String project;
    /**
     * The project-relative file path, or a generic description when the input adapts to no file.
     */
    private final String where;

    // 1-based lines within the script: where the selection is, if there is one.
    private final Integer firstLine;
    private final Integer lastLine;
    /**
     * The selected text, which is set only together with firstLine and lastLine.
     */
    private final String selected;

    private DataWeaveScript(ISourceViewer viewer, IWorkbenchPage page, IEditorInput input,
            String text, String project, String where, Integer firstLine, Integer lastLine,
            String selected) {
        this.viewer = viewer;
        this.page = page;
        this.input = input;
        this.text = text;
        this.project = project;
        this.where = where;
        this.firstLine = firstLine;
        this.lastLine = lastLine;
        this.selected = selected;
    }

    /**
     * What the editor holds right now, or {@code null} when there is no document behind the
     * viewer. Only the region the viewer shows is taken, with lines counted from its start.
     */
    static DataWeaveScript capture(ISourceViewer viewer, IWorkbenchPage page)
            throws BadLocationException {
        IDocument document = viewer == null ? null : viewer.getDocument();
        // No viewer or no document means there is nothing to capture.
        if (document == null) return null;
        IRegion region = region(viewer, document);
        String text = document.get(region.getOffset(), region.getLength());
        Integer first = null;
        Integer last = null;
        String selected = null;
        ISelection selection = viewer.getSelectionProvider().getSelection();
        // A selection counts only if it is non-empty and lies wholly inside the visible region. A
        // selection that reaches outside the region is ignored, and the whole script is used.
        if (selection instanceof ITextSelection textSelection && textSelection.getLength() > 0
                && textSelection.getOffset() >= region.getOffset()
                && textSelection.getOffset() + textSelection.getLength()
                        <= region.getOffset() + region.getLength()) {
            int top = document.getLineOfOffset(region.getOffset());
            first = textSelection.getStartLine() - top + 1;
            last = textSelection.getEndLine() - top + 1;
            selected = textSelection.getText();
        }
        // The project and location come from the active page's editor input. An input that adapts
        // to no IFile leaves project null and gives the generic description.
        IEditorPart editor = page == null ? null : page.getActiveEditor();
        IEditorInput input = editor == null ? null : editor.getEditorInput();
        IFile file = input == null ? null : Adapters.adapt(input, IFile.class);
        String project = file == null ? null : file.getProject().getName();
        String where = file == null ? "the open Mule configuration"
                : file.getProjectRelativePath().toString();
        return new DataWeaveScript(viewer, page, input, text, project, where, first, last, selected);
    }

    /** Remember a viewer, for {@link #apply(String)} to fall back on. */
    static void track(ISourceViewer viewer) {
        if (viewer != null) VIEWERS.add(viewer);
    }

    /** The whole script in the editor. */
    String text() {
        return text;
    }

    String project() {
        return project;
    }

    String where() {
        return where;
    }

    /** The selected lines, or {@code null} when nothing is selected inside the script. */
    String selectedLines() {
        // Null unless a selection was captured; otherwise the line text comes from the selection
        // attachment.
        return firstLine == null ? null : attachment(true).lines();
    }

    /** The whole script, or just the selected run from it when asked for and there is one. */
    Attachment attachment(boolean selectionOnly) {
        // Falls back to the whole script when only the selection is asked for but none was
        // captured.
        if (selectionOnly && selected != null) {
            return Attachment.dataWeave(project, where, firstLine, lastLine, selected);
        }
        return Attachment.dataWeave(project, where, null, null, text);
    }

    /**
     * The errors and warnings the editor's annotation model reports inside the script, with lines
     * relative to the script. Empty when the viewer offers no model or document.
     */
    List<Attachment.Problem> problems() throws BadLocationException {
        IAnnotationModel model = viewer.getAnnotationModel();
        IDocument document = viewer.getDocument();
        List<Attachment.Problem> out = new ArrayList<>();
        if (model == null || document == null) return out;
        IRegion region = region(viewer, document);
        // This is the document line of the region's start, which is subtracted from each problem's
        // line to make it script-relative.
        int top = document.getLineOfOffset(region.getOffset());
        Set<String> seen = new LinkedHashSet<>();
        for (Iterator<?> it = model.getAnnotationIterator(); it.hasNext();) {
            Annotation annotation = (Annotation) it.next();
            Attachment.Problem.Severity severity = severity(annotation.getType());
            Position position = model.getPosition(annotation);
            String message = annotation.getText();
            // Skips annotations that are neither errors nor warnings, deleted annotations or
            // positions, and those with no message text.
            if (severity == null || annotation.isMarkedDeleted() || position == null
                    || position.isDeleted() || message == null || message.isBlank()) continue;
            // Only problems that start inside the region count, and a start exactly at the
            // region's end offset is still accepted.
            if (position.getOffset() < region.getOffset()
                    || position.getOffset() > region.getOffset() + region.getLength()) continue;
            int line = document.getLineOfOffset(position.getOffset()) - top + 1;
            // The same problem reported twice is listed once.
            if (seen.add(severity + ":" + line + ":" + message)) {
                out.add(new Attachment.Problem(severity, "script", line, message.strip()));
            }
        }
        return out;
    }

    /**
     * Replace the script with the fix. Returns why nothing was done, or {@code null} when it was
     * done.
     *
     * <p>When the captured viewer is no longer live, the fix goes to the one other tracked viewer
     * that shows the same script, provided the same editor input is still the active editor's.
     * In every case the script must still be the one that was sent.
     */
    String apply(String fixed) throws BadLocationException {
        ISourceViewer target = viewer;
        // A live captured viewer is used directly. Otherwise a replacement is searched for, but
        // only while the captured editor input is still the active editor's.
        if (!live(viewer)) {
            IEditorPart active = page == null ? null : page.getActiveEditor();
            if (input == null || active == null || !input.equals(active.getEditorInput())) {
                return "The DataWeave editor this fix was for has been closed. Go back to " + where
                        + ", select the component so its script shows in Transform Message, then"
                        + " click Apply again.";
            }
            List<ISourceViewer> showing = new ArrayList<>();
            // Iterates over a copy so that dead viewers can be removed from the weak set during
            // the loop.
            for (ISourceViewer candidate : List.copyOf(VIEWERS)) {
                if (!live(candidate)) {
                    VIEWERS.remove(candidate);
                    continue;
                }
                // The captured viewer is excluded by identity, and a candidate must hold exactly
                // the sent script in its visible region.
                if (candidate != viewer && script(candidate).equals(text)) showing.add(candidate);
            }
            // Two or more matches are ambiguous, so nothing is written rather than picking one.
            if (showing.size() > 1) {
                return "More than one open DataWeave editor shows this script, so the fix was not"
                        + " applied. Choose Fix with SyraRa Studio AI again in the one to change.";
            }
            if (showing.isEmpty()) {
                return "No open DataWeave editor shows the script this fix was for. Select the"
                        + " component so its script shows in Transform Message, then click Apply"
                        + " again. If the script has changed, choose Fix with SyraRa Studio"
                        + " AI again.";
            }
            target = showing.get(0);
        }
        // This check covers both paths. The target's current visible text must equal the captured
        // text, or edits made since the request would be overwritten.
        if (!script(target).equals(text)) {
            return "The script has changed since it was sent, so the fix was not applied. Choose"
                    + " Fix with SyraRa Studio AI again on the current script.";
        }
        IDocument document = target.getDocument();
        IRegion region = region(target, document);
        // Replaces only the visible region, so the rest of the document is untouched.
        document.replace(region.getOffset(), region.getLength(), fixed);
        // Place the caret where the change starts and show it.
        target.setSelectedRange(region.getOffset(), 0);
        target.revealRange(region.getOffset(), 0);
        target.getTextWidget().setFocus();
        return null;
    }

    /** Whether a viewer still has an undisposed widget and a document. */
    private static boolean live(ISourceViewer viewer) {
        // A viewer whose widget is disposed or whose document is gone cannot take the fix, and
        // apply prunes it from the tracked set.
        StyledText widget = viewer.getTextWidget();
        return widget != null && !widget.isDisposed() && viewer.getDocument() != null;
    }

    /** The script as the viewer holds it: its region, not the document's whole text. */
    private static String script(ISourceViewer viewer) throws BadLocationException {
        IDocument document = viewer.getDocument();
        IRegion region = region(viewer, document);
        return document.get(region.getOffset(), region.getLength());
    }

    /** What the viewer shows: an editor can show only a fragment of its document. */
    private static IRegion region(ISourceViewer viewer, IDocument document) {
        IRegion visible = viewer.getVisibleRegion();
        // With no visible region, the whole document counts as the script.
        return visible == null ? new Region(0, document.getLength()) : visible;
    }

    /**
     * The severity named by the end of an annotation type, or {@code null} for annotations that
     * are neither errors nor warnings.
     */
    private static Attachment.Problem.Severity severity(String type) {
        // Matches the type's ending without regard to case. A type ending in "Error" maps to
        // ERROR, one ending in "Warning" maps to WARNING, and a null type yields null.
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (lower.endsWith("error")) {
            return Attachment.Problem.Severity.ERROR;
        }
        if (lower.endsWith("warning")) {
            return Attachment.Problem.Severity.WARNING;
        }
        return null;
    }
}
