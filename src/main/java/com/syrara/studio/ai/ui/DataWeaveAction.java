/*
 * Runs as an editor action that the platform creates from an extension. It receives the extension
 * data that picks the plain-attach or fix variant, and it is handed the DataWeave source viewer,
 * which it keeps and also registers with DataWeaveScript's tracked viewers. When run, it captures
 * the script from the active page, opens the chat view, and either asks the view to fix the script
 * or attaches the script or its selection to the chat. Any failure is logged and shown in an error
 * dialog.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.llm.Errors;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtext.ui.editor.ISourceViewerAware;

/**
 * The DataWeave editor's context menu entries that send the script to the SyraRa Studio AI
 * chat, or ask it for a fix.
 *
 * <p>It sends the selected DataWeave when there is one, otherwise the whole script. An empty
 * script disables the item.
 */
public class DataWeaveAction extends Action implements ISourceViewerAware, IExecutableExtension {

    /**
     * True for the fix variant. It stays false when the extension passes no data or any other
     * data.
     */
    private boolean fix;
    /**
     * Null until the editor hands its viewer over; isEnabled treats that as nothing to send.
     */
    private ISourceViewer viewer;

    public DataWeaveAction() {
        super("Send to SyraRa Studio AI");
        setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.syrara.studio.ai",
                "icons/forge16.png"));
    }

    /** The extension point parameter: {@code fix} selects the fix action over the attach one. */
    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName,
            Object data) {
        fix = "fix".equals(data);
        if (fix) {
            setText("Fix with SyraRa Studio AI");
            setToolTipText("Send this script and its errors to SyraRa Studio AI, then review"
                    + " and apply the fix");
        } else {
            setToolTipText("Attach the selected DataWeave, or the whole script, to the SyraRa"
                    + " Studio AI chat");
        }
    }

    /** Receives the editor's source viewer and remembers it for later fixes. */
    @Override
    public void setSourceViewer(ISourceViewer sourceViewer) {
        viewer = sourceViewer;
        // Registered so that DataWeaveScript.apply can fall back on this viewer when the viewer
        // captured for a fix has been disposed.
        DataWeaveScript.track(sourceViewer);
    }

    @Override
    public boolean isEnabled() {
        // An editor with nothing in it has nothing to send.
        IDocument document = viewer == null ? null : viewer.getDocument();
        return document != null && !document.get().isBlank();
    }

    @Override
    public void run() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window == null ? null : window.getActivePage();
        // With no active window or page, the action does nothing.
        if (page == null) return;
        try {
            DataWeaveScript script = DataWeaveScript.capture(viewer, page);
            // capture returns null when the viewer has no document, and a blank visible region is
            // also dropped without a message.
            if (script == null || script.text().isBlank()) return;
            // Opens or brings forward the chat view by its id. Any failure here, including the
            // cast, is handled by the catch below.
            ChatView view = (ChatView) page.showView("com.syrara.studio.ai.chat");
            if (fix) view.fixDataWeave(script);
            else view.attach(new Attachments.Result(List.of(script.attachment(true)), List.of()));
        } catch (Exception e) {
            Activator.logError("SyraRa Studio AI could not use the DataWeave editor", e);
            MessageDialog.openError(window.getShell(), "SyraRa Studio AI",
                    "Could not send the DataWeave script: " + Errors.describe(e));
        }
    }
}
