/*
 * Adapts an open Eclipse IProject to the ProjectFiles interface used by the edit code: it reads
 * files, lists project files and reports locations. Static factories pick the project from the
 * active editor, an explorer selection or a name, and return null unless the project is open.
 * Writes go through preflight, which rejects files that have unsaved editor edits or no longer
 * match the change's before text. Then applyAsync hands the batch to a WorkspaceWrites job, which
 * reports back through ApplyCallback.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.edit.FileChange;
import com.syrara.studio.ai.edit.ProjectFiles;
import com.syrara.studio.ai.edit.ProjectPaths;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.progress.IProgressConstants;

/** The Eclipse workspace implementation of {@link ProjectFiles}. */
final class EclipseProject implements ProjectFiles {

    /** Explorers that represent a project when no editor does. */
    private static final String[] EXPLORERS = {
        "org.eclipse.ui.navigator.ProjectExplorer",
        "org.eclipse.jdt.ui.PackageExplorer"
    };

    private final IProject project;

    private EclipseProject(IProject project) {
        this.project = project;
    }

    /**
     * The project implied by the active editor, then by a project explorer's selection,
     * or null when neither points at an open project.
     */
    static EclipseProject find(IWorkbenchPage page) {
        if (page == null) {
            return null;
        }
        IEditorPart editor = page.getActiveEditor();
        // The active editor wins over any explorer selection, but only when it edits a workspace
        // file.
        if (editor != null && editor.getEditorInput() instanceof IFileEditorInput in) {
            return of(in.getFile().getProject());
        }
        // Explorers are tried in array order; one whose first selected element does not adapt to a
        // resource is passed over.
        for (String id : EXPLORERS) {
            ISelection selection = page.getSelection(id);
            if (selection instanceof IStructuredSelection structured && !structured.isEmpty()) {
                Object first = structured.getFirstElement();
                IResource resource = Adapters.adapt(first, IResource.class);
                if (resource != null) {
                    return of(resource.getProject());
                }
            }
        }
        return null;
    }

    /** Resolves an open workspace project by name, or null. */
    static EclipseProject named(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // getProject returns a handle even for a project that does not exist; of then keeps only
        // open ones.
        return of(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
    }

    static EclipseProject of(IProject project) {
        // Every instance wraps a project that was open when it was created.
        return project == null || !project.isOpen() ? null : new EclipseProject(project);
    }

    /** The wrapped resource. */
    IProject resource() {
        return project;
    }

    @Override
    public String name() {
        return project.getName();
    }

    @Override
    public String read(String relativePath) throws Exception {
        IFile file = project.getFile(relativePath);
        // A missing file reads as null rather than throwing, so a change whose before is null
        // passes preflight's comparison.
        if (!file.exists()) {
            return null;
        }
        // force: read even when the workspace is out of sync with the file system.
        try (InputStream in = file.getContents(true)) {
            // Bytes are decoded with the charset Eclipse records for the file.
            return new String(in.readAllBytes(), Charset.forName(file.getCharset()));
        }
    }

    @Override
    public byte[] readBytes(String relativePath) throws Exception {
        IFile file = project.getFile(relativePath);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = file.getContents(true)) {
            return in.readAllBytes();
        }
    }

    @Override
    public Path location() {
        // getLocation is null when the project has no local file-system location.
        return project.getLocation() == null ? null : project.getLocation().toFile().toPath();
    }

    /** The workspace-wide Mule connector model repository under {@code .mule/plugins-tmp/repository}. */
    @Override
    public Path connectorModels() {
        // Resolved from the workspace root, so every project returns the same folder.
        return project.getWorkspace().getRoot().getLocation().toFile().toPath()
            .resolve(".mule").resolve("plugins-tmp").resolve("repository");
    }

    @Override
    public List<String> list(String folder, int limit) throws Exception {
        // An empty folder means the whole project.
        IContainer root = folder.isEmpty() ? project : project.getFolder(folder);
        if (!root.exists()) {
            return List.of();
        }
        List<String> found = new ArrayList<>();
        root.accept((IResourceProxy proxy) -> {
            // Derived resources and dot-named folders are pruned: returning false also skips
            // everything beneath them.
            if (proxy.isDerived() || (proxy.getName().startsWith(".")
                && proxy.getType() == IResource.FOLDER)) {
                return false;
            }
            // Report project-relative paths, skipping excluded ones and their contents.
            IResource resource = proxy.requestResource();
            String relative = resource.getProjectRelativePath().toString();
            // The project root's relative path is empty, so the root is exempt from the skip check
            // while it is walked.
            if (!relative.isEmpty() && ProjectPaths.isSkipped(relative)) {
                return false;
            }
            if (proxy.getType() == IResource.FILE) {
                found.add(relative);
            }
            return true;
        }, IResource.NONE);
        // Sorting before the cut keeps the alphabetically first paths; for example found [b, a, c]
        // with limit 2 gives [a, b].
        Collections.sort(found);
        return found.size() > limit ? found.subList(0, limit) : found;
    }

    /**
     * Why the change cannot be written, or null when it may be: the file must have no unsaved
     * editor edits and must still hold the content the change was proposed against.
     */
    String preflight(FileChange change, IWorkbenchPage page) throws Exception {
        IFile file = project.getFile(change.path());
        if (isDirtyInEditor(file, page)) {
            return change.path() + " has unsaved edits. Save or revert it, then ask again.";
        }
        // The comparison is exact equality of decoded text, so any later edit, even to whitespace,
        // rejects the change.
        if (!Objects.equals(read(change.path()), change.before())) {
            return change.path() + " changed since it was proposed. Ask again.";
        }
        return null;
    }

    /** Writes the batch in a workspace job and reports the outcome through {@code done}. */
    void applyAsync(List<FileChange> changes, IWorkbenchPage page, ApplyCallback done) {
        // A LinkedHashMap keeps the change order; if a path appears twice, its last after wins.
        Map<String, String> updates = new LinkedHashMap<>();
        for (FileChange change : changes) {
            updates.put(change.path(), change.after());
        }
        Job job = WorkspaceWrites.job(project, updates, done::done);
        // Marks the job as user-initiated, so the workbench shows its progress.
        job.setUser(true);
        // No immediate error popup from the job manager.
        job.setProperty(IProgressConstants.NO_IMMEDIATE_ERROR_PROMPT_PROPERTY, Boolean.TRUE);
        job.schedule();
    }

    /** Receives the outcome of an asynchronous write. */
    interface ApplyCallback {
        void done(Exception failure);
    }

    private static boolean isDirtyInEditor(IFile file, IWorkbenchPage page) throws PartInitException {
        if (page == null) {
            return false;
        }
        for (IEditorReference reference : page.getEditorReferences()) {
            // getEditorInput may throw PartInitException, which reaches preflight's caller.
            IEditorInput input = reference.getEditorInput();
            // Only editors with unsaved edits on this exact file count.
            if (reference.isDirty() && input instanceof IFileEditorInput in
                && file.equals(in.getFile())) {
                return true;
            }
        }
        return false;
    }
}
