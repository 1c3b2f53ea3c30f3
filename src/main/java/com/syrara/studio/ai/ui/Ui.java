/*
 * Callers on any thread hand work to async, which queues it for the SWT thread without waiting.
 * The display is checked when the work is scheduled and the owning widget again when it runs,
 * since the widget can be disposed in between.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * UI updates scheduled onto the SWT thread. Every update is {@code SafeRunner}-wrapped, so an
 * exception is logged instead of escaping, and the widget is checked before it is touched.
 */
final class Ui {

    private Ui() {
    }

    /** Schedules {@code work} on the SWT thread unless the display or its owning widget is gone. */
    static void async(Display display, Widget owner, Runnable work) {
        // With no usable display the work is dropped silently.
        if (display == null || display.isDisposed()) {
            return;
        }
        display.asyncExec(() -> {
            // A null owner skips the widget check, so the work depends only on the display.
            if (owner != null && owner.isDisposed()) {
                return;
            }
            SafeRunner.run(new ISafeRunnable() {
                @Override
                public void run() {
                    work.run();
                }

                @Override
                public void handleException(Throwable e) {
                    // The failure is logged and not rethrown, so one failing update does not stop
                    // later ones.
                    Activator.logError("UI update failed", e);
                }
            });
        });
    }

    /** As {@link #async(Display, Widget, Runnable)}, using the widget's own display. */
    static void async(Widget owner, Runnable work) {
        // The owner supplies the display, so a disposed or null owner drops the work.
        if (owner == null || owner.isDisposed()) {
            return;
        }
        async(owner.getDisplay(), owner, work);
    }
}
