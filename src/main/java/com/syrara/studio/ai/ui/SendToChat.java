/*
 * Sends what a workbench part holds to the chat view, for the commands plugin.xml puts on those
 * parts: the Console view's selection or whole console, the markers selected in the Problems view,
 * and the flow XML selected in a text editor with a request for MUnit tests of its flows.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.llm.Attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;

/** The handler of the "Send ... to SyraRa Studio AI" commands. */
public class SendToChat extends AbstractHandler {

	/** A flow or sub-flow start tag; group 1 is its name. */
	private static final Pattern FLOW = Pattern.compile("<(?:sub-)?flow\\b(?!-)[^>]*?\\bname\\s*=\\s*\"([^\"]*)\"");

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		Attachments.Result result;
		String prompt = null;
		switch (event.getCommand().getId()) {
		case "com.syrara.studio.ai.attachConsole" -> {
			if (!(part instanceof IConsoleView view)) return null;
			result = Consoles.attach(view, selection);
		}
		case "com.syrara.studio.ai.attachProblems" -> {
			List<IMarker> markers = new ArrayList<>();
			if (selection instanceof IStructuredSelection items) {
				for (Object item : items) {
					IMarker marker = Adapters.adapt(item, IMarker.class);
					if (marker != null) markers.add(marker);
				}
			}
			result = Problems.attach(markers);
		}
		default -> {
			if (!(part instanceof ITextEditor editor) || !(selection instanceof ITextSelection text)
					|| text.getLength() == 0) return null;
			// The flows the selection holds, else the flow it sits in.
			List<String> flows = new ArrayList<>();
			Matcher flow = FLOW.matcher(text.getText());
			while (flow.find()) flows.add(flow.group(1));
			if (flows.isEmpty()) {
				String before = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get()
						.substring(0, text.getOffset());
				Matcher enclosing = FLOW.matcher(before);
				String last = null;
				while (enclosing.find()) last = enclosing.group(1);
				if (last != null) flows.add(last);
			}
			IFile file = Adapters.adapt(editor.getEditorInput(), IFile.class);
			result = new Attachments.Result(List.of(Attachment.processors(
					file == null ? null : file.getProject().getName(),
					flows.size() == 1 ? flows.get(0) : file == null ? "" : file.getName(),
					List.of(text.getText()))), List.of());
			prompt = Composer.munitPrompt(flows);
		}
		}
		try {
			ChatView view = (ChatView) HandlerUtil.getActiveWorkbenchWindowChecked(event).getActivePage()
					.showView(ChatView.ID);
			view.attach(result, prompt);
		} catch (PartInitException e) {
			throw new ExecutionException("Could not open the SyraRa Studio AI view", e);
		}
		return null;
	}
}
