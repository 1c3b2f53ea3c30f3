/*
 * Runs MUnit suites or single tests in Studio by calling the MUnit plugin's static runner on the
 * UI thread, then identifies the launch that call produced and reads results from the plugin's
 * run-status events. start arms the Results singleton for the project, snapshots the existing
 * launches, invokes the runner, and records a new MUnit launch as ours. running and console act on
 * ours when it is known and otherwise on any MUnit launch. run converts the captured status object
 * into a MunitRunner.Run by reflection on every call, so it shows that object's state at the
 * moment of asking.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.launch.MunitRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.osgi.framework.Bundle;

/**
 * {@link MunitRunner} backed by Mule Studio's own MUnit runner.
 *
 * <p>It hands the selection to {@code MunitStaticRunner.runOrDebugMunitTest} and watches the
 * suites it runs rather than the console alone.
 *
 * <p>Every call into the MUnit plugin goes through reflection, and the listener is created at
 * runtime with a dynamic proxy, as {@link StudioLauncher} does for deployments.
 */
final class StudioMunitRunner implements MunitRunner {

    static final String TYPE = "org.eclipse.jdt.munit.launchconfig";

    private static final String BUNDLE = "org.mule.tooling.ui.contribution.munit";

    private final Display display;

    /** The launch this runner started. */
    private volatile ILaunch ours;

    StudioMunitRunner(Display display) {
        this.display = display;
    }

    @Override
    public void start(String project, List<String> suites, List<String> tests, String mode) throws Exception {
        IProject target = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
        if (!target.isOpen()) throw new IllegalStateException("the project " + project + " is not open in Studio.");

        Bundle bundle = Platform.getBundle(BUNDLE);
        if (bundle == null) throw new IllegalStateException("this Studio has no MUnit plugin.");
        // The runner is looked up before arming, so a missing class or signature fails start
        // without discarding the previous result.
        Method run = bundle
                .loadClass(BUNDLE + ".runner.MunitStaticRunner")
                .getMethod("runOrDebugMunitTest", IProject.class, Set.class, Set.class, String.class, String.class);

        // Arm before running, so a previous run's result is not reported as this one's.
        Results.INSTANCE.starting(project);
        // Any launch absent from this snapshot afterwards is a candidate for ours; ours is cleared
        // so running and console never report the previous run's launch while this one starts.
        Set<ILaunch> before = Set.of(launches());
        ours = null;

        // Run on the UI thread; the last argument is passed as null.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        display.syncExec(() -> {
            try {
                // Suites and tests are copied into LinkedHashSets, which keep the caller's order
                // and drop duplicates.
                run.invoke(null, target, new LinkedHashSet<>(suites), new LinkedHashSet<>(tests), mode, null);
            } catch (InvocationTargetException e) {
                failure.set(e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                failure.set(e);
            }
        });
        // Exceptions are rethrown unchanged; an Error from the runner is wrapped in
        // IllegalStateException because start only declares Exception.
        if (failure.get() instanceof Exception) throw (Exception) failure.get();
        if (failure.get() != null) throw new IllegalStateException(failure.get());

