/*
 * Reads the file in the active editor for the chat: the whole text for "Include open file" and
 * the selected lines for "+ Context". Text comes from the editor's document, so unsaved edits are
 * what the model sees; a file with no text editor behind it is read from disk. textEditor also
 * finds the text page of a multi-page editor, such as the Mule editor's Configuration XML tab,
 * for Insert at cursor.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.llm.Attachment;
import com.syrara.studio.ai.llm.SecretMask;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/** The file open in the active editor and what is selected in it. */
final class ActiveFile {
	private ActiveFile() {}

	/**
	 * The active editor's workspace file with its current text, or null when no editor is
	 * active or it shows no workspace text file.
	 */
	static Attachment capture(IWorkbenchPage page) throws Exception {
		IEditorPart editor = page == null ? null : page.getActiveEditor();
		IFile file = editor == null ? null : Adapters.adapt(editor.getEditorInput(), IFile.class);
		EclipseProject project = file == null ? null : EclipseProject.of(file.getProject());
		if (project == null) {
			return null;
		}
		String path = file.getProjectRelativePath().toString();
		// A file kept for secrets is never sent, open or not.
		if (SecretMask.isBlocked(path)) {
			return null;
		}
		IDocument document = document(textEditor(editor));
		String content = document != null ? document.get() : project.read(path);
		if (content == null || content.indexOf(0) >= 0) {
			return null;
		}
		return Attachment.openFile(project.name(), path, content);
	}

	/**
	 * The text editor of {@code editor}: itself, the page showing in a multi-page editor, or
	 * what it adapts to; null when there is none.
	 */
	static ITextEditor textEditor(IEditorPart editor) {
		if (editor == null) {
			return null;
		}
		if (editor instanceof ITextEditor text) {
			return text;
		}
		// Only the page on show counts, so text is never inserted into a hidden tab.
		if (editor instanceof MultiPageEditorPart pages) {
			return pages.getSelectedPage() instanceof ITextEditor text ? text : null;
		}
		return Adapters.adapt(editor, ITextEditor.class);
	}

	/** The whole lines the selection touches, or null when nothing is selected. */
	static Attachment selection(IEditorPart editor) {
		ITextEditor text = textEditor(editor);
		IDocument document = document(text);
		if (document == null
				|| !(text.getSelectionProvider().getSelection() instanceof ITextSelection selected)
				|| selected.getLength() == 0) {
			return null;
		}
		try {
			int first = document.getLineOfOffset(selected.getOffset());
			int end = selected.getOffset() + selected.getLength();
			int last = document.getLineOfOffset(end);
			// A selection ending at the very start of a line does not take that line.
			if (last > first && document.getLineOffset(last) == end) {
				last--;
			}
			int from = document.getLineOffset(first);
			int to = document.getLineOffset(last) + document.getLineLength(last);
			String delimiter = document.getLineDelimiter(last);
			String lines = document.get(from, to - from - (delimiter == null ? 0 : delimiter.length()));
			IEditorInput input = text.getEditorInput();
			IFile file = Adapters.adapt(input, IFile.class);
			EclipseProject project = file == null ? null : EclipseProject.of(file.getProject());
			String path = project == null ? input.getName() : file.getProjectRelativePath().toString();
			if (SecretMask.isBlocked(path)) {
				return null;
			}
			return Attachment.selection(project == null ? null : project.name(), path, first + 1, last + 1, lines);
		} catch (BadLocationException e) {
			return null;
		}
	}

	private static IDocument document(ITextEditor editor) {
		return editor == null || editor.getDocumentProvider() == null ? null
				: editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}
}
