/*
 * Stand-in for the Mule IDE's event bus event type (org.mule.tooling.utils.eventbus.EventType): a
 * named key whose type argument is the handler interface its listeners implement.
 */
package org.mule.tooling.utils.eventbus;

public final class EventType<T extends IEventHandler> {

	private final String name;

	public EventType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
