/*
 * Stand-in for the MUnit run status event type.
 */
package org.mule.tooling.ui.contribution.munit.event;

import org.mule.tooling.utils.eventbus.EventType;

public final class RunStatusEvent {

	public static final EventType<IMunitRunStatusChangedListener> ON_MUNIT_SUITE_STATUS_CHANGED =
			new EventType<>("ON_MUNIT_SUITE_STATUS_CHANGED");

	private RunStatusEvent() {}
}
