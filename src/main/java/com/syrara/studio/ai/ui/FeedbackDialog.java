/*
 * Collects a bug report or feedback and turns it into a GitHub issue, either posted directly
 * through the GitHub API after a device-code sign-in or prefilled in the browser's issue form.
 * Every edit rebuilds a Report from the widgets through report(), and changed() counts the masked
 * values to pick the warning or intro message before refreshing the buttons. Sending and signing
 * in run as background Jobs that pass their results back to the UI thread with Ui.async. The
 * fields sending, sentIssue, signingIn, shownCode and unsavedToken carry state between those
 * callbacks and decide what showAccount() displays and which buttons are enabled.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.dataweave.DataWeaveCli;
import com.syrara.studio.ai.feedback.Environment;
import com.syrara.studio.ai.feedback.GitHub;
import com.syrara.studio.ai.feedback.IssueLink;
import com.syrara.studio.ai.feedback.Report;
import com.syrara.studio.ai.llm.AutoRouter;
import com.syrara.studio.ai.llm.Errors;
import com.syrara.studio.ai.llm.Network;
import com.syrara.studio.ai.llm.Updates;
import com.syrara.studio.ai.settings.AiSettings;
import com.syrara.studio.ai.settings.Provider;

import java.net.URI;
import java.util.concurrent.CancellationException;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Sends a bug report or feedback to the plugin's GitHub repo as an issue, from the signed-in
 * GitHub account. Values that look like secrets are masked before anything is sent.
 *
 * "Open on GitHub" is always available and needs no sign-in; it is also the only option when
 * signing in is not available.
 */
final class FeedbackDialog extends TitleAreaDialog {

  /**
   * Custom button id; CLIENT_ID + 1 keeps it clear of the standard JFace ids, so buttonPressed can
   * route it apart from OK and CANCEL.
   */
  private static final int OPEN_ON_GITHUB = IDialogConstants.CLIENT_ID + 1;

  private static final String INTRO =
      "This becomes a public issue on github.com/MuleSoft-Forge/syrara-studio-ai."
          + " Secrets are masked; leave out customer data.";

  /**
   * Href values of the account Link's anchors; accountClicked receives them as e.text, so these
   * strings must match the switch cases and the markup built in showAccount.
   */
  private static final String SIGN_IN = "signin";
  private static final String SIGN_OUT = "signout";
  private static final String OPEN_CODE_PAGE = "open";
  private static final String CANCEL_SIGN_IN = "cancel";

  /**
   * Built once, when the dialog is constructed, so the details preview and the sent report reflect
   * the settings at open time.
   */
  private final Environment environment = environment();
  /**
   * One client shared by the sign-in job and the send job; the second argument joins a fixed name
   * with the plugin's short version.
   */
  private final GitHub github = new GitHub(Network.client(), "SyraRa-Studio-AI/" + pluginVersion());

  private Button bug;
  private Text title;
  private Label textLabel;
  private Text text;
  private Button includeDetails;
  private Text details;
  private Label accountText;
  private Label code;
  private Link accountLink;
  /**
   * Non-null only while a sign-in job runs; close() cancels it, and showAccount uses it to choose
   * between the code and waiting states.
   */
  private Job signingIn;
  /**
   * The device code currently on screen; cleared together with signingIn whenever the sign-in
   * ends.
   */
  private GitHub.SignIn shownCode;
  /**
   * Set only when saving the sign-in failed, so this dialog can still send; signedIn() and send()
   * both prefer it over the stored token.
   */
  private String unsavedToken;

  /**
   * True from send() until sent or sendFailed runs; while set, both buttons stay disabled so a
   * second click cannot post a duplicate issue.
   */
  private boolean sending;
  /**
   * Once set, it is never cleared, so both buttons stay disabled and the same report cannot be
   * posted twice.
   */
  private GitHub.Issue sentIssue;

  /**
   * When non-null, the dialog opens in Feedback mode with this title prefilled.
   */
  private final String feedbackTitle;

  FeedbackDialog(Shell shell) {
    this(shell, null);
  }

