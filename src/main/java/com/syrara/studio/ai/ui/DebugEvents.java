/*
 * Turns a debugger stop into a chat attachment: the stop's app name is resolved to an open
 * workspace project, the stopped processor's XML is looked up there, a snapshot is rendered, and
 * its title, failure flag, text and truncation flag become the attachment.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.debug.DebugSnapshot;
import com.syrara.studio.ai.debug.DebugStop;
import com.syrara.studio.ai.debug.ProcessorSource;
import com.syrara.studio.ai.llm.Attachment;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * The shared core of the Studio integration: map a {@link DebugStop} to a
 * user-visible {@link Attachment}.
 */
final class DebugEvents {

    private DebugEvents() {}

    static Attachment attachment(DebugStop stop) {
        // The stopped processor's own app project.
        EclipseProject project = project(stop.app());
        // The source stays null when the lookup throws, so render still runs and the stop still
        // becomes an attachment.
        ProcessorSource.Located source = null;
        try {
            source = ProcessorSource.find(project, stop);
        } catch (Exception e) {
            // A lookup failure is only logged; the user still gets the snapshot without the
            // processor's XML.
            Activator.logFailure("Could not find the stopped processor's XML", e);
        }
        DebugSnapshot.Snapshot snap = DebugSnapshot.render(stop, null, source);
        // The project name is null whenever the stop names no open project.
        return Attachment.debugEvent(project == null ? null : project.name(),
            snap.title(), snap.failed(), snap.text(), snap.truncated());
    }

    // The stop's app is the debugged app's project name; null when it names no open project.
    private static EclipseProject project(String app) {
        // Null or blank names return before the workspace is touched.
        if (app == null || app.isBlank()) {
            return null;
        }
        try {
            IProject resource = ResourcesPlugin.getWorkspace().getRoot().getProject(app);
            return EclipseProject.of(resource);
        } catch (IllegalArgumentException e) {
            return null; // not a valid Eclipse project name
        }
    }
}