        // Among launches that appeared during the call and have the MUnit type, the last in
        // manager order becomes ours; if none appeared, ours stays null and the methods below fall
        // back to any MUnit launch.
        for (ILaunch launch : launches()) {
            if (!before.contains(launch) && isMunit(launch.getLaunchConfiguration())) ours = launch;
        }
    }

    @Override
    public MunitRunner.Run run() {
        return Results.INSTANCE.run();
    }

    @Override
    public boolean running() {
        // Read once, since start may replace the volatile ours concurrently.
        ILaunch mine = ours;
        List<ILaunch> all = List.of(launches());
        // A launch removed from the manager counts as not running even if it was never marked
        // terminated.
        if (mine != null) return all.contains(mine) && !mine.isTerminated();
        return all.stream().anyMatch(launch -> !launch.isTerminated() && isMunit(launch.getLaunchConfiguration()));
    }

    @Override
    public String console() {
        // Without a launch of our own, the last MUnit launch in manager order is used whether
        // terminated or not, so a finished run's output can still be read.
        ILaunch last = ours;
        if (last == null) {
            for (ILaunch launch : launches()) {
                if (isMunit(launch.getLaunchConfiguration())) last = launch;
            }
        }
        if (last == null) return null;
        StringBuilder text = new StringBuilder();
        // Text from each process's console is concatenated in process order; processes without a
        // text console add nothing.
        for (IProcess process : last.getProcesses()) {
            IConsole console = DebugUITools.getConsole(process);
            if (console instanceof TextConsole textConsole) {
                text.append(textConsole.getDocument().get());
            }
        }
        return text.toString();
    }

    private static ILaunch[] launches() {
        return DebugPlugin.getDefault().getLaunchManager().getLaunches();
    }

    private static boolean isMunit(ILaunchConfiguration config) {
        try {
            return config != null && TYPE.equals(config.getType().getIdentifier());
        } catch (CoreException e) {
            return false;
        }
    }

    /**
     * Watches {@code MunitPlugin}'s event bus for the result of the run we started.
     *
     * <p>The plugin is reached reflectively. Registration is deferred to the first {@code start}
     * and guarded, so if it fails, only the console output is reported.
     */
    private static final class Results {

        /**
         * Shared by every StudioMunitRunner, so they all see one captured status and one
         * registration.
         */
        static final Results INSTANCE = new Results();

        /**
         * previous holds the status captured before the latest start, so a late event for the old
         * run is not taken as the new one's.
         */
        private volatile Object status;
        private volatile Object previous;
        private volatile String project;
        /**
         * False until the first start, so events arriving before any run are ignored.
         */
        private volatile boolean armed;
        private boolean registered;
        private boolean warned;

        // Forget the previous result and make the next suite status belong to this run.
        synchronized void starting(String app) {
            register();
            project = app;
            // Example: run 1 captured S1; starting sets previous to S1 and status to null, so a
            // later event carrying S1 is rejected in changed while a new S2 is accepted.
            previous = status;
            status = null;
            armed = true;
        }

        MunitRunner.Run run() {
            Object current = status;
            // Null until changed accepts a status after the latest start.
            if (current == null) return null;
            try {
                return read(current);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // An unreadable status reports no result.
                return null;
            }
        }

        private synchronized void register() {
            if (registered) return;
            // Set before trying, so a failed registration is not retried and run keeps returning
            // null.
            registered = true;
            try {
                Bundle bundle = Platform.getBundle(BUNDLE);
                if (bundle == null) return;
                // getEventBus is static here, so it is invoked with a null receiver.
                Object bus = bundle.loadClass(BUNDLE + ".MunitPlugin").getMethod("getEventBus").invoke(null);
                Object type = bundle.loadClass(BUNDLE + ".event.RunStatusEvent")
                        .getField("ON_MUNIT_SUITE_STATUS_CHANGED")
                        .get(null);

                // Register a proxy for the listener interface through the bus's two-argument
                // registerListener; only its changed method is handled.
                Class<?> listener = bundle.loadClass(BUNDLE + ".event.IMunitRunStatusChangedListener");
                // The Object methods are answered by the proxy itself; of the listener's methods
                // only a one-argument changed reaches the handler, and every call returns null.
                Object handler = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener},
                        (proxy, invoked, args) -> {
                            switch (invoked.getName()) {
                                case "equals":
                                    return proxy == args[0];
                                case "hashCode":
                                    return System.identityHashCode(proxy);
                                case "toString":
                                    return "SyraRa Studio AI MUnit listener";
                                default:
                                    break;
                            }
                            if (invoked.getName().equals("changed") && args != null && args.length == 1) {
                                changed(args[0]);
                            }
                            return null;
                        });
                // The first public two-parameter registerListener is called with the event type,
                // then the proxy; if none exists the exception is logged once below.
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
                    Activator.logError("SyraRa Studio AI cannot read MUnit results;"
                            + " run_munit reports only the console", e);
                }
            }
        }

        private synchronized void changed(Object runStatus) {
            // A held status stays until a different unfinished status of the same project arrives;
            // repeating the held object is a no-op.
            if (!armed || runStatus == null || runStatus == previous || runStatus == status) return;
            // Keep only a status that is not finished yet.
            try {
                if ((Boolean) call(runStatus, "isFinished")) return;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Cannot tell, so keep it.
            }
            // Drop another project's run.
            try {
                // A status naming another project is dropped; it is accepted when getProject is
                // absent, returns something other than an IProject, or no project was armed.
                Object target = runStatus.getClass().getMethod("getProject").invoke(runStatus);
                if (target instanceof IProject p && project != null && !p.getName().equals(project)) {
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // No project to check, so take it.
            }
            status = runStatus;
        }

        private static MunitRunner.Run read(Object runStatus) throws ReflectiveOperationException {
            // Accessors are looked up by name on every call; a missing one throws, which run turns
            // into a null result.
            boolean finished = (Boolean) call(runStatus, "isFinished");
            int tests = (Integer) call(runStatus, "getNumberOfTests");
            List<String> errors = new ArrayList<>();
            // A container start failure contributes its cause first, ahead of any per-suite error
            // lines.
            if ((Boolean) call(runStatus, "hasContainerStartFailed")) {
                errors.add(String.valueOf(call(runStatus, "getCause")));
            }
            List<MunitRunner.Test> results = new ArrayList<>();
            for (Object suite : (Collection<?>) call(runStatus, "getSuites")) {
                String path = suitePath((String) call(suite, "getPath"));
                // The error field is read directly; a suite without it makes field return null,
                // and the suite adds no error line.
                if (Boolean.TRUE.equals(field(suite, "error"))) {
                    errors.add(path + ": " + call(suite, "getCause"));
                }
                for (Object test : (Collection<?>) call(suite, "getTests")) {
                    // Unfinished tests are left out, so while a run is in progress results can
                    // hold fewer entries than the tests count.
                    if (!(Boolean) call(test, "isFinished")) continue;
                    // Precedence is ignored, then error, then failed, else passed: a test with
                    // both hasError and hasFailed true is ERROR.
                    MunitRunner.Outcome outcome = (Boolean) call(test, "isIgnored") ? MunitRunner.Outcome.IGNORED
                            : (Boolean) call(test, "hasError") ? MunitRunner.Outcome.ERROR
                                    : (Boolean) call(test, "hasFailed") ? MunitRunner.Outcome.FAILED
                                            : MunitRunner.Outcome.PASSED;
                    results.add(new MunitRunner.Test(
                            path, (String) call(test, "getName"), outcome, (String) call(test, "getCause")));
                }
            }
            // The error text is null when nothing went wrong; otherwise its lines are joined with
            // newlines.
            return new MunitRunner.Run(
                    finished, tests, results, errors.isEmpty() ? null : String.join("\n", errors));
        }

        private static String suitePath(String path) {
            if (path == null) return "";
            String normal = path.replace('\\', '/');
            // Example: "C:\ws\app\src\test\munit\api\orders-suite.xml" becomes
            // "api/orders-suite.xml"; a path without that segment returns with only its slashes
            // normalized.
            int at = normal.indexOf("src/test/munit/");
            return at < 0 ? normal : normal.substring(at + "src/test/munit/".length());
        }

        // Invokes a no-argument method by name, also when it is declared non-public up the hierarchy.
        private static Object call(Object target, String name) throws ReflectiveOperationException {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    // With no parameter types given, only zero-argument methods match; failures
                    // other than NoSuchMethodException, such as from setAccessible or invoke, go
                    // straight to the caller.
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method.invoke(target);
                } catch (NoSuchMethodException ignored) {
                    // look further up
                }
            }
            throw new NoSuchMethodException(name + " on " + target.getClass().getName());
        }

        /**
         * Unlike call, any lookup or access failure moves on to the superclass, and a field found
         * nowhere yields null instead of throwing.
         */
        private static Object field(Object target, String name) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // look further up
                }
            }
            return null;
        }
    }
}
