/*
 * Stand-in for the Mule Debugger view (org.mule.tooling.ui.contribution.debugger.view): where the
 * message stopped, its payload, attributes and vars as a tree, and Resume and Next buttons.
 */
package org.mule.tooling.ui.contribution.debugger.view;

import com.mulesoft.mule.debugger.response.MuleMessageInfo;
import com.mulesoft.mule.debugger.response.ObjectFieldDefinition;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;
import org.mule.tooling.ui.contribution.debugger.controller.DebuggerEventTypes;
import org.mule.tooling.ui.contribution.debugger.service.MuleDebuggerService;
import org.mule.tooling.utils.eventbus.EventBus;

public final class MuleDebuggerView extends ViewPart {

	private Label where;
	private Tree tree;
	private final DebuggerEventTypes.IMessageArrivedHandler arrived = message -> show(message);
	private final DebuggerEventTypes.IResumeHandler resumed = () -> show(null);
	private final DebuggerEventTypes.INextStepHandler stepped = () -> show(null);
	private final DebuggerEventTypes.IDisconnectedHandler disconnected = () -> show(null);

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(3, false));
		where = new Label(parent, SWT.NONE);
		where.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button resume = new Button(parent, SWT.PUSH);
		resume.setText("Resume");
		resume.addListener(SWT.Selection, e -> MuleDebuggerService.getDefault().resume());
		Button next = new Button(parent, SWT.PUSH);
		next.setText("Next processor");
		next.addListener(SWT.Selection, e -> MuleDebuggerService.getDefault().nextStep());
		tree = new Tree(parent, SWT.BORDER);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		EventBus bus = MuleDebuggerService.getDefault().getEventBus();
		bus.registerListener(DebuggerEventTypes.MULE_MESSAGE_ARRIVED, arrived);
		bus.registerListener(DebuggerEventTypes.RESUMED, resumed);
		bus.registerListener(DebuggerEventTypes.NEXT_STEP, stepped);
		bus.registerListener(DebuggerEventTypes.DISCONNECTED, disconnected);
		var client = MuleDebuggerService.getDefault().getDebuggerClient();
		show(client == null ? null : client.current());
	}

	private void show(MuleMessageInfo message) {
		if (tree == null || tree.isDisposed()) return;
		tree.getDisplay().asyncExec(() -> {
			if (tree.isDisposed()) return;
			tree.removeAll();
			if (message == null) {
				where.setText("Not stopped");
				return;
			}
			where.setText("Stopped at " + message.getMessageProcessorInfo().getIdentifier() + " ("
					+ message.getMessageProcessorInfo().getPath() + ") in " + message.getAppName());
			add(null, message.getDefinitions());
			for (TreeItem item : tree.getItems()) item.setExpanded(true);
		});
	}

	private void add(TreeItem parent, List<ObjectFieldDefinition> fields) {
		for (ObjectFieldDefinition field : fields) {
			TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
			item.setText(field.getName() + " = " + field.getValue() + (field.isHasUnloadedChildren() ? " (not loaded)" : ""));
			add(item, field.getInnerElements());
		}
	}

	@Override
	public void setFocus() {
		tree.setFocus();
	}

	@Override
	public void dispose() {
		EventBus bus = MuleDebuggerService.getDefault().getEventBus();
		bus.unRegisterListener(DebuggerEventTypes.MULE_MESSAGE_ARRIVED, arrived);
		bus.unRegisterListener(DebuggerEventTypes.RESUMED, resumed);
		bus.unRegisterListener(DebuggerEventTypes.NEXT_STEP, stepped);
		bus.unRegisterListener(DebuggerEventTypes.DISCONNECTED, disconnected);
		super.dispose();
	}
}
