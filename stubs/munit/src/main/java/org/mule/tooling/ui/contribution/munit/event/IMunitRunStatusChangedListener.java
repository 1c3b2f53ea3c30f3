/*
 * Stand-in for the MUnit run status listener: told when a run starts and when it ends; the status
 * object it gets is updated in place while the run goes on.
 */
package org.mule.tooling.ui.contribution.munit.event;

import org.mule.tooling.ui.contribution.munit.model.RunStatus;
import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IMunitRunStatusChangedListener extends IEventHandler {

	void changed(RunStatus status);
}
