/*
 * Follows Studio's Mule debugger through reflection alone. start locates the debugger bundle, and
 * register fetches the service's event bus and attaches dynamic-proxy handlers for four events. A
 * message arrival records the current stop, its message id and a map of expandable field handles;
 * a step, resume or disconnect clears them, and every change notifies the registered listeners.
 * evaluate and expand need a recorded stop: they call the debugger client reflectively with a
 * proxy callback, then block on a future until the callback answers or the timeout passes.
 * Registration repeats on new debug launches and when the debugger view opens or closes.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.debug.DebugField;
import com.syrara.studio.ai.debug.DebugSession;
import com.syrara.studio.ai.debug.DebugStop;
import com.syrara.studio.ai.debug.StudioObjects;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Adapter for the Mule Debugger. It registers listeners on the debugger's event bus
 * and calls the debugger client's methods by reflection.
 */
public final class StudioDebugger implements DebugSession {

    private static final String BUNDLE = "org.mule.tooling.ui.contribution.debugger";
    private static final String VIEW = "org.mule.tooling.ui.contribution.debugger.view";
    private static final String CALLBACK = "com.mulesoft.mule.debugger.response.callback.IDebuggerResponseCallback";
    /**
     * Names of the constants looked up on DebuggerEventTypes; register requires exactly this many
     * handlers, so a renamed or missing constant makes registration fail.
     */
    private static final Set<String> EVENTS = Set.of(
        "MULE_MESSAGE_ARRIVED", "NEXT_STEP", "RESUMED", "DISCONNECTED");
    private static final StudioDebugger INSTANCE = new StudioDebugger();

    /**
     * Copy-on-write so changed can iterate on a debugger thread while listeners are added or
     * removed elsewhere.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Event-type constant to proxy handler, filled on the first register and reused afterwards, so
     * that a later call can unregister the very same handler objects before registering them
     * again; only touched inside the synchronized register.
     */
    private final Map<Object, Object> handlers = new LinkedHashMap<>();
    /**
     * The three volatile fields below are written on debugger event threads and read by evaluate,
     * expand and current from any thread.
     */
    private volatile DebugStop stop;
    private volatile Object messageId;
    private volatile Map<String, Object> handles = Map.of();
    private volatile boolean available;
    private boolean started;
    private boolean warned;
    private Bundle bundle;
    /**
     * Event bus the handlers were last registered on, compared by identity in register.
     */
    private Object bus;

    private StudioDebugger() {}

    public static StudioDebugger get() {
        return INSTANCE;
    }

    public boolean available() {
        return available;
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    @Override
    public Runnable watch(Runnable listener) {
        addListener(listener);
        // The returned runnable undoes this registration.
        return () -> removeListener(listener);
    }

    /**
     * Keeps following Studio across sessions: registers again when a debug launch is added
     * and when the Mule Debugger view is opened or closed.
     */
    public synchronized void start() {
        // Runs once only: a later call returns here even when the first attempt found no bundle or
        // failed to register.
        if (started) {
            return;
        }
        started = true;
        bundle = Platform.getBundle(BUNDLE);
        // With no debugger bundle or a failed first registration, available stays false and no
        // launch or view listeners are installed.
        if (bundle == null || !register("start")) {
            return;
        }
        available = true;
        // A new debug launch may come with a fresh event bus, so registration is attempted again.
        DebugPlugin.getDefault().getLaunchManager().addLaunchListener(new ILaunchListener() {
            @Override
            public void launchAdded(ILaunch launch) {
                register("debug launch");
            }

            @Override
            public void launchChanged(ILaunch launch) {
            }

            @Override
            public void launchRemoved(ILaunch launch) {
            }
        });
        // Part listeners must be added on the UI thread, hence asyncExec; without a running
        // workbench only launch-driven re-registration applies.
        if (PlatformUI.isWorkbenchRunning()) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(this::watchDebuggerView);
        }
    }

    @Override
    public DebugStop current() {
        return stop;
    }

