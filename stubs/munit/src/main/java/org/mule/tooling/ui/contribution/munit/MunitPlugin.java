/*
 * Stand-in for the Mule IDE's MUnit plug-in (MunitPlugin): the event bus MUnit runs post their
 * status on.
 */
package org.mule.tooling.ui.contribution.munit;

import org.mule.tooling.utils.eventbus.EventBus;

public final class MunitPlugin {

	public static final String ID = "org.mule.tooling.ui.contribution.munit";

	private static final EventBus EVENT_BUS = new EventBus();

	private MunitPlugin() {}

	public static EventBus getEventBus() {
		return EVENT_BUS;
	}
}
