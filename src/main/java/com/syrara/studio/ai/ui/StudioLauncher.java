/*
 * Starts, finds and stops Mule application launches in Studio through the Eclipse debug framework,
 * and tracks whether a started app deployed by listening to Studio's runtime events. start arms
 * the RuntimeEvents singleton for the project, then launches either the project's existing Mule
 * configuration or one made by Studio's Run As shortcut, always on the UI thread through syncExec.
 * running and stop scan the launch manager's current launches and act only on unterminated ones
 * whose configuration has the Mule launch type. deployment reads the state map that the event
 * listener fills, so it returns null until an event for that app arrives after the latest start.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.launch.AppLauncher;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/**
 * {@link AppLauncher} backed by Mule Studio's own launch configurations.
 *
 * <p>It reuses a project's existing Mule Application configuration, or has Studio's
 * "Run As → Mule Application" shortcut create one, and launches on the UI thread through
 * {@code display.syncExec}.
 */
final class StudioLauncher implements AppLauncher {

    // Studio's Mule launch configuration type and Run As shortcut ids.
    static final String TYPE = "org.mule.tooling.runtime.muleServerLaunchType";
    private static final String SHORTCUT = "org.mule.tooling.runtime.muleLaunchShortcut";
    private static final String SHORTCUTS = "org.eclipse.debug.ui.launchShortcuts";

    /**
     * Display whose UI thread runs every launch; syncExec blocks start until the launch call
     * returns there.
     */
    private final Display display;

    StudioLauncher(Display display) {
        this.display = display;
    }

    @Override
    public Running running(String project) {
        // Prefer the asked-for project when several are running; else report any running Mule app.
        Running other = null;
        // Launches are visited in the manager's order, so with several other Mule apps running,
        // the last unterminated one seen wins. Example: with live Mule launches B and C, project
        // "C" returns C at once, and project "X" returns C as well, since C overwrote B in other;
        // null means no Mule launch is running.
        for (ILaunch launch : manager().getLaunches()) {
            ILaunchConfiguration config = launch.getLaunchConfiguration();
            // Terminated launches stay listed in the manager until removed, so they are skipped; a
            // launch without a configuration is skipped too because isMule rejects null.
            if (launch.isTerminated() || !isMule(config)) continue;
            Running running = new Running(config.getName(), launch.getLaunchMode());
            if (config.getName().equals(project)) return running;
            other = running;
        }
        return other;
    }

    @Override
    public Deployment deployment(String app) {
        // Null means no deployment event has arrived for this app since start last armed it, or
        // the app was since stopped, undeployed or the server shut down.
        return RuntimeEvents.INSTANCE.deployment(app);
    }

