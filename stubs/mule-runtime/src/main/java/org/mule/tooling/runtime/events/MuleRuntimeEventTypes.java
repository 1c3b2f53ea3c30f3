/*
 * Stand-in for the Mule IDE's runtime event types.
 */
package org.mule.tooling.runtime.events;

import org.mule.tooling.utils.eventbus.EventType;

public final class MuleRuntimeEventTypes {

	public static final EventType<IMuleRuntimeEventListener> ON_MULE_RUNTIME_EVENT = new EventType<>("ON_MULE_RUNTIME_EVENT");

	private MuleRuntimeEventTypes() {}
}
