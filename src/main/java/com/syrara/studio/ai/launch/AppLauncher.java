/*
 * Abstracts launching in Studio behind one interface: LaunchTools asks running for the current
 * launch, calls stop and then start, and polls running and deployment until an outcome shows.
 */
package com.syrara.studio.ai.launch;

/**
 * The seam that lets the launch tools be tested without a Studio instance.
 */
public interface AppLauncher {

    /** What is running in Studio right now, or {@code null} when nothing is. */
    Running running(String project);

    /**
     * Starts the project's Mule app the way the Run or Debug As menu does.
     *
     * @param mode {@code run} or {@code debug}
     */
    void start(String project, String mode) throws Exception;

    /** Stops the running launch. */
    boolean stop() throws Exception;

    /**
     * What the launcher heard about the app itself, not the console's word for it.
     * {@code null} while undecided.
     */
    default Deployment deployment(String app) {
        // The default never reports an outcome, so the deploy is then decided only by what the
        // console prints or by the launch ending.
        return null;
    }

    /** What the launcher heard about a deployment. */
    enum Deployment { STARTED, FAILED }

    /** A running launch: its project and how it was started. */
    record Running(String name, String mode) {}
}