    @Override
    public Evaluation evaluate(String script, Duration timeout) throws Exception {
        // Fails at once when no stop is recorded; the id is captured here so the script runs
        // against this message even if the debugger moves on meanwhile.
        Object id = stoppedId();
        long started = System.nanoTime();
        var result = new CompletableFuture<Evaluation>();
        // Runs on the debugger's thread; any of the three outcomes completes the future, other
        // callback methods are ignored, and ms counts from before the call was sent.
        Object callback = callback((method, args) -> {
            long ms = (System.nanoTime() - started) / 1_000_000;
            switch (method) {
                case "onScriptEvaluation" -> {
                    Object field = StudioObjects.call(args[0], "getResult");
                    result.complete(new Evaluation(true, text(StudioObjects.call(field, "getValue")),
                        text(StudioObjects.call(args[0], "getResultMimeType")), null, ms));
                }
                case "onScriptEvaluationException" -> result.complete(new Evaluation(
                    false, null, null, message(args[0]), ms));
                case "onError" -> result.complete(new Evaluation(false, null, null, String.valueOf(args[0]), ms));
            }
        });
        // Looked up by name and three parameters because the client type is only known at run
        // time.
        method(client(), "executeScript", 3).invoke(client(), script, id, callback);
        // Throws TimeoutException if no callback arrives in time.
        return result.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public DebugField expand(String accessor, Duration timeout) throws Exception {
        Object id = stoppedId();
        // Snapshot, so the accessor lookup and the field built from the reply use the same map
        // even if a new message arrives meanwhile.
        Map<String, Object> current = handles;
        Object path = current.get(accessor);
        if (path == null) {
            // An accessor not recorded for the current stop yields null without contacting the
            // debugger.
            return null;
        }
        var result = new CompletableFuture<DebugField>();
        Object callback = callback((method, args) -> {
            if (method.equals("onInnerFieldsLoaded")) {
                result.complete(StudioObjects.field(args[0], current));
            } else if (method.equals("onError")) {
                // Surfaces to the caller as an ExecutionException from result.get.
                result.completeExceptionally(new IllegalStateException(String.valueOf(args[0])));
            }
        });
        method(client(), "loadInnerFields", 3).invoke(client(), path, id, callback);
        return result.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    private Object stoppedId() {
        Object id = messageId;
        if (id == null) {
            throw new IllegalStateException("The debugger is not stopped at a processor now.");
        }
        return id;
    }

    private synchronized boolean register(String reason) {
        try {
            Object service = bundle.loadClass(BUNDLE + ".service.MuleDebuggerService")
                .getMethod("getDefault").invoke(null);
            Object current = service.getClass().getMethod("getEventBus").invoke(service);
            var eventType = bundle.loadClass("org.mule.tooling.utils.eventbus.EventType");
            var handlerType = bundle.loadClass("org.mule.tooling.utils.eventbus.IEventHandler");
            var registerListener = current.getClass().getMethod("registerListener", eventType, handlerType);
            var unregister = current.getClass().getMethod("unRegisterListener", eventType, handlerType);
            // Built only once: every public static field whose name is listed in EVENTS and whose
            // generic type has a class as its first type argument gets a proxy implementing that
            // class.
            if (handlers.isEmpty()) {
                for (var field : bundle.loadClass(BUNDLE + ".controller.DebuggerEventTypes").getFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && EVENTS.contains(field.getName())
                            && field.getGenericType() instanceof ParameterizedType generic
                            && generic.getActualTypeArguments()[0] instanceof Class<?> type) {
                        handlers.put(field.get(null), handler(type));
                    }
                }
            }
            if (handlers.size() != EVENTS.size()) {
                throw new IllegalStateException("Studio's debugger events changed: found " + handlers.size());
            }
            for (var entry : handlers.entrySet()) {
                // Same bus as last time: the old registration is removed first so each handler is
                // attached only once; on a new bus the handlers are simply registered.
                if (current == bus) {
                    unregister.invoke(current, entry.getKey(), entry.getValue());
                }
                registerListener.invoke(current, entry.getKey(), entry.getValue());
            }
            bus = current;
            return true;
        } catch (Throwable e) {
            if (!warned) {
                warned = true;
                Activator.logError("SyraRa Studio AI cannot follow Studio's Mule debugger in this Studio ("
                    + reason + ")", e);
            }
            return false;
        }
    }

    private Object handler(Class<?> type) {
        // Arrival records a stop; step, resume and disconnect clear it.
        InvocationHandler invocation = (proxy, method, args) -> {
            switch (method.getName()) {
                case "onMessageArrived" -> {
                    arrived(args[0]);
                    return null;
                }
                case "onNextStep", "onDebuggerResume", "onDisconnected" -> {
                    moved();
                    return null;
                }
                // Object methods are answered locally so the bus can store and compare proxies by
                // identity; unlisted methods return null.
                case "toString" -> {
                    return "SyraRa Studio AI debugger listener";
                }
                case "hashCode" -> {
                    return System.identityHashCode(proxy);
                }
                case "equals" -> {
                    return proxy == args[0];
                }
                default -> {
                    return null;
                }
            }
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, invocation);
    }

    private void arrived(Object messageInfo) {
        // A fresh map per stop, filled by StudioObjects.stop while the stop is built.
        Map<String, Object> newHandles = new ConcurrentHashMap<>();
        DebugStop next = StudioObjects.stop(messageInfo, newHandles);
        // Handles and id are written before stop, so a thread that reads the new stop also sees
        // the matching handles and id.
        handles = newHandles;
        messageId = StudioObjects.call(messageInfo, "getMuleMessageInfoId");
        stop = next;
        changed();
    }

    private void moved() {
        stop = null;
        messageId = null;
        handles = Map.of();
        changed();
    }

    /**
     * Listeners run on the thread that delivered the event; one that throws is logged and does not
     * keep the rest from running.
     */
    private void changed() {
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                Activator.logError("SyraRa Studio AI debugger listener failed", e);
            }
        }
    }

    /**
     * Fetched on every call, so a reconnected client is picked up; null means no debug connection.
     */
    private Object client() throws Exception {
        Object service = bundle.loadClass(BUNDLE + ".service.MuleDebuggerService")
            .getMethod("getDefault").invoke(null);
        Object client = service.getClass().getMethod("getDebuggerClient").invoke(service);
        if (client == null) {
            throw new IllegalStateException("Studio's debugger is not connected.");
        }
        return client;
    }

    private Object callback(BiConsumer<String, Object[]> onEvent) throws ClassNotFoundException {
        var type = bundle.loadClass(CALLBACK);
        InvocationHandler invocation = (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString" -> {
                    return "SyraRa Studio AI debugger callback";
                }
                case "hashCode" -> {
                    return System.identityHashCode(proxy);
                }
                case "equals" -> {
                    return proxy == args[0];
                }
                default -> {
                    // Methods without parameters pass an empty array instead of null.
                    onEvent.accept(method.getName(), args == null ? new Object[0] : args);
                    return null;
                }
            }
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, invocation);
    }

    /**
     * Returns the first public method with this name and parameter count; with several such
     * overloads, whichever getMethods lists first is used.
     */
    private static Method method(Object target, String name, int parameters) throws NoSuchMethodException {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == parameters) {
                return m;
            }
        }
        throw new NoSuchMethodException(name + " on " + target.getClass().getName());
    }

    private static String message(Object error) {
        // Prefers the Throwable's own message, then the value of getException(), then a fixed
        // fallback text.
        String message = error instanceof Throwable t ? t.getMessage() : null;
        if (message == null || message.isBlank()) {
            message = text(StudioObjects.call(StudioObjects.call(error, "getException"), "getValue"));
        }
        return message == null ? "The debugger could not evaluate the script." : message;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Listens for the debugger view in existing windows and in any window opened later.
     */
    private void watchDebuggerView() {
        IPartListener2 parts = new IPartListener2() {
            @Override
            public void partOpened(IWorkbenchPartReference ref) {
                if (VIEW.equals(ref.getId())) {
                    register("Mule Debugger view opened");
                }
            }

            @Override
            public void partClosed(IWorkbenchPartReference ref) {
                if (VIEW.equals(ref.getId())) {
                    // Registers again shortly after the view has closed.
                    Display.getCurrent().timerExec(500, () -> register("Mule Debugger view closed"));
                }
            }
        };
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            window.getPartService().addPartListener(parts);
        }
        PlatformUI.getWorkbench().addWindowListener(new IWindowListener() {
            @Override
            public void windowOpened(IWorkbenchWindow window) {
                window.getPartService().addPartListener(parts);
            }

            @Override
            public void windowActivated(IWorkbenchWindow window) {
            }

            @Override
            public void windowDeactivated(IWorkbenchWindow window) {
            }

            @Override
            public void windowClosed(IWorkbenchWindow window) {
            }
        });
    }
}
