/*
 * Stand-in for the Mule debugger's event types: a message stopped at a processor, a step to the
 * next one, a resume, and the end of the debug connection. Each type's argument is the handler
 * interface its listeners implement.
 */
package org.mule.tooling.ui.contribution.debugger.controller;

import com.mulesoft.mule.debugger.response.MuleMessageInfo;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEventHandler;

public final class DebuggerEventTypes {

	public interface IMessageArrivedHandler extends IEventHandler {
		void onMessageArrived(MuleMessageInfo message);
	}

	public interface INextStepHandler extends IEventHandler {
		void onNextStep();
	}

	public interface IResumeHandler extends IEventHandler {
		void onDebuggerResume();
	}

	public interface IDisconnectedHandler extends IEventHandler {
		void onDisconnected();
	}

	public static final EventType<IMessageArrivedHandler> MULE_MESSAGE_ARRIVED = new EventType<>("MULE_MESSAGE_ARRIVED");
	public static final EventType<INextStepHandler> NEXT_STEP = new EventType<>("NEXT_STEP");
	public static final EventType<IResumeHandler> RESUMED = new EventType<>("RESUMED");
	public static final EventType<IDisconnectedHandler> DISCONNECTED = new EventType<>("DISCONNECTED");

	private DebuggerEventTypes() {}
}
