/*
 * Stand-in for the Mule IDE's Mule Applications launch delegate (launch type
 * org.mule.tooling.runtime.muleServerLaunchType). It starts the stand-in Mule server
 * (server.MuleServer) as a process of the launch, with the workbench's own java on this bundle's
 * jar, for the project named by the configuration's "project" attribute (else its name). The debug
 * console shows the process as "<configuration> [Mule Applications] ...". What the server logs
 * decides the deploy events posted on MuleRuntimePlugin's event bus (onAppStarted,
 * onAppDeploymentFailed); its end posts onServerShutdown. In debug mode the server gets a free
 * loopback port, kept in the launch attribute DEBUG_PORT, for the debugger stand-in to connect to.
 */
package org.mule.tooling.runtime;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.mule.tooling.runtime.events.MuleRuntimeEventTypes;

public final class MuleLaunchDelegate extends LaunchConfigurationDelegate {

	/** The configuration attribute naming the project to run. */
	public static final String PROJECT = "project";
	/** The launch attribute holding the debug port of a debug launch. */
	public static final String DEBUG_PORT = "org.mule.tooling.runtime.debugPort";

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		String name = configuration.getAttribute(PROJECT, configuration.getName());
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.isOpen()) throw new CoreException(Status.error("The project " + name + " is not open."));
		List<String> command = new ArrayList<>(List.of(java(), "-cp", jar(MuleRuntimePlugin.ID),
				"org.mule.tooling.runtime.server.MuleServer", project.getLocation().toOSString(), name));
		if (ILaunchManager.DEBUG_MODE.equals(mode)) {
			int port = freePort();
			launch.setAttribute(DEBUG_PORT, Integer.toString(port));
			command.add(Integer.toString(port));
		}
		Process process = DebugPlugin.exec(command.toArray(String[]::new), project.getLocation().toFile());
		IProcess shown = DebugPlugin.newProcess(launch, process, "Mule Server (" + name + ")");
		follow(shown, process, configuration.getName(), name);
	}

	/** Posts the deploy outcome the server logs, and the shutdown when it ends. */
	private static void follow(IProcess shown, Process process, String server, String app) {
		var bus = MuleRuntimePlugin.getDefault().getEventBus();
		var output = shown.getStreamsProxy().getOutputStreamMonitor();
		StringBuilder seen = new StringBuilder();
		boolean[] decided = {false};
		org.eclipse.debug.core.IStreamListener listener = (text, monitor) -> {
			synchronized (seen) {
				if (decided[0]) return;
				seen.append(text);
				if (seen.indexOf("Started app '" + app + "'") >= 0) {
					decided[0] = true;
					bus.fireEvent(MuleRuntimeEventTypes.ON_MULE_RUNTIME_EVENT, l -> l.onAppStarted(server, app));
				} else if (seen.indexOf("Failed to deploy artifact [" + app + "]") >= 0) {
					decided[0] = true;
					bus.fireEvent(MuleRuntimeEventTypes.ON_MULE_RUNTIME_EVENT, l -> l.onAppDeploymentFailed(server, app));
				}
			}
		};
		synchronized (seen) {
			output.addListener(listener);
			listener.streamAppended(output.getContents(), output);
		}
		Thread ended = new Thread(() -> {
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				return;
			}
			bus.fireEvent(MuleRuntimeEventTypes.ON_MULE_RUNTIME_EVENT, l -> l.onServerShutdown(server));
		}, "Mule server " + app);
		ended.setDaemon(true);
		ended.start();
	}

	/** The workbench's own java. */
	public static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	/** The jar or folder a bundle was installed from, for a process's class path. */
	public static String jar(String bundle) throws CoreException {
		try {
			return FileLocator.getBundleFileLocation(org.eclipse.core.runtime.Platform.getBundle(bundle))
					.orElseThrow().getAbsolutePath();
		} catch (RuntimeException e) {
			throw new CoreException(new Status(IStatus.ERROR, MuleRuntimePlugin.ID, "Cannot locate bundle " + bundle, e));
		}
	}

	private static int freePort() throws CoreException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new CoreException(Status.error("No free port for the debugger", e));
		}
	}
}