  FeedbackDialog(Shell shell, String feedbackTitle) {
    super(shell);
    this.feedbackTitle = feedbackTitle;
    setShellStyle(getShellStyle() | SWT.RESIZE);
    setHelpAvailable(false);
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("SyraRa Studio AI Feedback");
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    Composite body = new Composite(area, SWT.NONE);
    body.setLayout(new GridLayout(2, false));
    body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    new Label(body, SWT.NONE).setText("Type:");
    Composite kinds = new Composite(body, SWT.NONE);
    GridLayout kindsLayout = new GridLayout(2, false);
    kindsLayout.marginWidth = 0;
    kindsLayout.marginHeight = 0;
    kinds.setLayout(kindsLayout);
    bug = new Button(kinds, SWT.RADIO);
    bug.setText("Bug");
    bug.setSelection(true);
    // SWT fires Selection on both the radio being cleared and the one being chosen, so kindChanged
    // can run twice per switch; it only reads the current selection, so that is harmless.
    bug.addListener(SWT.Selection, e -> kindChanged());
    Button feedback = new Button(kinds, SWT.RADIO);
    feedback.setText("Feedback");
    feedback.addListener(SWT.Selection, e -> kindChanged());

    new Label(body, SWT.NONE).setText("Title:");
    title = new Text(body, SWT.SINGLE | SWT.BORDER);
    title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Every keystroke in the title or body recomputes the masked count and the button state.
    title.addListener(SWT.Modify, e -> changed());

    textLabel = new Label(body, SWT.WRAP);
    textLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
    text = new Text(body, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
    GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    textData.widthHint = 560;
    textData.heightHint = 170;
    text.setLayoutData(textData);
    text.addListener(SWT.Modify, e -> changed());

    includeDetails = new Button(body, SWT.CHECK);
    includeDetails.setText("Include these details");
    includeDetails.setToolTipText(
        "Versions and names only: no paths, URLs, project names or keys");
    includeDetails.setSelection(true);
    includeDetails.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
    includeDetails.addListener(
        SWT.Selection,
        e -> {
          // Greying the preview is only visual; whether the environment goes into the report is
          // decided by report() reading this checkbox.
          details.setEnabled(includeDetails.getSelection());
          changed();
        });
    details = new Text(body, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.WRAP);
    GridData detailsData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
    detailsData.widthHint = 560;
    details.setLayoutData(detailsData);
    details.setText(environment.text());

    // Without sign-in support, the account widgets stay null and showAccount returns at once.
    if (GitHub.signInAvailable()) {
      Composite account = new Composite(body, SWT.NONE);
      GridLayout accountLayout = new GridLayout(3, false);
      accountLayout.marginWidth = 0;
      accountLayout.marginTop = 6;
      account.setLayout(accountLayout);
      account.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
      accountText = new Label(account, SWT.NONE);
      code = new Label(account, SWT.NONE);
      code.setFont(TranscriptStyles.bold());
      accountLink = new Link(account, SWT.NONE);
      // e.text is the href of the clicked anchor, one of the four constants above.
      accountLink.addListener(SWT.Selection, e -> accountClicked(e.text));
      showAccount();
    }

    setTitle("Report a bug or send feedback");
    if (feedbackTitle != null) {
      // Opened with a title: start as feedback.
      bug.setSelection(false);
      feedback.setSelection(true);
      title.setText(feedbackTitle);
    }
    // Called directly because setSelection fires no events; it sets the label, the title hint and
    // the first message.
    kindChanged();
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // With sign-in, Send is the default button; without it, opening the prefilled form is the only
    // way to submit, so that button becomes the default.
    if (GitHub.signInAvailable()) {
      createButton(parent, OPEN_ON_GITHUB, "Open on GitHub instead", false);
      createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
      createButton(parent, OK, "Send", true);
    } else {
      createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
      createButton(parent, OPEN_ON_GITHUB, "Open on GitHub", true);
    }
    // JFace creates the dialog area before the button bar, so the earlier updateButtons calls
    // found no buttons; this call sets their initial enablement.
    updateButtons();
  }

  @Override
  protected void buttonPressed(int id) {
    if (id == OPEN_ON_GITHUB) {
      openOnGitHub();
    } else if (id == OK) {
      send();
    } else {
      super.buttonPressed(id);
    }
  }

  @Override
  public boolean close() {
    // Cancelling makes the job's monitor report cancellation, which stops finishSignIn from
    // polling after the dialog is gone.
    if (signingIn != null) {
      signingIn.cancel();
    }
    return super.close();
  }

  private void kindChanged() {
    boolean isBug = bug.getSelection();
    textLabel.setText(
        isBug
            ? "What happened: what you did, what you expected, and what happened instead."
            : "Your feedback: what works, what does not, and what you would like it to do.");
    title.setMessage(
        isBug ? "Accept fails for a new file" : "A shortcut to send the selection");
    // The two label texts wrap to different heights, so the body is laid out again.
    textLabel.getParent().layout(true, true);
    changed();
  }

  private Report report() {
    // A null environment leaves the details out of the report when the checkbox is cleared.
    return Report.of(
        bug.getSelection() ? Report.Kind.BUG : Report.Kind.FEEDBACK,
        title.getText(),
        text.getText(),
        includeDetails.getSelection() ? environment : null);
  }

  private void changed() {
    // Masking runs over the whole report, details included, so the count matches what would be
    // sent; for example, two masked tokens in the body give "2 values that look like secrets are
    // posted as ...".
    int count = report().masked().count();
    if (count > 0) {
      setMessage(
          count
              + (count == 1 ? " value that looks like a secret is" : " values that look like secrets are")
              + " posted as \u00abmasked-N\u00bb. Leave out customer data too.",
          IMessageProvider.WARNING);
    } else {
      setMessage(INTRO);
    }
    updateButtons();
  }

  private void updateButtons() {
    Button send = getButton(OK);
    if (send != null) {
      // Send needs all four conditions: not sending, not already sent, signed in, and a complete
      // report; Open needs neither sign-in nor completeness.
      send.setEnabled(!sending && sentIssue == null && signedIn() && report().complete());
    }
    Button open = getButton(OPEN_ON_GITHUB);
    if (open != null) {
      open.setEnabled(!sending && sentIssue == null);
    }
  }

  private boolean signedIn() {
    // Either a token kept from this session or a login stored in the settings counts as signed in.
    return unsavedToken != null || !AiSettings.gitHubLogin().isEmpty();
  }

  private void openOnGitHub() {
    // The same masked report feeds both the issue link and the clipboard copy.
    Report masked = report().masked().report();
    IssueLink.Link link =
        IssueLink.of(
            "MuleSoft-Forge",
            "syrara-studio-ai",
            masked,
            "win32".equals(Platform.getOS()) ? 2000 : 8000);
    // When IssueLink reports that it cut the report to fit, the full masked text goes to the
    // clipboard so it can be pasted into the form.
    if (link.cut()) {
      copy(masked.text());
    }
    // Only leave the dialog once the issue form is actually up: if the browser failed, the masked
    // report above is the only copy of what was just typed.
    if (open(link.url())) {
      close();
    }
  }

  private void send() {
    String token;
    try {
      // Reading the stored token can throw; the error is shown and nothing is sent.
      token = unsavedToken != null ? unsavedToken : AiSettings.gitHubToken();
    } catch (Exception e) {
      setErrorMessage("Could not read the GitHub sign-in: " + Errors.describe(e));
      return;
    }
    // An empty token is treated as signed out; clearing the sign-in returns the account row to its
    // Sign in state.
    if (token.isEmpty()) {
      forgetSignIn();
      setErrorMessage("Sign in with GitHub first, or open it on GitHub instead.");
      return;
    }
    // The masked report is built on the UI thread before the job starts, so the job never touches
    // the widgets.
    Report masked = report().masked().report();
    sending = true;
    updateButtons();
    setErrorMessage(null);
    setMessage("Sending to GitHub\u2026");

    // Captured on the UI thread so the job can post its results back to this dialog.
    var shell = getShell();
    Job job =
        Job.create(
            "Send feedback to GitHub",
            monitor -> {
              try {
                GitHub.Issue issue =
                    github.createIssue(
                        token,
                        "MuleSoft-Forge",
                        "syrara-studio-ai",
                        masked.issueTitle(),
                        masked.issueBody());
                // Results return through Ui.async because SWT widgets may only be touched on the
                // UI thread.
                Ui.async(shell, () -> sent(issue));
              } catch (GitHub.GitHubException e) {
                // When the exception reports signedOut(), sendFailed also forgets the stored
                // sign-in.
                Ui.async(shell, () -> sendFailed(e.getMessage(), e.signedOut()));
              } catch (Exception e) {
                Activator.logFailure("Could not send feedback to GitHub", e);
                Ui.async(shell, () -> sendFailed(Errors.describe(e), false));
              }
              // The job always reports OK; failures are shown in the dialog, not by the job
              // framework.
              return Status.OK_STATUS;
            });
    // A system job, so it does not show up in the progress view.
    job.setSystem(true);
    job.schedule();
  }

  /** The issue is up: open it and leave. */
  private void sent(GitHub.Issue issue) {
    sending = false;
    // Recorded before the browser opens, so the buttons stay disabled even when opening fails.
    sentIssue = issue;
    // The browser failing is not worth losing anything over: the issue already exists. Keep the
    // dialog open and say where it is instead.
    if (open(issue.url())) {
      close();
    } else {
      setErrorMessage(null);
      setMessage("Sent as issue #" + issue.number() + ": " + issue.url());
      updateButtons();
    }
  }

  private void sendFailed(String message, boolean signedOut) {
    sending = false;
    if (signedOut) {
      forgetSignIn();
    }
    setErrorMessage(message);
    updateButtons();
  }

  private void accountClicked(String which) {
    switch (which) {
      case SIGN_IN -> signIn();
      case SIGN_OUT -> {
        forgetSignIn();
        setErrorMessage(null);
      }
      case OPEN_CODE_PAGE -> {
        if (shownCode != null) {
          open(shownCode.verificationUri());
        }
      }
      case CANCEL_SIGN_IN -> {
        if (signingIn != null) {
          signingIn.cancel();
        }
      }
      // Any other href is ignored.
      default -> {}
    }
  }

  private void signIn() {
    setErrorMessage(null);
    var shell = getShell();
    Job job =
        Job.create(
            "Sign in to GitHub",
            monitor -> {
              try {
                // The order matters: get a code, show it on the UI thread, then block in
                // finishSignIn until GitHub authorizes it or the monitor is cancelled, then look
                // up the login.
                GitHub.SignIn signIn = github.startSignIn();
                Ui.async(shell, () -> showCode(signIn));
                String token = github.finishSignIn(signIn, monitor::isCanceled);
                String login = github.login(token);
                Ui.async(shell, () -> signedIn(token, login));
              } catch (CancellationException e) {
                Ui.async(shell, () -> signInEnded(null));
              } catch (GitHub.GitHubException e) {
                Ui.async(shell, () -> signInEnded(e.getMessage()));
              } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
                Ui.async(shell, () -> signInEnded(null));
              } catch (Exception e) {
                Activator.logFailure("Could not sign in to GitHub", e);
                Ui.async(shell, () -> signInEnded(Errors.describe(e)));
              }
              return Status.OK_STATUS;
            });
    job.setSystem(true);
    // Set before showAccount so the row shows the waiting state with Cancel, and before scheduling
    // so showCode's check passes.
    signingIn = job;
    showAccount();
    job.schedule();
  }

