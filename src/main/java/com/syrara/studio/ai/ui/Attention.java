/*
 * Tells the user an answer is waiting when it ends while they look elsewhere: another part is
 * active or Studio's window is not. The chat tab is highlighted and the Dock or taskbar icon shows
 * a badge of unseen answers ("?" while a question waits), with a beep when the sound is set. Both
 * clear when the user comes back to the chat. The user's Notification hooks are run at the same
 * moment, off the UI thread, since this is the only place the assistant starts waiting on them.
 */
package com.syrara.studio.ai.ui;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syrara.studio.ai.hooks.Hooks;
import com.syrara.studio.ai.render.Alerts;
import com.syrara.studio.ai.settings.AiSettings;

import java.nio.file.Path;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TaskBar;
import org.eclipse.swt.widgets.TaskItem;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

/** The badge, sound and Notification hook for answers that end while the user is away. */
final class Attention {

	private final ChatView view;
	private final IWorkbenchPage page;
	private final Shell shell;
	/** Answers ended while the user was away. */
	private int unseen;
	/** Whether one of them asks the user something. */
	private boolean question;

	private final IPartListener2 parts = new IPartListener2() {
		@Override
		public void partActivated(IWorkbenchPartReference ref) {
			if (ref.getPart(false) == view) {
				seen();
			}
		}
	};

	private final Listener activated = e -> {
		if (!away()) {
			seen();
		}
	};

	Attention(ChatView view) {
		this.view = view;
		this.page = view.getSite().getPage();
		this.shell = view.getSite().getShell();
		page.addPartListener(parts);
		shell.addListener(SWT.Activate, activated);
	}

	/** A turn ended (not cancelled); signals it when the user is elsewhere. */
	void ended(Alerts.Kind kind, String sessionId) {
		if (shell.isDisposed() || !away()) {
			return;
		}
		if (AiSettings.hooksEnabled()) {
			notifyHooks(kind, sessionId);
		}
		if (!AiSettings.alertWhenDone()) {
			return;
		}
		unseen++;
		question |= kind == Alerts.Kind.QUESTION;
		badge(Alerts.badge(unseen, question));
		IWorkbenchSiteProgressService progress = view.getSite().getService(IWorkbenchSiteProgressService.class);
		if (progress != null) {
			progress.warnOfContentChange();
		}
		if (AiSettings.alertSound()) {
			shell.getDisplay().beep();
		}
	}

	void dispose() {
		page.removePartListener(parts);
		if (!shell.isDisposed()) {
			shell.removeListener(SWT.Activate, activated);
			seen();
		}
	}

	/** The chat is not what the user is looking at. */
	private boolean away() {
		return shell.getDisplay().getActiveShell() != shell || page.getActivePart() != view;
	}

	private void seen() {
		if (unseen == 0 && !question) {
			return;
		}
		unseen = 0;
		question = false;
		badge("");
	}

	/** The window's taskbar entry, or the Dock icon where windows have none. */
	private void badge(String text) {
		TaskBar bar = shell.getDisplay().getSystemTaskBar();
		if (bar == null) {
			return;
		}
		TaskItem item = bar.getItem(shell);
		if (item == null) {
			item = bar.getItem(null);
		}
		if (item != null) {
			item.setOverlayText(text);
		}
	}

	/** Runs the user's Notification hooks with the sentence the user would be shown. */
	private void notifyHooks(Alerts.Kind kind, String sessionId) {
		EclipseProject project = EclipseProject.find(page);
		Path cwd = project == null ? null : project.location();
		Job job = Job.create("Run Notification hooks", monitor -> {
			Hooks hooks = Hooks.load(Hooks.userFile());
			ILog log = ILog.of(Attention.class);
			if (hooks.problem() != null) {
				log.warn("Hooks: " + hooks.problem());
			}
			if (!hooks.has(Hooks.Event.NOTIFICATION)) {
				return Status.OK_STATUS;
			}
			ObjectNode input = Hooks.input(Hooks.Event.NOTIFICATION, sessionId, cwd);
			input.put("message", kind.message);
			input.put("notification_type", kind.type);
			Hooks.Outcome outcome = hooks.run(Hooks.Event.NOTIFICATION, null, input, cwd, monitor::isCanceled);
			for (String problem : outcome.problems()) {
				log.warn("Notification hook: " + problem);
			}
			return Status.OK_STATUS;
		});
		job.setSystem(true);
		job.schedule();
	}
}