    @Override
    public void start(String project, String mode) throws Exception {
        // getProject returns a handle even for a name with no project, so isOpen is what rejects
        // both closed and missing projects.
        IProject target = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
        if (!target.isOpen()) throw new IllegalStateException("the project " + project + " is not open in Studio.");

        // Arm before starting, so a previous run's result is not reported as this run's.
        RuntimeEvents.INSTANCE.starting(project);

        // Reuse the project's configuration, or fall back to Studio's shortcut.
        ILaunchConfiguration existing = configuration(project);
        // Both lookups run here, off the UI thread, so a missing launch type or shortcut throws
        // from start before anything launches; the shortcut is only instantiated when no
        // configuration exists.
        ILaunchShortcut shortcut = existing == null ? shortcut() : null;

        // Launch on the UI thread and rethrow what failed there.
        AtomicReference<Exception> failure = new AtomicReference<>();
        // Only unchecked exceptions can leave these launch calls; they are captured instead of
        // being thrown on the UI thread, and syncExec guarantees failure is set before it is read
        // below.
        display.syncExec(() -> {
            try {
                if (existing != null) {
                    DebugUITools.launch(existing, mode);
                } else {
                    shortcut.launch(new StructuredSelection(target), mode);
                }
            } catch (RuntimeException e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
    }

    @Override
    public boolean stop() throws Exception {
        // Terminate every running Mule launch, not one by name.
        boolean stopped = false;
        // Returns true when at least one terminate call was made; a terminate that throws ends the
        // loop, leaving earlier launches terminated and later ones running.
        for (ILaunch launch : manager().getLaunches()) {
            if (launch.isTerminated() || !isMule(launch.getLaunchConfiguration())) continue;
            launch.terminate();
            stopped = true;
        }
        return stopped;
    }

    // Pick this project's configuration of Studio's Mule launch type by name.
    private static ILaunchConfiguration configuration(String project) throws CoreException {
        // A configuration belongs to a project when its name equals the project name exactly; null
        // sends start to the shortcut instead.
        ILaunchConfigurationType type = manager().getLaunchConfigurationType(TYPE);
        if (type == null) throw new IllegalStateException("this Studio has no Mule Applications launch type.");
        for (ILaunchConfiguration config : manager().getLaunchConfigurations(type)) {
            if (config.getName().equals(project)) return config;
        }
        return null;
    }

    // Creates the shortcut Studio binds Run As > Mule Application to.
    private static ILaunchShortcut shortcut() throws CoreException {
        // The first entry carrying the SHORTCUT id wins, and each call instantiates a new shortcut
        // object from its class attribute.
        for (IConfigurationElement element : Platform.getExtensionRegistry()
                .getConfigurationElementsFor(SHORTCUTS)) {
            if (SHORTCUT.equals(element.getAttribute("id"))) {
                return (ILaunchShortcut) element.createExecutableExtension("class");
            }
        }
        throw new IllegalStateException("Studio's Run As > Mule Application shortcut is not installed.");
    }

    private static boolean isMule(ILaunchConfiguration config) {
        try {
            // A configuration whose type cannot be read counts as not Mule, so running and stop
            // pass over it rather than fail.
            return config != null && TYPE.equals(config.getType().getIdentifier());
        } catch (CoreException e) {
            return false;
        }
    }

    private static ILaunchManager manager() {
        return DebugPlugin.getDefault().getLaunchManager();
    }

    /**
     * Watches {@code MuleRuntimePlugin}'s event bus for whether a started app deployed or failed.
     *
     * <p>The plugin is reached reflectively. Registration is deferred to the first {@code start}
     * and guarded, so if it fails, deployment states simply stay unknown.
     */
    private static final class RuntimeEvents {

        /**
         * Shared by every StudioLauncher, so all of them see one state map and one registration.
         */
        static final RuntimeEvents INSTANCE = new RuntimeEvents();

        private static final String BUNDLE = "org.mule.tooling.runtime";

        /**
         * Concurrent because changed writes it from event callbacks without holding the lock that
         * starting takes.
         */
        private final Map<String, Deployment> states = new ConcurrentHashMap<>();
        private boolean registered;
        private boolean warned;

        // Forget any earlier outcome first, so only what follows is reported.
        synchronized void starting(String app) {
            register();
            states.remove(app);
        }

        Deployment deployment(String app) {
            return states.get(app);
        }

        private synchronized void register() {
            if (registered) return;
            // Set before trying, so a failed registration is not retried on later starts and
            // deployment keeps returning null.
            registered = true;
            try {
                Bundle bundle = Platform.getBundle(BUNDLE);
                if (bundle == null) return;
                Class<?> plugin = bundle.loadClass(BUNDLE + ".MuleRuntimePlugin");
                // getDefault is static, so it is invoked with a null receiver; the bus comes from
                // the instance it returns.
                Object bus = plugin.getMethod("getEventBus").invoke(plugin.getMethod("getDefault").invoke(null));
                Object type = bundle.loadClass(BUNDLE + ".events.MuleRuntimeEventTypes")
                        .getField("ON_MULE_RUNTIME_EVENT")
                        .get(null);

                // Register a proxy for the listener interface through the bus's two-argument
                // registerListener.
                Class<?> listener = bundle.loadClass(BUNDLE + ".events.IMuleRuntimeEventListener");
                // The proxy answers the Object methods itself so the bus can compare and hash it
                // by identity; every other listener method is forwarded by name to changed and
                // returns null.
                Object handler = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener},
                        (proxy, invoked, args) -> {
                            switch (invoked.getName()) {
                                case "equals":
                                    return proxy == args[0];
                                case "hashCode":
                                    return System.identityHashCode(proxy);
                                case "toString":
                                    return "SyraRa Studio AI deployment listener";
                                default:
                                    changed(invoked.getName(), args);
                                    return null;
                            }
                        });
                // The first public two-parameter registerListener is called with the event type,
                // then the proxy; if none exists the thrown exception reaches the catch below and
                // is logged once.
                for (Method method : bus.getClass().getMethods()) {
                    if (method.getName().equals("registerListener") && method.getParameterCount() == 2) {
                        method.invoke(bus, type, handler);
                        return;
                    }
                }
                throw new NoSuchMethodException("registerListener on " + bus.getClass().getName());
            } catch (Throwable e) {
                if (!warned) {
                    warned = true;
                    Activator.logError("SyraRa Studio AI cannot follow Studio's app deployments;"
                            + " run_app reads the console instead", e);
                }
            }
        }

        // args[1] carries the application name; a server shutdown forgets every app.
        private void changed(String event, Object[] args) {
            if (event.equals("onServerShutdown")) {
                states.clear();
                return;
            }
            // Shutdown was handled above whatever its arguments; other events need a String name.
            // Example: onAppStarted with args (x, "orders") stores STARTED for "orders", and a
            // later onAppStopped for "orders" removes it, so deployment returns null again.
            if (args == null || args.length < 2 || !(args[1] instanceof String)) return;
            String app = (String) args[1];
            switch (event) {
                case "onAppStarted":
                    states.put(app, Deployment.STARTED);
                    break;
                case "onAppDeploymentFailed":
                    states.put(app, Deployment.FAILED);
                    break;
                case "onAppStopped":
                case "onAppUndeployed":
                    states.remove(app);
                    break;
                default:
                    break;
            }
        }
    }
}