  private void showCode(GitHub.SignIn signIn) {
    // A code that arrives after the sign-in has already ended is ignored.
    if (signingIn == null) {
      return;
    }
    shownCode = signIn;
    // The code is copied and the verification page opened, so the user only has to paste.
    copy(signIn.userCode());
    showAccount();
    setMessage(
        "The code is on your clipboard. Paste it on GitHub and click Authorize; this updates by itself.");
    open(signIn.verificationUri());
  }

  private void signedIn(String token, String login) {
    signingIn = null;
    shownCode = null;
    try {
      // If saving fails, the token is kept in memory so this dialog can still send, and the user
      // is told they will need to sign in again next time.
      AiSettings.saveGitHubSignIn(token, login);
      unsavedToken = null;
      setMessage("Signed in as @" + login + ".");
    } catch (Exception e) {
      unsavedToken = token;
      setErrorMessage(
          "Signed in as @"
              + login
              + ", but Studio could not save the sign-in, so you will sign in again next time: "
              + Errors.describe(e));
    }
    showAccount();
    updateButtons();
  }

  private void signInEnded(String error) {
    signingIn = null;
    shownCode = null;
    showAccount();
    // A null error means the sign-in was cancelled; changed() restores the intro or the masking
    // warning.
    if (error == null) {
      changed();
    } else {
      setErrorMessage(error);
    }
  }

