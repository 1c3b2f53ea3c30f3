/*
 * Stand-in for the Mule IDE's runtime event listener: what a launched Mule server reports about
 * itself and its applications. The second argument of the app events is the application name.
 */
package org.mule.tooling.runtime.events;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IMuleRuntimeEventListener extends IEventHandler {

	void onAppStarted(String server, String app);

	void onAppDeploymentFailed(String server, String app);

	void onServerShutdown(String server);
}
