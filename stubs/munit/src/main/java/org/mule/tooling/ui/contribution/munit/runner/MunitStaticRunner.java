/*
 * Stand-in for the MUnit static runner (runner.MunitStaticRunner): runs or debugs the chosen suite
 * files (relative to src/test/munit) of a project, and within them the named tests or all of them,
 * through an MUnit launch configuration named "<project> MUnit". The launch is made and registered
 * before this returns.
 */
package org.mule.tooling.ui.contribution.munit.runner;

import java.util.ArrayList;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;

public final class MunitStaticRunner {

	public static final String TYPE = "org.eclipse.jdt.munit.launchconfig";

	private MunitStaticRunner() {}

	/** @param coverage unused by the stand-in: it reports no coverage */
	public static void runOrDebugMunitTest(IProject project, Set<String> suites, Set<String> tests, String mode, String coverage)
			throws CoreException {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(TYPE);
		String name = project.getName() + " MUnit";
		ILaunchConfigurationWorkingCopy copy = null;
		for (ILaunchConfiguration existing : manager.getLaunchConfigurations(type)) {
			if (existing.getName().equals(name)) copy = existing.getWorkingCopy();
		}
		if (copy == null) copy = type.newInstance(null, name);
		copy.setAttribute(MunitLaunchDelegate.PROJECT, project.getName());
		copy.setAttribute(MunitLaunchDelegate.SUITES, new ArrayList<>(suites));
		copy.setAttribute(MunitLaunchDelegate.TESTS, new ArrayList<>(tests));
		copy.doSave().launch(mode, new NullProgressMonitor(), false);
	}
}