  /**
   * Forgets the sign-in. This signs out in Studio, not at GitHub: the sign-out tooltip links the
   * page where it can be revoked.
   */
  private void forgetSignIn() {
    unsavedToken = null;
    try {
      // A failure to clear is only logged; the in-memory token is already gone.
      AiSettings.clearGitHubSignIn();
    } catch (Exception e) {
      Activator.logFailure("Could not remove the GitHub sign-in", e);
    }
    showAccount();
    updateButtons();
  }

  private void showAccount() {
    // Null when sign-in is unavailable; disposed when a job callback arrives after the dialog has
    // closed.
    if (accountLink == null || accountLink.isDisposed()) {
      return;
    }
    String login = AiSettings.gitHubLogin();
    code.setText("");
    accountLink.setToolTipText(null);
    // Four states, checked in this order: code shown, waiting for a code, signed out, signed in.
    if (signingIn != null && shownCode != null) {
      accountText.setText("Enter this code on GitHub:");
      code.setText(shownCode.userCode());
      accountLink.setText(
          "<a href=\""
              + OPEN_CODE_PAGE
              + "\">Open "
              + shownCode.verificationUri().replaceFirst("^https://", "")
              + "</a>   <a href=\""
              + CANCEL_SIGN_IN
              + "\">Cancel</a>");
    } else if (signingIn != null) {
      accountText.setText("Asking GitHub for a code\u2026");
      accountLink.setText("<a href=\"" + CANCEL_SIGN_IN + "\">Cancel</a>");
    } else if (unsavedToken == null && login.isEmpty()) {
      accountText.setText("Send from here as your GitHub account:");
      accountLink.setText("<a href=\"" + SIGN_IN + "\">Sign in with GitHub</a>");
      accountLink.setToolTipText(
          "You enter a short code on github.com. The sign-in can only open issues in "
              + "MuleSoft-Forge/syrara-studio-ai"
              + ", and is kept in Eclipse secure storage.");
    } else {
      // After a failed save the stored login can be empty while unsavedToken is set, so the
      // generic wording is used.
      accountText.setText(
          "Sending as"
              + (login.isEmpty() ? " your GitHub account" : " @" + login));
      accountLink.setText("<a href=\"" + SIGN_OUT + "\">Sign out</a>");
      accountLink.setToolTipText(
          "Forgets the sign-in in Studio. To revoke it on GitHub as well, open "
              + "https://github.com/settings/apps/authorizations");
    }
    accountLink.getParent().layout(true, true);
    // The row's size changes between states, so the whole shell is laid out again.
    getShell().layout(true, true);
  }

