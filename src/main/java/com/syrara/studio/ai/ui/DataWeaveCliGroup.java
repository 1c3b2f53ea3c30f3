/*
 * Builds the DataWeave CLI preference group and keeps its status line in step with the path field.
 * The constructor lays out the field and the Browse, Check and Download buttons. reload fills the
 * field from AiSettings and starts detection, and path() is what the page reads back. Detection
 * and download both start on the UI thread, do their slow work in Eclipse jobs, and post results
 * back through Ui.async. A successful download writes the installed binary's path into the field
 * and runs detection again.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.dataweave.CliDownload;
import com.syrara.studio.ai.dataweave.DataWeaveCli;
import com.syrara.studio.ai.llm.Errors;
import com.syrara.studio.ai.llm.Network;
import com.syrara.studio.ai.settings.AiSettings;

import java.nio.file.Path;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The DataWeave CLI group in the AI preferences: where to find {@code dw}, and getting MuleSoft's
 * stand-alone CLI when there is none.
 *
 * <p>Empty means look on the PATH, in {@code ~/.dw/bin} and in Homebrew. The status line under the
 * field reports what the lookup found.
 */
final class DataWeaveCliGroup {

    private final Text path;
    private final Label status;
    /**
     * Kept as a field so download() can disable it while a download runs and enable it again
     * afterwards.
     */
    private final Button download;

    /** Builds the group into {@code body}, with its own grid row. */
    DataWeaveCliGroup(Composite body) {
        Group group = new Group(body, SWT.NONE);
        group.setText("DataWeave CLI");
        group.setLayout(new GridLayout(3, false));
        GridData groupData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // Takes two columns of body's grid so the group sits on a row of its own.
        groupData.horizontalSpan = 2;
        groupData.verticalIndent = 10;
        group.setLayoutData(groupData);

        Label intro = new Label(group, SWT.WRAP);
        intro.setText("With MuleSoft's DataWeave CLI the AI compiles the DataWeave it proposes and"
                + " runs scripts on sample input before you see them. Leave the path empty to look"
                + " for dw on the PATH, in ~/.dw/bin and in Homebrew.");
        // Spans all three columns, and the width hint makes the wrapping label break lines instead
        // of widening the page.
        GridData introData = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
        introData.widthHint = 480;
        intro.setLayoutData(introData);

        new Label(group, SWT.NONE).setText("Path:");
        path = new Text(group, SWT.BORDER);
        path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        path.setMessage("Found automatically when empty");
        Button browse = new Button(group, SWT.PUSH);
        browse.setText("Browse…");
        browse.addListener(SWT.Selection, e -> {
            FileDialog dialog = new FileDialog(group.getShell(), SWT.OPEN);
            String picked = dialog.open();
            // Null means the dialog was cancelled, so the field and the status stay as they were.
            if (picked != null) {
                path.setText(picked);
                detect();
            }
        });

        status = new Label(group, SWT.WRAP);
        GridData statusData = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
        statusData.widthHint = 480;
        status.setLayoutData(statusData);

        Composite buttons = new Composite(group, SWT.NONE);
        GridLayout buttonsLayout = new GridLayout(2, false);
        buttonsLayout.marginWidth = 0;
        buttons.setLayout(buttonsLayout);
        buttons.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1));
        Button check = new Button(buttons, SWT.PUSH);
        check.setText("Check");
        check.setToolTipText("Look for the DataWeave CLI with the path above and report its version");
        check.addListener(SWT.Selection, e -> detect());
        download = new Button(buttons, SWT.PUSH);
        // A null asset means there is no build for this platform, so the button stays disabled and
        // its tooltip says why.
        CliDownload.Asset asset = CliDownload.current();
        download.setText("Download 2.12.3");
        download.setEnabled(asset != null);
        download.setToolTipText(asset == null
                ? "MuleSoft publishes no DataWeave CLI for this computer"
                : "Download MuleSoft's DataWeave CLI for " + asset.platform() + " from GitHub,"
                        + " check its published checksum, and use it");
        download.addListener(SWT.Selection, e -> download());
    }

    /** What is in the path field, trimmed. */
    String path() {
        return path.getText().trim();
    }

    /** Reloads the field from the stored setting and looks for the CLI. */
    void reload() {
        path.setText(AiSettings.dataWeaveCli());
        detect();
    }

    private void detect() {
        // The widget is read on the UI thread; the lookup may run dw, so it runs on a job and
        // reports back with async().
        String configured = path();
        // Clears any red left by an earlier failed lookup before the new search starts.
        status.setForeground(null);
        status.setText("Looking for the DataWeave CLI…");
        Display display = status.getDisplay();
        // Inside the job, only configured and display are read directly; status is touched only
        // within the Ui.async callback.
        Job.create("Look for the DataWeave CLI", monitor -> {
            DataWeaveCli.Lookup lookup = DataWeaveCli.lookup(configured, true);
            String text;
            // When no CLI is found, the message combines the lookup's own problem text with what
            // is turned off. It then adds how to get the CLI or says none is published, depending
            // on whether a download exists.
            if (lookup.cli() == null) {
                text = lookup.problem() + " The DataWeave tools (run_dataweave, validate_dataweave)"
                        + " are off, and proposals are checked without compiling their DataWeave. "
                        + (CliDownload.current() == null
                                ? "MuleSoft publishes no DataWeave CLI for this computer."
                                : "Download it, or install it and give its path.");
            } else {
                // A lookup that found dw but no version still reports the executable, just without
                // the version.
                text = "Found dw " + (lookup.version() == null ? "" : lookup.version() + " ")
                        + "at " + lookup.cli().executable() + ".";
            }
            Ui.async(display, status, () -> {
                // Red only for a failure; null restores the label's default color.
                status.setForeground(lookup.cli() == null ? display.getSystemColor(SWT.COLOR_RED)
                        : null);
                status.setText(text);
                // Lays out the whole group again because the new text can wrap to a different
                // number of lines.
                status.getParent().layout(true, true);
            });
            return Status.OK_STATUS;
        }).schedule();
    }

    private void download() {
        CliDownload.Asset asset = CliDownload.current();
        if (asset == null) return;
        // Disabled so a second download cannot start meanwhile; both the success path and the
        // failure path enable it again.
        download.setEnabled(false);
        status.setText("Downloading DataWeave CLI " + asset.version() + " for " + asset.platform()
                + "…");
        Display display = status.getDisplay();
        // Installs into a dataweave-cli folder under this plug-in's state location.
        Path target = Activator.getDefault().getStateLocation().toFile().toPath()
                .resolve("dataweave-cli");
        Job job = Job.create("Download the DataWeave CLI", monitor -> {
            try {
                // Passing the monitor's isCanceled lets a cancelled job stop the install.
                Path binary = CliDownload.install(Network.client(), asset, target, monitor::isCanceled);
                Ui.async(display, path, () -> {
                    path.setText(binary.toString());
                    download.setEnabled(true);
                    // Detecting again makes the status line report the newly installed dw and its
                    // version.
                    detect();
                });
            } catch (Exception e) {
                Activator.logFailure("Could not download the DataWeave CLI", e);
                Ui.async(display, status, () -> {
                    status.setText("Download failed: " + Errors.describe(e));
                    download.setEnabled(true);
                });
            }
            // Returns OK even on failure, because the error is already logged and shown in the
            // status line.
            return Status.OK_STATUS;
        });
        // A user job, so the platform shows its progress to the user.
        job.setUser(true);
        job.schedule();
    }
}
