/*
 * Gathers Eclipse problem markers under a resource, or from a given list, and turns them into
 * problem attachments for the model. on reads markers recursively. kept drops markers that no
 * longer exist or whose project-relative path ProjectPaths marks as skipped. build turns the
 * markers that remain into Attachment.Problem entries with severity, path, line and message. count
 * and the single-resource attach share that filter, so a resource whose markers all sit in skipped
 * files counts as zero and attaches only a note. The list form groups markers by project first and
 * gives one attachment per project, in the order projects are first met.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.edit.ProjectPaths;
import com.syrara.studio.ai.llm.Attachment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Studio's problem markers, offered as context: a marker is a problem Studio has already
 * worked out and can anchor to the exact line, so handing the model those beats asking it
 * to rediscover them from source.
 */
final class Problems {
	private Problems() {}

	/** Every problem marker on {@code resource} and its children, or none where markers cannot be read. */
	static List<IMarker> on(IResource resource) {
		try {
			// Passing true includes subtypes of PROBLEM, and the returned array is wrapped in an
			// immutable list. A resource that does not exist or sits in a closed project surfaces
			// as the CoreException handled below.
			return List.of(resource.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE));
		} catch (CoreException e) {
			return List.of();
		}
	}

	/** How many problems {@code resource} has. */
	static int count(IResource resource) {
		return (int) on(resource).stream().filter(Problems::kept).count();
	}

	/**
	 * The problems under {@code scope}. Files that are never edited are left out the way they
	 * are left out of edits.
	 */
	static Attachments.Result attach(IResource scope) {
		List<IMarker> markers = on(scope);
		// Checked against the filtered markers, so a scope whose markers all sit in skipped files
		// gets the note instead of an empty attachment.
		if(markers.stream().noneMatch(Problems::kept)) {
			return new Attachments.Result(
					List.of(),
					List.of("Studio reports no problems in " + scope.getName() + "."));
		}
		// A project scope is given as an empty path, and a folder or file uses its path relative
		// to its project.
		String path = scope instanceof IProject ? "" : scope.getProjectRelativePath().toString();
		// EclipseProject.of can yield null, in which case the attachment carries no project name.
		EclipseProject project = EclipseProject.of(scope.getProject());
		return new Attachments.Result(
				List.of(build(project == null ? null : project.name(), path, markers)),
				List.of());
	}

	/** The given markers, as one attachment per owning project. */
	static Attachments.Result attach(List<IMarker> markers) {
		// Group by the owning project rather than by the marker's exact resource.
		Map<IProject, List<IMarker>> byProject = new LinkedHashMap<>();
		for(IMarker marker : markers) {
			// Markers on the workspace root have a null project, so they collect under a null key,
			// which LinkedHashMap allows; the map keeps projects in the order they are first met.
			byProject.computeIfAbsent(marker.getResource().getProject(), p -> new ArrayList<>()).add(marker);
		}
		List<Attachment> attached = new ArrayList<>();
		for(Map.Entry<IProject, List<IMarker>> entry : byProject.entrySet()) {
			IProject project = entry.getKey();
			String name = project == null ? null : project.getName();
			// The null-project group is labelled "workspace"; a real project's group uses an empty
			// scope, meaning the whole project.
			attached.add(build(name, project == null ? "workspace" : "", entry.getValue()));
		}
		return new Attachments.Result(attached, List.of());
	}

	private static Attachment build(String project, String scope, List<IMarker> markers) {
		List<Attachment.Problem> problems = new ArrayList<>();
		for(IMarker marker : markers) {
			// The filter is applied here because the list form of attach groups markers without
			// checking kept.
			if(kept(marker)) {
				problems.add(new Attachment.Problem(
						severity(marker),
						path(marker),
						marker.getAttribute(IMarker.LINE_NUMBER, 0),
						marker.getAttribute(IMarker.MESSAGE, "(no message)")));
			}
		}
		return Attachment.problems(project, scope, problems);
	}

	private static boolean kept(IMarker marker) {
		// exists() drops markers deleted since they were found.
		return marker.exists() && !ProjectPaths.isSkipped(path(marker));
	}

	private static String path(IMarker marker) {
		var resource = marker.getResource();
		return resource instanceof IProject ? "" : resource.getProjectRelativePath().toString();
	}

	private static Attachment.Problem.Severity severity(IMarker marker) {
		// A missing severity attribute counts as info, and any value other than error or warning
		// also falls to INFO.
		return switch(marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO)) {
			case IMarker.SEVERITY_ERROR -> Attachment.Problem.Severity.ERROR;
			case IMarker.SEVERITY_WARNING -> Attachment.Problem.Severity.WARNING;
			default -> Attachment.Problem.Severity.INFO;
		};
	}
}
