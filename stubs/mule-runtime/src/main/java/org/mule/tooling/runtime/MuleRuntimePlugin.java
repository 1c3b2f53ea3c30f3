/*
 * Stand-in for the Mule IDE's runtime plug-in (org.mule.tooling.runtime.MuleRuntimePlugin): the
 * bundle activator that owns the event bus launched Mule servers post their deploy events on.
 */
package org.mule.tooling.runtime;

import org.eclipse.core.runtime.Plugin;
import org.mule.tooling.utils.eventbus.EventBus;
import org.osgi.framework.BundleContext;

public final class MuleRuntimePlugin extends Plugin {

	public static final String ID = "org.mule.tooling.runtime";

	private static MuleRuntimePlugin plugin;

	private final EventBus eventBus = new EventBus();

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public static MuleRuntimePlugin getDefault() {
		return plugin;
	}

	public EventBus getEventBus() {
		return eventBus;
	}
}
