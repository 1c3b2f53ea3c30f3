package com.syrara.studio.ai.launch;

import java.util.List;

/**
 * Runs MUnit tests for a project.
 */
public interface MunitRunner {

    /**
     * Starts MUnit on the project.
     *
     * @throws Exception the run could not be started
     */
    void start(String project, List<String> suites, List<String> tests, String mode)
            throws Exception;

    /** Whether a run is in progress. */
    boolean running();

    /** What this run printed. */
    String console();

    /** The state of the current run. */
    Run run();

    /** One test case and how it ended. */
    record Test(String suite, String name, Outcome outcome, String cause) {}

    /** The whole run. */
    record Run(boolean finished, int tests, List<Test> results, String error) {}

    /** How a test case ended. */
    enum Outcome { PASSED, FAILED, ERROR, IGNORED }
}