  private void copy(String value) {
    // Clipboard holds native resources, so it is disposed in finally even if setting the contents
    // throws.
    Clipboard clipboard = new Clipboard(getShell().getDisplay());
    try {
      clipboard.setContents(new Object[] {value}, new Transfer[] {TextTransfer.getInstance()});
    } finally {
      clipboard.dispose();
    }
  }

  /** Opens a URL, or says why not: silently doing nothing loses the report. */
  private boolean open(String url) {
    try {
      // Tries the workbench's external browser first.
      PlatformUI.getWorkbench()
          .getBrowserSupport()
          .getExternalBrowser()
          .openURL(URI.create(url).toURL());
      return true;
    } catch (Exception e) {
      // Fall back to the operating system's handler for links; say why if that fails too.
      if (Program.launch(url)) {
        return true;
      }
      Activator.logFailure("Could not open " + url, e);
      setErrorMessage("Could not open the browser. Open this link yourself: " + url);
      return false;
    }
  }

  // -------------------------------------------------------------------------
  // Environment
  // -------------------------------------------------------------------------

  private static String pluginVersion() {
    return Updates.shortVersion(Activator.getDefault().getBundle().getVersion().toString());
  }

  private static Environment environment() {
    Provider provider = AiSettings.provider();
    String model = AiSettings.model(provider);
    // An Auto model is reported as its two underlying choices, as "Auto (fast, strong)".
    if (AutoRouter.isAuto(model)) {
      AutoRouter.Models auto = AiSettings.autoModels(provider);
      model = "Auto (" + auto.fast() + ", " + auto.strong() + ")";
    }
    // Whether Studio found a DataWeave CLI to work with, not where it is: that is a path on this
    // machine, and this report stays free of every one of those.
    String dataWeave = DataWeaveCli.find(AiSettings.dataWeaveCli()) == null ? "not set up" : "set up";
    return Environment.of(pluginVersion(), studio(), provider.label, model, dataWeave);
  }

  private static String studio() {
    IProduct product = Platform.getProduct();
    // Without a product the name falls back to "Eclipse", and no product version is added.
    StringBuilder out = new StringBuilder(product == null ? "Eclipse" : product.getName());
    if (product != null && product.getDefiningBundle() != null) {
      out.append(' ').append(Updates.shortVersion(product.getDefiningBundle().getVersion().toString()));
    }
    // Appends the Eclipse platform version in parentheses when that bundle is installed.
    Bundle platform = Platform.getBundle("org.eclipse.platform");
    if (platform != null) {
      out.append(" (Eclipse ")
          .append(Updates.shortVersion(platform.getVersion().toString()))
          .append(')');
    }
    return out.toString();
  }
}
