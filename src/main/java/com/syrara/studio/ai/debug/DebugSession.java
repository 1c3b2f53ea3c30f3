/*
 * Lets the chat reach a paused app. current() gives the stop to render, and evaluate and expand
 * query the app at that stop within a caller's timeout. watch reports when the stop changes, and
 * its returned handle ends the reporting.
 */
package com.syrara.studio.ai.debug;

import java.time.Duration;

/**
 * The paused application as far as the conversation can see it. Everything the model
 * does at a breakpoint reaches the app through here.
 */
public interface DebugSession {

    /** The stop to send as context. Re-read before every turn: the stop can move under an open chat. */
    DebugStop current();

    /**
     * Evaluates the script in the app, at the stop the conversation sees.
     *
     * @throws java.util.concurrent.TimeoutException when no evaluation response arrives in time
     */
    Evaluation evaluate(String script, Duration timeout) throws Exception;

    /** Loads the lazy fields under an accessor, at the stop the conversation sees, or null when absent. */
    DebugField expand(String accessor, Duration timeout) throws Exception;

    /**
     * Calls back when the debugger moves to another processor, is released or detaches.
     * Running the returned handle stops the callbacks. By default nothing is ever called
     * back.
     */
    default Runnable watch(Runnable listener) {
        // The no-op handle lets callers run the returned Runnable every time, even for sessions
        // that never call back.
        return () -> {};
    }

    /**
     * @param ok        the expression ran to a value
     * @param value     the rendered value, present when it ran
     * @param mimeType  its media type, present when it ran
     * @param error     the runtime's error, present when it did not
     * @param millis    how long the runtime took to answer
     */
    record Evaluation(boolean ok, String value, String mimeType, String error, long millis) {}
}
