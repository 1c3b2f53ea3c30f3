/*
 * Carries what one "+ Context" action produced: the attachments to stage and the notes to show
 * for anything that could not be attached. fromResources reads the files and folders picked in
 * the workspace through AttachmentReader, so they follow the same rules as the model's own
 * reads: files with their content, folders and projects as a list of the files inside, and no
 * build output, secrets or binaries.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.edit.AttachmentReader;
import com.syrara.studio.ai.llm.Attachment;
import com.syrara.studio.ai.llm.Errors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;

/** Attachments for the composer, with the reasons some could not be made. */
final class Attachments {

	/** What to attach, and user-facing notes about what was not attached. */
	record Result(List<Attachment> attached, List<String> problems) {}

	private Attachments() {}

	/** Each picked file with its text, each folder or project as its file list. */
	static Result fromResources(List<? extends IResource> resources) {
		List<Attachment> attached = new ArrayList<>();
		List<String> problems = new ArrayList<>();
		for (IResource resource : resources) {
			EclipseProject project = EclipseProject.of(resource.getProject());
			if (project == null || !resource.exists()) {
				problems.add(resource.getFullPath() + " is not in an open project, so it is not attached.");
				continue;
			}
			// A project's own relative path is empty, which AttachmentReader lists as the whole
			// project.
			try {
				attached.add(AttachmentReader.read(project, resource.getProjectRelativePath().toString()));
			} catch (IllegalArgumentException e) {
				problems.add(e.getMessage());
			} catch (Exception e) {
				problems.add("Could not attach " + resource.getFullPath() + ": " + Errors.describe(e));
			}
		}
		return new Result(attached, problems);
	}
}
