/*
 * Shows the installed version as a footer link and, at most once per Studio session, fetches the
 * latest release details on a background job. The fetched release lives in static volatile state
 * shared by every instance, so a footer built later reuses it without fetching again. After the
 * fetch, show() runs again through Ui.async to redraw the label and tooltip. A click runs
 * Eclipse's update wizard when a newer release is known and the bundle is not in dropins;
 * otherwise it opens the documentation in the external browser, falling back to the operating
 * system's launcher.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.llm.Updates;
import com.syrara.studio.ai.settings.AiSettings;

import java.net.URI;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * The "vX.Y.Z" link on the panel footer. When the update manifest reports a newer release, a
 * click opens Help > Check for Updates; otherwise, or when the plugin sits in the dropins folder,
 * a click opens the documentation in a browser.
 */
final class VersionLink {

  /** Eclipse's "Check for Updates" wizard. */
  private static final String P2_UPDATE_COMMAND = "org.eclipse.equinox.p2.ui.sdk.update";

  // volatile: the fetch job publishes it from its own thread
  private static volatile Updates.Latest latest;
  /**
   * Static, so only the first instance with checks enabled schedules a fetch; it stays false while
   * checks are off, so a later instance created after they are turned on still fetches.
   */
  private static volatile boolean checked;

  private final Link link;
  private final IWorkbenchPage page;

  /** The installed version, which the manifest is compared against. */
  private final String installed;

  /**
   * show() runs before check() so the label appears at once from whatever release an earlier
   * instance already fetched; the job calls show() again once its fetch ends.
   */
  VersionLink(Composite parent, IWorkbenchPage page) {
    this.page = page;
    installed = Activator.getDefault().getBundle().getVersion().toString();
    link = new Link(parent, SWT.NONE);
    link.setFont(TranscriptStyles.italic());
    link.addListener(SWT.Selection, e -> clicked());
    show();
    check();
  }

  private boolean updateAvailable() {
    // Null means nothing fetched yet, the fetch failed, or checks are off, and in each case no
    // update is offered.
    return latest != null && Updates.isNewer(latest.version(), installed);
  }

  /** Installed from the dropins folder, which Help > Check for Updates cannot update. */
  private static boolean inDropins() {
    return Activator.getDefault().getBundle().getLocation().contains("/dropins/");
  }

  /** (Re)writes the link from the current state: update available or not. */
  private void show() {
    // The label uses the short form, while the tooltip below keeps the full installed string.
    String version = "v" + Updates.shortVersion(installed);
    String how = inDropins()
        ? "Installed from the dropins folder, so Studio cannot update it: install from "
            + "https://docs.sample-assistant.example/updates/ with Help > Install New Software."
        : "Installed from https://docs.sample-assistant.example/updates/.";
    // When the fetched version is newer, the label gains an "Update to" suffix and the tooltip
    // gains the release notes, unless they are blank.
    if (updateAvailable()) {
      link.setText("<a>" + version + " \u00b7 Update to " + latest.version() + "</a>");
      link.setToolTipText("Sample Assistant " + latest.version() + " is available."
          + (latest.notes().isBlank() ? "" : "\n" + latest.notes())
          + "\n\nVersion " + installed + ". " + how);
    } else {
      link.setText("<a>" + version + "</a>");
      link.setToolTipText("Sample Assistant " + installed + ". " + how
          + "\nClick for release notes." + (AiSettings.checkForUpdates() ? "" :
              "\nUpdate checks are off in Preferences > Sample Assistant."));
    }
    // the version text changes width, so the footer needs to reflow around it
    link.getParent().layout();
  }

  /** One background download and parse per Studio session, and none when checks are turned off
   *  in Preferences. */
  private void check() {
    // The flag is set before scheduling, so an instance created while the first fetch is still
    // running does not start another.
    if (checked || !AiSettings.checkForUpdates()) {
      return;
    }
    checked = true;
    Job job = Job.create("Check for Sample Assistant updates", monitor -> {
      try {
        // If fetch throws, latest keeps its previous value, normally null, so the label stays on
        // the installed version.
        latest = Updates.fetch("https://docs.sample-assistant.example/updates/latest.json");
      } catch (Exception e) {
        // stays at the installed version, but logs why
        Activator.logFailure("Could not check for Sample Assistant updates at "
            + "https://docs.sample-assistant.example/updates/latest.json", e);
      }
      // Reached after success and failure alike. show() touches widgets, so it is handed to the UI
      // thread rather than called from this job thread.
      Display display = link.getDisplay();
      Ui.async(display, link, this::show);
      return Status.OK_STATUS;
    });
    // A system job is hidden from the Progress view.
    job.setSystem(true);
    job.schedule();
  }

  private void clicked() {
    // A dropins install skips the wizard even when an update is known, because the wizard cannot
    // update it.
    if (updateAvailable() && !inDropins()) {
      try {
        page.getWorkbenchWindow().getService(IHandlerService.class)
            .executeCommand(P2_UPDATE_COMMAND, null);
        // Returns only when the command ran; if it throws, control falls through to the
        // documentation.
        return;
      } catch (Exception e) {
        Activator.logFailure("Could not open Help > Check for Updates", e);
      }
      // fall through and open the documentation instead
    }
    try {
      PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser()
          .openURL(URI.create("https://docs.sample-assistant.example/").toURL());
    } catch (Exception e) {
      Program.launch("https://docs.sample-assistant.example/");
    }
  }
}
