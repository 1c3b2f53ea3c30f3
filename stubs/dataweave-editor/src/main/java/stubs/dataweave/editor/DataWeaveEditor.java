/*
 * Stands in for the Mule IDE's DataWeave editor (an Xtext editor), which cannot be had here. It edits
 * .dwl files as text, creates the actions contributed to its extension point
 * stubs.dataweave.editor.actions (with createExecutableExtension, so "Class:data" reaches
 * setInitializationData), hands them its source viewer when they are ISourceViewerAware, and shows
 * them in its context menu. Like the real editor it marks the script's problems: after each pause in
 * typing it runs `dw validate` (the first dw on the PATH or in ~/.dw/bin, such as the stand-in in
 * stubs/dw) and shows each [ERROR] it prints as an error annotation on the line it names.
 */
package stubs.dataweave.editor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.xtext.ui.editor.ISourceViewerAware;

/** A text editor for DataWeave scripts that takes context menu actions from other plug-ins. */
public class DataWeaveEditor extends TextEditor {

	/** The extension point other plug-ins contribute actions to. */
	public static final String ACTIONS = "stubs.dataweave.editor.actions";

	/** The annotation type of the problems shown; its name ends in "error". */
	static final String ERROR = "org.eclipse.ui.workbench.texteditor.error";

	/** The names a script may use without declaring them: what Mule binds. */
	static final List<String> BINDINGS = List.of("payload", "attributes", "vars", "message", "error",
			"correlationId", "authentication", "dataType", "flow", "app", "mule", "server", "p", "lookup");

	private static final Pattern PROBLEM = Pattern.compile("^\\[ERROR\\]\\s*(.*)$");
	private static final Pattern AT = Pattern.compile("\\(line: (\\d+), column: ?(\\d+)\\)");

	private final List<IAction> contributed = new ArrayList<>();
	private Annotation[] shown = new Annotation[0];
	private IDocument document;
	private Job validation;
	private final IDocumentListener changes = new IDocumentListener() {
		@Override
		public void documentAboutToBeChanged(DocumentEvent event) {
		}

		@Override
		public void documentChanged(DocumentEvent event) {
			validation.schedule(700);
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(ACTIONS)) {
			try {
				Object action = element.createExecutableExtension("class");
				if (action instanceof ISourceViewerAware aware) {
					aware.setSourceViewer(getSourceViewer());
				}
				if (action instanceof IAction a) {
					contributed.add(a);
				}
			} catch (CoreException e) {
				Platform.getLog(DataWeaveEditor.class).error("Could not create the DataWeave editor action "
						+ element.getAttribute("class") + " of " + element.getContributor().getName(), e);
			}
		}
		Display display = parent.getDisplay();
		validation = Job.create("Check the DataWeave script", monitor -> {
			String[] text = new String[1];
			display.syncExec(() -> text[0] = document == null ? null : document.get());
			if (text[0] != null) {
				List<Object[]> problems = validate(text[0]);
				display.asyncExec(() -> show(problems));
			}
			return Status.OK_STATUS;
		});
		validation.setSystem(true);
		document = getDocumentProvider().getDocument(getEditorInput());
		if (document != null) {
			document.addDocumentListener(changes);
			validation.schedule();
		}
	}

	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);
		if (!contributed.isEmpty()) {
			menu.add(new Separator("dataweave"));
			for (IAction action : contributed) {
				menu.add(action);
			}
		}
	}

	@Override
	public void dispose() {
		if (document != null) {
			document.removeDocumentListener(changes);
		}
		if (validation != null) {
			validation.cancel();
		}
		super.dispose();
	}

	/** The problems `dw validate` reports, each as {line, column, message}; none when there is no dw. */
	static List<Object[]> validate(String script) {
		List<Object[]> out = new ArrayList<>();
		Path dw = findDw();
		if (dw == null) {
			return out;
		}
		Path file = null;
		try {
			file = Files.createTempFile("dataweave-editor-", ".dwl");
			Files.writeString(file, script, StandardCharsets.UTF_8);
			List<String> command = new ArrayList<>(List.of(dw.toString(), "validate"));
			for (String name : BINDINGS) {
				command.add("-i");
				command.add(name);
			}
			command.add("-f");
			command.add(file.toString());
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!process.waitFor(15, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				return out;
			}
			Object[] last = null;
			for (String line : output.split("\n")) {
				Matcher problem = PROBLEM.matcher(line.strip());
				Matcher at = AT.matcher(line);
				if (problem.matches()) {
					last = new Object[] {0, 0, problem.group(1)};
					out.add(last);
				} else if (last != null && at.find()) {
					last[0] = Integer.parseInt(at.group(1));
					last[1] = Integer.parseInt(at.group(2));
				}
			}
		} catch (Exception e) {
			Platform.getLog(DataWeaveEditor.class).warn("Could not check the DataWeave script with " + dw + ": " + e);
		} finally {
			try {
				if (file != null) Files.deleteIfExists(file);
			} catch (Exception ignored) {
			}
		}
		return out;
	}

	/** dw on the PATH, else in ~/.dw/bin. */
	static Path findDw() {
		List<Path> candidates = new ArrayList<>();
		String path = System.getenv("PATH");
		if (path != null) {
			for (String dir : path.split(File.pathSeparator)) {
				if (!dir.isBlank()) candidates.add(Path.of(dir, "dw"));
			}
		}
		candidates.add(Path.of(System.getProperty("user.home"), ".dw", "bin", "dw"));
		for (Path candidate : candidates) {
			if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) return candidate;
		}
		return null;
	}

	/** Replaces the problems shown with these, on the lines they name. */
	private void show(List<Object[]> problems) {
		IAnnotationModel model = getDocumentProvider() == null ? null
				: getDocumentProvider().getAnnotationModel(getEditorInput());
		if (model == null || document == null) return;
		Map<Annotation, Position> added = new HashMap<>();
		for (Object[] problem : problems) {
			int line = Math.max(1, Math.min((Integer) problem[0], document.getNumberOfLines()));
			try {
				IRegion region = document.getLineInformation(line - 1);
				int column = Math.max(0, Math.min((Integer) problem[1] - 1, region.getLength()));
				added.put(new Annotation(ERROR, false, (String) problem[2]),
						new Position(region.getOffset() + column, Math.max(1, region.getLength() - column)));
			} catch (BadLocationException e) {
				// The document changed meanwhile; the next check places it again.
			}
		}
		if (model instanceof IAnnotationModelExtension extension) {
			extension.replaceAnnotations(shown, added);
		} else {
			for (Annotation old : shown) model.removeAnnotation(old);
			added.forEach(model::addAnnotation);
		}
		shown = added.keySet().toArray(new Annotation[0]);
	}
}
