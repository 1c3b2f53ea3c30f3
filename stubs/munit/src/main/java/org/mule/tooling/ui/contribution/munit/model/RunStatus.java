/*
 * Stand-in for the MUnit run status: the project, how many tests the run has, its suites with their
 * finished tests, and whether the test container failed to start. Filled in while the run goes on.
 */
package org.mule.tooling.ui.contribution.munit.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;

public final class RunStatus {

	/** A suite file and its finished tests. */
	public static final class SuiteStatus {
		private final String path;
		public volatile boolean error;
		private volatile String cause;
		private final List<TestStatus> tests = new CopyOnWriteArrayList<>();

		public SuiteStatus(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

		public String getCause() {
			return cause;
		}

		public void fail(String why) {
			cause = why;
			error = true;
		}

		public List<TestStatus> getTests() {
			return tests;
		}
	}

	/** One finished test: PASSED, FAILED, ERROR or IGNORED, with the failure's cause. */
	public static final class TestStatus {
		private final String name;
		private final String status;
		private final String cause;

		public TestStatus(String name, String status, String cause) {
			this.name = name;
			this.status = status;
			this.cause = cause;
		}

		public boolean isFinished() {
			return true;
		}

		public boolean isIgnored() {
			return status.equals("IGNORED");
		}

		public boolean hasError() {
			return status.equals("ERROR");
		}

		public boolean hasFailed() {
			return status.equals("FAILED");
		}

		public String getName() {
			return name;
		}

		public String getCause() {
			return cause;
		}
	}

	private final IProject project;
	private final List<SuiteStatus> suites = new CopyOnWriteArrayList<>();
	private volatile int numberOfTests;
	private volatile boolean finished;
	private volatile boolean containerStartFailed;
	private volatile String cause;

	public RunStatus(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}

	public boolean isFinished() {
		return finished;
	}

	public int getNumberOfTests() {
		return numberOfTests;
	}

	public boolean hasContainerStartFailed() {
		return containerStartFailed;
	}

	public String getCause() {
		return cause;
	}

	public List<SuiteStatus> getSuites() {
		return suites;
	}

	public void tests(int count) {
		numberOfTests = count;
	}

	public void containerFailed(String why) {
		cause = why;
		containerStartFailed = true;
	}

	public void finish() {
		finished = true;
	}
}
