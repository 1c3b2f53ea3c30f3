/*
 * The read-only compare behind Review diff and the DataWeave fix's diff: the current text on the
 * left against the proposed text on the right. Neither side can be edited or saved, since nothing
 * here writes to disk; only Accept does. The element type is the file's extension, so Compare
 * picks the viewer that knows XML, DataWeave or YAML.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.edit.FileChange;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

/** A two-way, read-only compare of current and proposed text. */
final class ChangeCompareInput extends CompareEditorInput {

	private static final String PROPOSED = "Proposed by SyraRa Studio AI";

	private final Side left;
	private final Side right;

	private ChangeCompareInput(String title, Side left, Side right) {
		super(configuration(left.name, right.name));
		setTitle(title);
		this.left = left;
		this.right = right;
	}

	/** A proposed file change; a new file is compared with empty text. */
	static ChangeCompareInput of(FileChange change) {
		String path = change.path();
		String type = type(path);
		String current = change.isNew() ? path + " (new file)" : path + " (current)";
		return new ChangeCompareInput("Review " + path,
				new Side(current, type, change.before() == null ? "" : change.before()),
				new Side(PROPOSED, type, change.after()));
	}

	/** A DataWeave script in the editor against the fix proposed for it. */
	static ChangeCompareInput dataWeave(String where, String before, String after) {
		return new ChangeCompareInput("DataWeave fix for " + where,
				new Side("Script in the editor", "dwl", before == null ? "" : before),
				new Side("Proposed fix", "dwl", after == null ? "" : after));
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) {
		return new DiffNode(left, right);
	}

	private static CompareConfiguration configuration(String leftLabel, String rightLabel) {
		CompareConfiguration config = new CompareConfiguration();
		config.setLeftEditable(false);
		config.setRightEditable(false);
		config.setLeftLabel(leftLabel);
		config.setRightLabel(rightLabel);
		return config;
	}

	/** The extension of path, which Compare maps to a viewer; "txt" when there is none. */
	private static String type(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 || dot == name.length() - 1 ? ITypedElement.TEXT_TYPE : name.substring(dot + 1);
	}

	/** One side's text. */
	private record Side(String name, String type, String text) implements ITypedElement, IEncodedStreamContentAccessor {

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Image getImage() {
			return null;
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public InputStream getContents() {
			return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public String getCharset() {
			return StandardCharsets.UTF_8.name();
		}
	}
}
