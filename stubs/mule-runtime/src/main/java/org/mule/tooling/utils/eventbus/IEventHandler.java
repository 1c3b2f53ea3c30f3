/*
 * Stand-in for the Mule IDE's event bus handler marker (org.mule.tooling.utils.eventbus.IEventHandler).
 */
package org.mule.tooling.utils.eventbus;

public interface IEventHandler {
}
