/*
 * Stand-in for the Mule debugger service (MuleDebuggerService): its event bus and its client. When
 * a Mule Applications launch in debug mode gets its process, the service connects to the debug port
 * the launch delegate of the runtime stand-in put in the launch attribute
 * org.mule.tooling.runtime.debugPort. A message stopping there posts MULE_MESSAGE_ARRIVED and shows
 * the Mule Debugger view; resume and nextStep post RESUMED and NEXT_STEP; the connection ending
 * posts DISCONNECTED.
 */
package org.mule.tooling.ui.contribution.debugger.service;

import com.mulesoft.mule.debugger.client.MuleDebuggerClient;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.runtime.MuleLaunchDelegate;
import org.mule.tooling.ui.contribution.debugger.controller.DebuggerEventTypes;
import org.mule.tooling.utils.eventbus.EventBus;

public final class MuleDebuggerService {

	public static final String VIEW = "org.mule.tooling.ui.contribution.debugger.view";

	private static final MuleDebuggerService DEFAULT = new MuleDebuggerService();

	private final EventBus eventBus = new EventBus();
	private final Set<ILaunch> connected = ConcurrentHashMap.newKeySet();
	private volatile MuleDebuggerClient client;

	private MuleDebuggerService() {
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(new ILaunchListener() {
			@Override
			public void launchAdded(ILaunch launch) {
			}

			@Override
			public void launchChanged(ILaunch launch) {
				String port = launch.getAttribute(MuleLaunchDelegate.DEBUG_PORT);
				if (port != null && connected.add(launch)) {
					Thread thread = new Thread(() -> connect(Integer.parseInt(port)), "Mule debugger client");
					thread.setDaemon(true);
					thread.start();
				}
			}

			@Override
			public void launchRemoved(ILaunch launch) {
				connected.remove(launch);
			}
		});
	}

	public static MuleDebuggerService getDefault() {
		return DEFAULT;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	/** The connection to the app being debugged, or null when none is. */
	public MuleDebuggerClient getDebuggerClient() {
		return client;
	}

	/** Releases the stopped message. */
	public void resume() {
		MuleDebuggerClient current = client;
		if (current == null || current.current() == null) return;
		current.resume();
		eventBus.fireEvent(DebuggerEventTypes.RESUMED, DebuggerEventTypes.IResumeHandler::onDebuggerResume);
	}

	/** Goes on to the next processor. */
	public void nextStep() {
		MuleDebuggerClient current = client;
		if (current == null || current.current() == null) return;
		current.nextStep();
		eventBus.fireEvent(DebuggerEventTypes.NEXT_STEP, DebuggerEventTypes.INextStepHandler::onNextStep);
	}

	private void connect(int port) {
		Socket socket = null;
		for (int attempt = 0; attempt < 150 && socket == null; attempt++) {
			try {
				socket = new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (Exception notYet) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		if (socket == null) return;
		try {
			MuleDebuggerClient opened = new MuleDebuggerClient(socket);
			client = opened;
			opened.read(message -> {
				eventBus.fireEvent(DebuggerEventTypes.MULE_MESSAGE_ARRIVED, h -> h.onMessageArrived(message));
				showView();
			});
		} catch (Exception ended) {
			// the app stopped
		}
		client = null;
		eventBus.fireEvent(DebuggerEventTypes.DISCONNECTED, DebuggerEventTypes.IDisconnectedHandler::onDisconnected);
	}

	private static void showView() {
		if (!PlatformUI.isWorkbenchRunning()) return;
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			try {
				if (page != null) page.showView(VIEW, null, IWorkbenchPage.VIEW_VISIBLE);
			} catch (Exception e) {
				// the view is optional
			}
		});
	}
}
