/*
 * Stand-in for the Mule IDE's Run As > Mule Application shortcut
 * (org.mule.tooling.runtime.muleLaunchShortcut): for the selected project (or the edited file's
 * project) it makes a Mule Applications configuration named after the project, saves it, and
 * launches it in the asked mode.
 */
package org.mule.tooling.runtime;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

public final class MuleLaunchShortcut implements ILaunchShortcut {

	public static final String TYPE = "org.mule.tooling.runtime.muleServerLaunchType";

	@Override
	public void launch(ISelection selection, String mode) {
		if (selection instanceof IStructuredSelection structured) {
			IResource resource = Adapters.adapt(structured.getFirstElement(), IResource.class);
			if (resource != null) launch(resource.getProject(), mode);
		}
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
		IResource resource = Adapters.adapt(editor.getEditorInput(), IResource.class);
		if (resource != null) launch(resource.getProject(), mode);
	}

	private static void launch(IProject project, String mode) {
		try {
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationType type = manager.getLaunchConfigurationType(TYPE);
			ILaunchConfiguration config = null;
			for (ILaunchConfiguration existing : manager.getLaunchConfigurations(type)) {
				if (existing.getName().equals(project.getName())) config = existing;
			}
			if (config == null) {
				ILaunchConfigurationWorkingCopy copy = type.newInstance(null, project.getName());
				copy.setAttribute(MuleLaunchDelegate.PROJECT, project.getName());
				config = copy.doSave();
			}
			DebugUITools.launch(config, mode);
		} catch (CoreException e) {
			MuleRuntimePlugin.getDefault().getLog().log(e.getStatus());
		}
	}
}
