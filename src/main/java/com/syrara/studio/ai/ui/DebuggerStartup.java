/*
 * Starts the shared StudioDebugger through the workbench's IStartup hook.
 */
package com.syrara.studio.ai.ui;

import org.eclipse.ui.IStartup;

/** Starts debug monitoring as soon as Studio is up. */
public class DebuggerStartup implements IStartup {

    @Override
    public void earlyStartup() {
        StudioDebugger.get().start();
    }
}
