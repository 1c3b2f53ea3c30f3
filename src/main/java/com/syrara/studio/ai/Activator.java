/*
 * Runs the plug-in lifecycle and offers static helpers for icons and logging. Start records the
 * shared instance and then configures networking from the trust setting. Stop cancels and waits
 * for every chat job, closes the model clients, and only then clears the instance. image() reads
 * the instance directly, so it works only between start and stop.
 */
package com.syrara.studio.ai;

import com.syrara.studio.ai.llm.ChatModels;
import com.syrara.studio.ai.llm.Errors;
import com.syrara.studio.ai.llm.Network;
import com.syrara.studio.ai.settings.AiSettings;
import com.syrara.studio.ai.ui.ChatJob;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.syrara.studio.ai"; //$NON-NLS-1$

    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // The instance is set only after the superclass has started, because image() needs a
        // started plug-in to reach its registry.
        plugin = this;

        Network.configure(AiSettings.trust());
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        try { // Cancel and drain in-flight chat jobs before closing the model clients
            Job.getJobManager().cancel(ChatJob.FAMILY);
            try {
                // A null monitor means join blocks until every job in the family has finished, so
                // no running job loses its client when the clients are closed below.
                Job.getJobManager().join(ChatJob.FAMILY, null);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored, and the clients are still closed.
                Thread.currentThread().interrupt();
            }
            ChatModels.closeClients();
        } finally {
            // The finally block clears the instance and stops the superclass even when
            // closeClients throws.
            plugin = null;
            super.stop(context);
        }
    }

    public static Activator getDefault() {
        return plugin;
    }

    /** Shared icon lookup backed by the plug-in's image registry. */
    public static Image image(final String path) {
        final ImageRegistry registry = plugin.getImageRegistry();
        Image image = registry.get(path);
        // The first request for a path registers its descriptor. Later calls return the same
        // Image, which the registry holds.
        if (image == null) {
            registry.put(path, imageDescriptorFromPlugin(PLUGIN_ID, path));
            image = registry.get(path);
        }
        return image;
    }

    /** Logs an error with its cause to the plug-in log. */
    public static void logError(final String message, final Throwable error) {
        ILog.of(Activator.class).log(Status.error(message, error));
    }

    /** Expected failures are logged as info with a short summary; anything else as an error. */
    public static void logFailure(final String message, final Throwable error) {
        // Expected failures are logged without a stack trace. Every other failure goes through
        // logError with its full cause.
        if (Errors.isExpectedFailure(error)) {
            ILog.of(Activator.class).log(Status.info(message + ": " + Errors.logSummary(error)));
            return;
        }
        logError(message, error);
    }
}
