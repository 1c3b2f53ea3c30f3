/*
 * Builds one Eclipse job that writes a map of project-relative paths to text into a project.
 * rule() is computed once, when the job is created, and the same rule serves both as the job's
 * scheduling rule and as the rule of the workspace operation. Inside that operation, write() runs
 * for each entry, creating missing folders and choosing a charset for the content. The outcome
 * goes to the caller's callback and is also returned as the job status.
 */
package com.syrara.studio.ai.ui;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;

/**
 * Writing generated files into the workspace, as one job holding a rule that covers only the
 * target paths: a modify rule for each existing file, and a create rule for the outermost missing
 * resource on the path of each new one.
 */
final class WorkspaceWrites {

  private WorkspaceWrites() {
  }

  /**
   * A job that writes {@code contents} (project-relative path to text) into {@code project}, and
   * hands whatever went wrong, or null, to {@code done}.
   */
  static Job job(IProject project, Map<String, String> contents, Consumer<Exception> done) {
    // Existence is checked now, at creation, not when the job later runs.
    ISchedulingRule rule = rule(project, contents.keySet());
    Job job = new Job("Apply Sample Assistant changes") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        try {
          // One workspace operation around every write batches the resource-change notifications
          // until the loop ends. A failure partway through leaves earlier files written.
          project.getWorkspace().run(progress -> {
            for (Map.Entry<String, String> file : contents.entrySet()) {
              write(project, file.getKey(), file.getValue());
            }
          }, rule, 0, monitor);
          // done runs on the job's thread, and only after every write succeeded.
          done.accept(null);
          return Status.OK_STATUS;
        } catch (CoreException | RuntimeException e) {
          // hand the failure to the caller as well as reporting it as the job's status
          done.accept(e);
          return e instanceof CoreException core ? core.getStatus()
              : Status.error("Could not apply changes", e);
        }
      }
    };
    // With the rule on the job, the job manager holds the job back until no conflicting rule is
    // held.
    job.setRule(rule);
    return job;
  }

  /** The rule covering writes to the given paths (see the class javadoc). */
  static ISchedulingRule rule(IProject project, Collection<String> paths) {
    IResourceRuleFactory rules = project.getWorkspace().getRuleFactory();
    // Stays null for an empty collection, and combining with null yields the other rule. For
    // example, "src/a/B.xml" with "src" present but "a" missing contributes a create rule for
    // folder "src/a".
    ISchedulingRule combined = null;
    for (String path : paths) {
      IFile file = project.getFile(path);
      combined = MultiRule.combine(combined,
          file.exists() ? rules.modifyRule(file) : rules.createRule(firstMissing(file)));
    }
    return combined;
  }

  /** Writes the content in the file's charset, creating the file and its missing folders if needed. */
  static void write(IProject project, String path, String content) throws CoreException {
    IFile file = project.getFile(path);
    if (file.exists()) {
      // An existing file is encoded in its own charset, and KEEP_HISTORY saves the old contents to
      // local history.
      file.setContents(new ByteArrayInputStream(
          content.getBytes(Charset.forName(file.getCharset()))), IResource.KEEP_HISTORY, null);
    } else {
      // Parents are created first, since the file cannot be created inside a missing folder. A new
      // file is encoded in the project's default charset.
      createFolders(file.getParent());
      file.create(new ByteArrayInputStream(content.getBytes(
          Charset.forName(project.getDefaultCharset()))), IResource.NONE, null);
    }
  }

  /** The outermost missing resource on the file's path, or the file itself if its parent exists. */
  private static IResource firstMissing(IFile file) {
    IResource resource = file;
    IContainer parent = resource.getParent();
    // Walks up while the parent is a missing folder and stops at an existing folder or the
    // project, which is not an IFolder.
    while (parent instanceof IFolder folder && !folder.exists()) {
      resource = folder;
      parent = resource.getParent();
    }
    return resource;
  }

  private static void createFolders(IContainer container) throws CoreException {
    if (container instanceof IFolder folder && !folder.exists()) {
      // Recursing before create builds folders outermost first, so each folder's parent exists
      // when it is created.
      createFolders(folder.getParent());
      folder.create(IResource.NONE, true, null);
    }
  }
}
