/*
 * Stand-in for the MUnit launch delegate (launch type org.eclipse.jdt.munit.launchconfig). It runs
 * MunitMain as a process of the launch, with the workbench's own java on this bundle's jar and the
 * runtime stand-in's, and follows what it prints: a RunStatus is posted on MunitPlugin's bus when
 * the run starts, filled with each suite and finished test as the lines arrive, and posted again
 * when the process ends.
 */
package org.mule.tooling.ui.contribution.munit.runner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.mule.tooling.runtime.MuleLaunchDelegate;
import org.mule.tooling.runtime.MuleRuntimePlugin;
import org.mule.tooling.ui.contribution.munit.MunitPlugin;
import org.mule.tooling.ui.contribution.munit.event.RunStatusEvent;
import org.mule.tooling.ui.contribution.munit.model.RunStatus;

public final class MunitLaunchDelegate extends LaunchConfigurationDelegate {

	static final String PROJECT = "project";
	static final String SUITES = "suites";
	static final String TESTS = "tests";

	private static final Pattern COUNT = Pattern.compile("^MUnit: running (\\d+) tests");
	private static final Pattern SUITE = Pattern.compile("^Running suite (\\S+) \\(");
	private static final Pattern SUITE_ERROR = Pattern.compile("^SUITE ERROR (\\S+): (.*)$");
	private static final Pattern TEST = Pattern.compile("^(PASSED|FAILED|ERROR|IGNORED) (\\S+) / (\\S+)(?:: (.*))?$");

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(configuration.getAttribute(PROJECT, ""));
		if (!project.isOpen()) throw new CoreException(Status.error("The project " + project.getName() + " is not open."));
		String classPath = MuleLaunchDelegate.jar(MunitPlugin.ID) + File.pathSeparator + MuleLaunchDelegate.jar(MuleRuntimePlugin.ID);
		List<String> command = new ArrayList<>(List.of(MuleLaunchDelegate.java(), "-cp", classPath,
				MunitMain.class.getName(), project.getLocation().toOSString(), project.getName(),
				String.join(",", configuration.getAttribute(SUITES, List.of())),
				String.join(",", configuration.getAttribute(TESTS, List.of()))));
		RunStatus status = new RunStatus(project);
		MunitPlugin.getEventBus().fireEvent(RunStatusEvent.ON_MUNIT_SUITE_STATUS_CHANGED, l -> l.changed(status));
		Process process = DebugPlugin.exec(command.toArray(String[]::new), project.getLocation().toFile());
		IProcess shown = DebugPlugin.newProcess(launch, process, "MUnit (" + project.getName() + ")");
		String folder = project.getLocation().append("src/test/munit").toOSString() + File.separator;
		StringBuilder pending = new StringBuilder();
		StringBuilder all = new StringBuilder();
		IStreamMonitor output = shown.getStreamsProxy().getOutputStreamMonitor();
		IStreamListener listener = (text, m) -> {
			synchronized (pending) {
				all.append(text);
				pending.append(text);
				for (int end; (end = pending.indexOf("\n")) >= 0;) {
					line(status, folder, pending.substring(0, end).strip());
					pending.delete(0, end + 1);
				}
			}
		};
		synchronized (pending) {
			output.addListener(listener);
			listener.streamAppended(output.getContents(), output);
		}
		Thread ended = new Thread(() -> {
			int exit;
			try {
				exit = process.waitFor();
			} catch (InterruptedException e) {
				return;
			}
			synchronized (pending) {
				if (exit != 0 && status.getSuites().isEmpty()) {
					status.containerFailed("The test app did not start (exit code " + exit + "): " + all.toString().strip());
				}
				status.finish();
			}
			MunitPlugin.getEventBus().fireEvent(RunStatusEvent.ON_MUNIT_SUITE_STATUS_CHANGED, l -> l.changed(status));
		}, "MUnit run " + project.getName());
		ended.setDaemon(true);
		ended.start();
	}

	private static void line(RunStatus status, String folder, String line) {
		Matcher m;
		if ((m = COUNT.matcher(line)).find()) {
			status.tests(Integer.parseInt(m.group(1)));
		} else if ((m = SUITE.matcher(line)).find()) {
			status.getSuites().add(new RunStatus.SuiteStatus(folder + m.group(1)));
		} else if ((m = SUITE_ERROR.matcher(line)).find()) {
			suite(status, folder + m.group(1)).fail(m.group(2));
		} else if ((m = TEST.matcher(line)).find()) {
			suite(status, folder + m.group(2)).getTests().add(new RunStatus.TestStatus(m.group(3), m.group(1), m.group(4)));
		}
	}

	private static RunStatus.SuiteStatus suite(RunStatus status, String path) {
		for (RunStatus.SuiteStatus suite : status.getSuites()) {
			if (suite.getPath().equals(path)) return suite;
		}
		RunStatus.SuiteStatus suite = new RunStatus.SuiteStatus(path);
		status.getSuites().add(suite);
		return suite;
	}
}
