/*
 * Builds the plugin's preference page. It holds a connection form for each provider (base URL,
 * model, wire API, Auto fast and strong models, credentials) and groups for the chat view, alerts,
 * instructions, HTTP hosts, certificate trust, the DataWeave CLI and chat history. createContents
 * lays out every widget and then calls loadValues, which fills them from AiSettings. Switching
 * provider stores the visible connection and Auto picks in per-provider drafts keyed by `shown`,
 * then load repaints the form from a draft or from stored settings. performOk writes the changed
 * drafts, the visible form and every other group back through AiSettings. Test connection, Refresh
 * models and Check certificates run as background Jobs and post their text back through Ui.async.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.llm.ChatSession;
import com.syrara.studio.ai.llm.Errors;
import com.syrara.studio.ai.llm.ModelLists;
import com.syrara.studio.ai.settings.AiSettings;
import com.syrara.studio.ai.settings.Provider;

import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/** Preferences (Window > Preferences): endpoint, model, API key. */
public class AiPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	public static final String ID = "com.syrara.studio.ai.prefs";

	private Combo provider;
	private Label hint;
	private Text baseUrl;
	private Combo model;
	private Label wireApiLabel;
	private Combo wireApi;
	private Combo autoFast;
	private Combo autoStrong;
	private Label apiKeyLabel;
	private Text apiKey;
	private Label clientIdLabel;
	private Text clientId;
	private Label clientSecretLabel;
	private Text clientSecret;
	private Label keyInfo;
	private Label testResult;
	private Label baseUrlLabel;
	/**
	 * Unsaved connection fields for each provider the user has switched away from. load reads a
	 * provider's entry in preference to stored settings, performOk saves the entries that differ
	 * from storage and then clears the map, and loadValues clears it so the form shows stored
	 * values again.
	 */
	private final java.util.Map<Provider, com.syrara.studio.ai.settings.AiSettings.Connection> drafts =
			new java.util.EnumMap<>(Provider.class);
	// Unsaved Auto model picks per provider, kept across provider switches.
	private final java.util.Map<Provider, com.syrara.studio.ai.llm.AutoRouter.Models> autoDrafts =
			new java.util.EnumMap<>(Provider.class);
	/**
	 * Provider whose values are currently in the connection fields. It is null until the first
	 * load, and showKeyInfo returns early while it is null. fromFields stamps this provider, not
	 * the combo selection, onto the Connection it builds.
	 */
	private Provider shown;

	private Button saveChats;
	private Button rawLog;
	private Button richTranscript;
	private Button checkUpdates;
	private Button maskSecrets;
	private Button maskPersonal;
	private org.eclipse.swt.widgets.Spinner stepLimit;
	private Button alertWhenDone;
	private Button alertSound;
	private Combo loadingPhrases;
	private DataWeaveCliGroup dataWeaveCli;
	private Text instructions;
	private Text docsHosts;
	private Text appHosts;
	private Text httpInstructions;
	private Button useSystemCerts;
	private Text caPem;
	private Text retentionDays;
	private Button shareChats;
	private Label chatFolder;
	private Button workspaceOnly;

	private Label scopeInfo;

	@Override
	public void init(IWorkbench workbench) {
		// The description appears at the top of the page, above the controls built in
		// createContents.
		setDescription("Choose where SyraRa Studio AI sends requests. API keys are kept in Eclipse secure storage.");
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		// Two columns: a label on the left and its field on the right. Rows that need the full
		// width use span(2) or a horizontalSpan of 2.
		body.setLayout(new GridLayout(2, false));

		// Scope first: everything below reads and writes in the chosen scope.
		workspaceOnly = new Button(body, SWT.CHECK);
		workspaceOnly.setText("Use these settings in this workspace only");
		workspaceOnly.setLayoutData(span(2));
		workspaceOnly.addListener(SWT.Selection, e -> switchScope());
		scopeInfo = new Label(body, SWT.WRAP);
		GridData scopeData = span(2);
		scopeData.widthHint = 420;
		scopeInfo.setLayoutData(scopeData);

		label(body, "Provider:");
		provider = new Combo(body, SWT.READ_ONLY);
		for (Provider p : Provider.shownInUiValues()) {
			provider.add(p.label);
		}
		provider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Order matters here. The drafts are taken while `shown` still names the previous
		// provider, and only then does load(selected()) reassign `shown` and overwrite the fields.
		// Reversing the steps would file the new provider's values under the old one.
		provider.addListener(SWT.Selection, e -> {
			drafts.put(shown, fromFields());  // keep unsaved entries per provider
			autoDrafts.put(shown, autoFromFields());
			load(selected());
		});
		// Empty cell in the label column, so the hint sits under the field column.
		new Label(body, SWT.NONE);
		hint = new Label(body, SWT.WRAP);
		GridData hintData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// A width hint lets the wrapping label wrap at about 420 pixels instead of widening the
		// whole page to fit a long hint.
		hintData.widthHint = 420;
		hint.setLayoutData(hintData);

		baseUrlLabel = label(body, "Base URL:");
		baseUrl = text(body, SWT.BORDER);

		label(body, "Model:");
		model = new Combo(body, SWT.DROP_DOWN);  // editable; doubles as "Refresh models" output
		model.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		model.setToolTipText("Curated models first. Type any id, or Refresh models for a filtered"
				+ " live list from the provider. Auto picks the fast or strong model below for"
				+ " each message.");

		// This row is hidden by load unless the provider's api is OPENAI_COMPATIBLE. Items are
		// added in WireApi.values() order, so a selection index maps straight to the enum:
		// fromFields reads values()[index] and load selects ordinal().
		wireApiLabel = label(body, "API:");
		wireApi = new Combo(body, SWT.READ_ONLY);
		for (com.syrara.studio.ai.settings.WireApi w :
				com.syrara.studio.ai.settings.WireApi.values()) {
			wireApi.add(w.label);
		}
		wireApi.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		wireApi.setToolTipText("Chat Completions works with most gateways. Choose Responses"
				+ " for reasoning models that only call tools through it, such as GPT-5.6 and"
				+ " GPT-6 on OpenAI or Microsoft Foundry (base URL"
				+ " https://{resource}.openai.azure.com/openai/v1). The endpoint must serve"
				+ " /responses. Keep Chat Completions for Claude behind a gateway: its"
				+ " prompt-cache marks are sent only there.");

		label(body, "Auto fast model:");
		// Editable, so any model id can be typed. seedAuto replaces its item list and text
		// whenever a provider is loaded or models are refreshed.
		autoFast = new Combo(body, SWT.DROP_DOWN);
		autoFast.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		autoFast.setToolTipText(
				"When Model is Auto: used for Ask-mode questions with little context.");

		label(body, "Auto strong model:");
		autoStrong = new Combo(body, SWT.DROP_DOWN);
		autoStrong.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		autoStrong.setToolTipText("When Model is Auto: used in Agent and Plan mode, and for"
				+ " reviews, fixes, new code, images and large context. If the chosen model"
				+ " fails with a rate limit, server error or timeout before answering, Auto"
				+ " runs the message once on the other model.");

		// Credential rows. showCredentialFields shows either this key row or the client id and
		// secret pair, or none of them, depending on the provider.
		apiKeyLabel = label(body, "API key:");
		apiKey = text(body, SWT.BORDER | SWT.PASSWORD);

		clientIdLabel = label(body, "Client id:");
		clientId = text(body, SWT.BORDER);

		clientSecretLabel = label(body, "Client secret:");
		clientSecret = text(body, SWT.BORDER | SWT.PASSWORD);

		new Label(body, SWT.NONE);
		keyInfo = new Label(body, SWT.WRAP);
		keyInfo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Every edit to a credential field recomputes keyInfo from the typed text, so the
		// description tracks unsaved input rather than what is stored.
		apiKey.addListener(SWT.Modify, e -> showKeyInfo());
		clientId.addListener(SWT.Modify, e -> showKeyInfo());
		clientSecret.addListener(SWT.Modify, e -> showKeyInfo());

		// Nested two-column composite so the two buttons sit side by side across both columns of
		// the body.
		Composite actions = new Composite(body, SWT.NONE);
		actions.setLayout(new GridLayout(2, false));
		GridData actionsData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		actionsData.horizontalSpan = 2;
		actions.setLayoutData(actionsData);
		Button refresh = new Button(actions, SWT.PUSH);
		refresh.setText("Refresh models");
		refresh.setToolTipText("GET /models (or Ollama /api/tags). Curated suggestions stay on top;"
				+ " noisy ids are filtered out.");
		refresh.addListener(SWT.Selection, e -> refreshModels());
		Button test = new Button(actions, SWT.PUSH);
		test.setText("Test connection");
		test.setToolTipText("Sends a one-word chat request. Does not reload the model list.");
		test.addListener(SWT.Selection, e -> testConnection());
		testResult = new Label(body, SWT.WRAP);
		GridData resultData = new GridData(SWT.FILL, SWT.TOP, true, false);
		resultData.horizontalSpan = 2;
		resultData.widthHint = 420;
		testResult.setLayoutData(resultData);

		// Groups are built before loadValues runs, because loadValues sets widgets in every group.
		// Calling it earlier would hit fields that are still null.
		createDisplayGroup(body);
		createAlertsGroup(body);
		createInstructionsGroup(body);
		createHttpGroup(body);
		createNetworkGroup(body);
		dataWeaveCli = new DataWeaveCliGroup(body);
		createHistoryGroup(body);
		loadValues();
		return body;
	}

	private void loadValues() {
		// Discards unsaved per-provider edits, so each provider then shows what is stored.
		// switchScope also relies on this when it moves back to the shared store.
		drafts.clear();
		autoDrafts.clear();
		workspaceOnly.setSelection(AiSettings.workspaceOnly());
		showScope();
		richTranscript.setSelection(AiSettings.richTranscript());
		checkUpdates.setSelection(AiSettings.checkForUpdates());
		maskSecrets.setSelection(AiSettings.maskSecrets());
		maskPersonal.setSelection(AiSettings.maskPersonalData());
		stepLimit.setSelection(AiSettings.stepLimit());
		alertWhenDone.setSelection(AiSettings.alertWhenDone());
		alertSound.setSelection(AiSettings.alertSound());
		// Selecting by ordinal works because createAlertsGroup adds the combo items in
		// LoadingPhrases.Mode.values() order.
		loadingPhrases.select(AiSettings.loadingPhrases().ordinal());
		instructions.setText(AiSettings.instructions());
		docsHosts.setText(AiSettings.docsHostsText());
		appHosts.setText(AiSettings.appHostsText());
		httpInstructions.setText(AiSettings.httpInstructions());
		com.syrara.studio.ai.llm.Network.Trust trust = AiSettings.trust();
		useSystemCerts.setSelection(trust.useSystem());
		caPem.setText(trust.caPemPath());
		dataWeaveCli.reload();
		saveChats.setSelection(AiSettings.saveChats());
		retentionDays.setText(Integer.toString(AiSettings.retentionDays()));
		rawLog.setSelection(AiSettings.rawLog());
		shareChats.setSelection(AiSettings.shareChats());
		showChatFolder();
		// A stored provider that the UI no longer lists falls back to OPENROUTER. indexOf then
		// finds it in shownInUiValues, so the combo gets a real index rather than -1.
		Provider current = AiSettings.provider();
		if (!current.shownInUi()) {
			current = Provider.OPENROUTER;
		}
		provider.select(Provider.shownInUiValues().indexOf(current));
		load(current);
	}

	private void switchScope() {
		// The scope choice is saved as soon as the box is toggled, not on Apply. If saving fails,
		// the checkbox is flipped back so it still matches where settings are kept.
		boolean on = workspaceOnly.getSelection();
		try {
			AiSettings.saveWorkspaceOnly(on);
		} catch (Exception e) {
			workspaceOnly.setSelection(!on);
			setErrorMessage("Could not change where settings are kept: " + Errors.describe(e));
			return;
		}
		if (on) {
			// Keep the values shown: the workspace starts from them.
			showScope();
		} else {
			// Back to the shared store, shown as it really is there.
			loadValues();
		}
	}

	private void showScope() {
		// The text follows the checkbox state and names the shared file from
		// AiSettings.sharedFile() in both variants. Only the shared variant adds that API keys
		// stay shared.
		scopeInfo.setText(workspaceOnly.getSelection()
				? "This workspace keeps its own settings (a workspace set up differently before"
						+ " settings were shared starts this way, so nothing changed on update)."
						+ " Untick to use the settings every workspace shares, saved in "
						+ AiSettings.sharedFile() + "."
				: "Shared by every workspace, saved in " + AiSettings.sharedFile()
						+ ". Tick to give this workspace its own settings, starting from these."
						+ " API keys are shared either way (Eclipse secure storage).");
		// The wrapped label's height changes with its text, so the layout is recomputed down the
		// whole tree.
		scopeInfo.getParent().layout(true, true);
	}

	private void createDisplayGroup(Composite body) {
		Group group = new Group(body, SWT.NONE);
		group.setText("Chat view");
		group.setLayout(new GridLayout(1, false));
		GridData groupData = new GridData(SWT.FILL, SWT.TOP, true, false);
		groupData.horizontalSpan = 2;
		groupData.verticalIndent = 10;
		group.setLayoutData(groupData);

		richTranscript = new Button(group, SWT.CHECK);
		richTranscript.setText("Rich chat view (uses Eclipse's built-in browser; turn off if it"
				+ " shows blank)");
		label(group, "Takes effect when the SyraRa Studio AI view is reopened.");

		checkUpdates = new Button(group, SWT.CHECK);
		checkUpdates.setText("Check for updates (reads "
				+ "https://updates.example/studio-ai/latest.json"
				+ " once per Studio session)");
		// The version is read from the running bundle when the page is built.
		label(group, "Installed version "
				+ com.syrara.studio.ai.Activator.getDefault().getBundle().getVersion() + ".");

		maskSecrets = new Button(group, SWT.CHECK);
		maskSecrets.setText("Hide passwords, keys and tokens from the model (recommended)");
		label(group, "Values in properties and YAML files, Mule XML, URLs, console output and your"
				+ " messages are sent as «masked-N». Edits the AI proposes get the real values back."
				+ " Files such as .env and private keys are never sent, whatever this is set to."
				+ " Screenshots are sent as they are.");

		maskPersonal = new Button(group, SWT.CHECK);
		maskPersonal.setText("Hide email addresses and phone numbers in live debug events (recommended)");
		label(group, "When you ask about an event Studio's debugger is stopped at, its real data is"
				+ " sent. With this on, email addresses and phone numbers in it become"
				+ " «email-N» and «phone-N».");

		Composite steps = new Composite(group, SWT.NONE);
		GridLayout stepsLayout = new GridLayout(2, false);
		stepsLayout.marginWidth = 0;
		steps.setLayout(stepsLayout);
		label(steps, "Steps before the AI pauses and offers Continue:");
		stepLimit = new org.eclipse.swt.widgets.Spinner(steps, SWT.BORDER);
		// Arguments are selection 25, minimum 1, maximum 200, no decimal digits, arrow increment 1
		// and page increment 5. The default 25 here matches the one performDefaults restores.
		stepLimit.setValues(ChatSession.DEFAULT_STEP_LIMIT, 1, ChatSession.MAX_STEP_LIMIT, 0, 1, 5);
		label(group, "Each tool call (reading a file, running DataWeave or MUnit) is a step."
				+ " Default 25. Local models often need more; a lower number limits cost per message.");
	}

	private void createAlertsGroup(Composite body) {
		Group group = new Group(body, SWT.NONE);
		group.setText("Alerts and loading phrases");
		group.setLayout(new GridLayout(2, false));
		GridData groupData = new GridData(SWT.FILL, SWT.TOP, true, false);
		groupData.horizontalSpan = 2;
		groupData.verticalIndent = 10;
		group.setLayoutData(groupData);

		alertWhenDone = new Button(group, SWT.CHECK);
		alertWhenDone.setText("When an answer or a question is waiting and you are elsewhere,"
				+ " highlight the chat tab and badge the Dock or taskbar icon");
		alertWhenDone.setLayoutData(span(2));
		alertSound = new Button(group, SWT.CHECK);
		alertSound.setText("Play a sound with the badge (untick for silence; off by default)");
		alertSound.setLayoutData(span(2));

		label(group, "While the model works, show:");
		loadingPhrases = new Combo(group, SWT.READ_ONLY);
		for (com.syrara.studio.ai.render.LoadingPhrases.Mode mode :
				com.syrara.studio.ai.render.LoadingPhrases.Mode.values()) {
			loadingPhrases.add(mode.label);
		}

		// The link only navigates when the page sits in a workbench preference container. In any
		// other container a click does nothing.
		Link extensions = new Link(group, SWT.WRAP);
		extensions.setText("Hooks, rule files, skills, workflows and the correctness checks are"
				+ " on the <a>Rules, Skills, Workflows, Hooks and MCP</a> page.");
		GridData extensionsData = span(2);
		extensionsData.widthHint = 420;
		extensions.setLayoutData(extensionsData);
		// Opens the page id "com.syrara.studio.ai.prefs.extensions" inside the same
		// preference dialog.
		extensions.addListener(SWT.Selection, e -> {
			IPreferencePageContainer container = getContainer();
			if (container instanceof IWorkbenchPreferenceContainer prefs) {
				prefs.openPage("com.syrara.studio.ai.prefs.extensions", null);
			}
		});
	}

	/**
	 * Fills horizontally and aligns to the top, spanning the given number of grid columns. It is
	 * used for full-width checkboxes and labels.
	 */
	private static GridData span(int columns) {
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.horizontalSpan = columns;
		return data;
	}

	// Opens the user's memory.md in an editor, creating it if missing.
	private void openMemoryFile() {
		try {
			// Memory.ensureUserFile returns a path on the local file system, so the editor is
			// opened on an EFS file store rather than on a workspace resource.
			java.nio.file.Path file = com.syrara.studio.ai.llm.Memory.ensureUserFile();
			org.eclipse.ui.IWorkbenchPage page = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage();
			org.eclipse.ui.ide.IDE.openEditorOnFileStore(page,
					org.eclipse.core.filesystem.EFS.getLocalFileSystem().getStore(file.toUri()));
		} catch (Exception e) {
			setErrorMessage("Could not open memory.md: " + Errors.describe(e));
		}
	}

	private void openAgentsFile() {
		// The project comes from the active page. Without one, the user gets an error and nothing
		// is written.
		EclipseProject project = EclipseProject.find(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		if (project == null) {
			setErrorMessage("Open a Mule project first to edit its AGENTS.md.");
			return;
		}
		try {
			// The starter text is written only when the file does not exist, so an existing
			// AGENTS.md is never overwritten before it is opened.
			if (!project.resource().getFile("AGENTS.md").exists()) {
				WorkspaceWrites.write(project.resource(), "AGENTS.md",
						"# Project instructions for SyraRa Studio AI\n\n## Do not suggest\n");
			}
			org.eclipse.ui.ide.IDE.openEditor(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage(),
					project.resource().getFile("AGENTS.md"));
		} catch (Exception e) {
			setErrorMessage("Could not open AGENTS.md: " + Errors.describe(e));
		}
	}

	private void createInstructionsGroup(Composite body) {
		Group group = new Group(body, SWT.NONE);
		group.setText("Instructions");
		group.setLayout(new GridLayout(1, false));
		GridData groupData = new GridData(SWT.FILL, SWT.TOP, true, false);
		groupData.horizontalSpan = 2;
		groupData.verticalIndent = 10;
		group.setLayoutData(groupData);

		label(group, "Your instructions (every chat, every project):");
		instructions = new Text(group, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData textData = new GridData(SWT.FILL, SWT.TOP, true, false);
		textData.widthHint = 420;
		textData.heightHint = 80;
		instructions.setLayoutData(textData);
		instructions.setMessage("For example: Use British English. Log with the JSON Logger connector.");

		Label info = new Label(group, SWT.WRAP);
		GridData infoData = new GridData(SWT.FILL, SWT.TOP, true, false);
		infoData.widthHint = 420;
		info.setLayoutData(infoData);
		// Formatting with Locale.ROOT renders the limit as "8,000" whatever the user's locale.
		info.setText("Sent with every message, after secrets are masked, up to "
				+ String.format(java.util.Locale.ROOT, "%,d", com.syrara.studio.ai.llm.Prompts.MAX_INSTRUCTIONS)
				+ " characters. A project's AGENTS.md in its root is sent too, as project"
				+ " instructions. Your memory.md holds Don't suggest rules for this machine."
				+ " They override the built-in guidance (style, Mule conventions) but not the"
				+ " rules the plugin relies on (tools, masked values, reviewable proposals).");
		Link files = new Link(group, SWT.NONE);
		files.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		files.setText("<a>Open saved preferences (memory.md)</a>  ·  "
				+ "<a>Open this project's AGENTS.md</a>");
		// One Link carries two anchors, and e.text holds the clicked anchor's text. Text
		// containing "memory.md" opens the memory file, and anything else, including null, opens
		// AGENTS.md.
		files.addListener(SWT.Selection, e -> {
			if (e.text != null && e.text.contains("memory.md")) {
				openMemoryFile();
			} else {
				openAgentsFile();
			}
		});

		Link show = new Link(group, SWT.NONE);
		show.setText("<a>Show built-in prompt</a>");
		show.addListener(SWT.Selection, e -> new BuiltInPromptDialog(getShell()).open());
	}

	private void createHttpGroup(Composite body) {
		Group group = new Group(body, SWT.NONE);
		group.setText("HTTP and documentation");
		group.setLayout(new GridLayout(2, false));
		GridData groupData = new GridData(SWT.FILL, SWT.TOP, true, false);
		groupData.horizontalSpan = 2;
		groupData.verticalIndent = 10;
		group.setLayoutData(groupData);

		Label hostsLabel = new Label(group, SWT.NONE);
		hostsLabel.setText("Documentation hosts fetch_docs may read (one per line):");
		hostsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		docsHosts = new Text(group, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData hostsData = new GridData(SWT.FILL, SWT.TOP, true, false);
		hostsData.widthHint = 420;
		hostsData.heightHint = 70;
		hostsData.horizontalSpan = 2;
		docsHosts.setLayoutData(hostsData);
		docsHosts.setMessage("docs.mulesoft.com");
		Button resetHosts = new Button(group, SWT.PUSH);
		resetHosts.setText("Reset hosts to defaults");
		// Only the text field changes here. The defaults reach storage when the page is applied.
		resetHosts.addListener(SWT.Selection, e ->
				docsHosts.setText(com.syrara.studio.ai.http.HttpTools
						.formatDocsHosts(com.syrara.studio.ai.http.HttpTools.DEFAULT_DOCS_HOSTS)));
		Label hostsInfo = new Label(group, SWT.WRAP);
		GridData hostsInfoData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		hostsInfoData.widthHint = 320;
		hostsInfo.setLayoutData(hostsInfoData);
		hostsInfo.setText("HTTPS GET only. Prefer vendor docs or sites you control. This does"
				+ " not open call_endpoint to those hosts.");

		Label appHostsLabel = new Label(group, SWT.NONE);
		appHostsLabel.setText("Deployed apps call_endpoint may call without asking"
				+ " (one host per line, optional):");
		appHostsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		appHosts = new Text(group, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData appHostsData = new GridData(SWT.FILL, SWT.TOP, true, false);
		appHostsData.widthHint = 420;
		appHostsData.heightHint = 50;
		appHostsData.horizontalSpan = 2;
		appHosts.setLayoutData(appHostsData);
		appHosts.setMessage("my-app.region.cloudhub.io");
		Label appHostsInfo = new Label(group, SWT.WRAP);
		GridData appHostsInfoData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		appHostsInfoData.widthHint = 420;
		appHostsInfo.setLayoutData(appHostsInfoData);
		appHostsInfo.setText("The app running in Studio on localhost is always callable."
				+ " Any other host, such as your app on CloudHub, is called over HTTPS only,"
				+ " and Studio asks you to allow each request unless the host is listed here."
				+ " Masked secrets in a request are sent as their real values, so list only"
				+ " your own apps. Ask and Plan mode still only send GET, HEAD and OPTIONS.");

		Label httpLabel = new Label(group, SWT.NONE);
		httpLabel.setText("HTTP and docs instructions (optional):");
		httpLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		httpInstructions = new Text(group, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData httpData = new GridData(SWT.FILL, SWT.TOP, true, false);
		httpData.widthHint = 420;
		httpData.heightHint = 60;
		httpData.horizontalSpan = 2;
		httpInstructions.setLayoutData(httpData);
		httpInstructions.setMessage("For example: Always show curl with -i. Prefer our /api/v1 paths.");
		Label httpInfo = new Label(group, SWT.WRAP);
		GridData httpInfoData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		httpInfoData.widthHint = 420;
		httpInfo.setLayoutData(httpInfoData);
		httpInfo.setText("Appended after the built-in HTTP guidance when a project is open, up to "
				+ String.format(java.util.Locale.ROOT, "%,d", com.syrara.studio.ai.llm.Prompts.MAX_INSTRUCTIONS)
				+ " characters. Cannot override masking, the approval of calls outside this machine"
				+ " or the host lists above.");
	}

	/** Read-only view of the built-in prompt with a single Close button. */
	private static final class BuiltInPromptDialog extends Dialog {

		/**
		 * SWT.RESIZE is added to the default shell style so the read-only prompt text can be
		 * enlarged.
		 */
		BuiltInPromptDialog(org.eclipse.swt.widgets.Shell shell) {
			super(shell);
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}

		@Override
		protected void configureShell(org.eclipse.swt.widgets.Shell shell) {
			super.configureShell(shell);
			shell.setText("Built-in prompt");
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			Text text = new Text(area, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.widthHint = 640;
			data.heightHint = 460;
			text.setLayoutData(data);
			// The text widget is READ_ONLY, so the prompt can be selected and copied but not
			// edited.
			text.setText(com.syrara.studio.ai.llm.Prompts.builtIn());
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// The only button uses OK_ID with the Close label, so the dialog always ends as OK and
			// there is nothing to apply.
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL,
					true);
		}
	}

	private void createNetworkGroup(Composite body) {
		Group group = new Group(body, SWT.NONE);
		group.setText("Network");
		// Three columns: label, path field and Browse button. The Check button then takes one
		// column and its result label spans the other two.
		group.setLayout(new GridLayout(3, false));
		GridData groupData = new GridData(SWT.FILL, SWT.TOP, true, false);
		groupData.horizontalSpan = 2;
		groupData.verticalIndent = 10;
		group.setLayoutData(groupData);

		useSystemCerts = new Button(group, SWT.CHECK);
		useSystemCerts.setText("Trust the operating system's certificates (needed behind"
				+ " Zscaler and similar proxies)");
		useSystemCerts.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		label(group, "Corporate CA (PEM):");
		caPem = new Text(group, SWT.BORDER);
		caPem.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		caPem.setMessage("Optional: file or folder of .pem / .crt files from IT");
		Button browse = new Button(group, SWT.PUSH);
		browse.setText("Browse…");
		browse.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] {"*.pem;*.crt;*.cer", "*.*"});
			// open returns null when the dialog is cancelled, and in that case the path field is
			// left as it was.
			String picked = dialog.open();
			if (picked != null) {
				caPem.setText(picked);
			}
		});

		Button check = new Button(group, SWT.PUSH);
		check.setText("Check certificates");
		check.setToolTipText("Loads the certificates with these settings and reports how"
				+ " many came from each source.");
		Label checkResult = new Label(group, SWT.WRAP);
		GridData resultData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		resultData.widthHint = 380;
		checkResult.setLayoutData(resultData);
		check.addListener(SWT.Selection, e -> {
			checkResult.setText("Checking…");
			// The trust settings are read on the UI thread before the Job starts, because SWT
			// widgets may not be read from the Job's thread.
			com.syrara.studio.ai.llm.Network.Trust checkTrust = trustFromFields();
			org.eclipse.swt.widgets.Display display = checkResult.getDisplay();
			org.eclipse.core.runtime.jobs.Job.create("Check SyraRa Studio AI certificates", monitor -> {
				String text = com.syrara.studio.ai.llm.Network.report(checkTrust)
						.describe();
				// The report text is handed back to the display thread to update the label and
				// relayout the group.
				com.syrara.studio.ai.ui.Ui.async(display, checkResult, () -> {
					checkResult.setText(text);
					group.layout(true, true);
				});
				return org.eclipse.core.runtime.Status.OK_STATUS;
			}).schedule();
		});
	}

	private com.syrara.studio.ai.llm.Network.Trust trustFromFields() {
		// Pairs the checkbox with the trimmed CA path. performOk saves this value and Check
		// certificates tests it.
		return new com.syrara.studio.ai.llm.Network.Trust(
				useSystemCerts.getSelection(), caPem.getText().trim());
	}

	private void createHistoryGroup(Composite body) {
		Group group = new Group(body, SWT.NONE);
		group.setText("Chat history");
		group.setLayout(new GridLayout(2, false));
		GridData groupData = new GridData(SWT.FILL, SWT.TOP, true, false);
		groupData.horizontalSpan = 2;
		groupData.verticalIndent = 10;
		group.setLayoutData(groupData);

		saveChats = new Button(group, SWT.CHECK);
		saveChats.setText("Save chats automatically");
		saveChats.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Free text, not a spinner. It is parsed only in performOk, which rejects anything
		// Integer.parseInt cannot read.
		label(group, "Keep chats for (days, 0 = forever):");
		retentionDays = new Text(group, SWT.BORDER);
		GridData daysData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		daysData.widthHint = 60;
		retentionDays.setLayoutData(daysData);

		shareChats = new Button(group, SWT.CHECK);
		shareChats.setText("Show saved chats in every workspace");
		shareChats.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Label shareInfo = new Label(group, SWT.WRAP);
		GridData shareData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		shareData.widthHint = 420;
		shareInfo.setLayoutData(shareData);
		shareInfo.setText("Off by default, because chats hold flows, DataWeave and payloads,"
				+ " and many people keep one workspace per client. When on, this workspace's"
				+ " chats move to the shared folder, History lists them first and the rest"
				+ " under Other workspaces. Turning it off moves this workspace's chats back.");

		rawLog = new Button(group, SWT.CHECK);
		rawLog.setText("Keep a raw log of every request and response");
		rawLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Label rawInfo = new Label(group, SWT.WRAP);
		GridData rawData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		rawData.widthHint = 420;
		rawInfo.setLayoutData(rawData);
		rawInfo.setText("Same as the Raw toggle in the chat view. Records the exact HTTP"
				+ " request and response bodies, URL and status of every model call (after"
				+ " secrets are masked), shown under each answer and kept one file per chat."
				+ " Azure OpenAI and Bedrock use their own clients, so for them it records"
				+ " the request and response as LangChain4j sees them. Headers and API keys"
				+ " are never written. Files can be large; they are deleted with their chat.");

		chatFolder = new Label(group, SWT.WRAP);
		GridData whereData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		whereData.widthHint = 420;
		chatFolder.setLayoutData(whereData);
		Button deleteAll = new Button(group, SWT.PUSH);
		deleteAll.setText("Delete this workspace's chat history…");
		deleteAll.addListener(SWT.Selection, e -> {
			// This workspace only: with shared chats on, other workspaces keep theirs.
			if (!org.eclipse.jface.dialogs.MessageDialog.openConfirm(getShell(),
					"Delete chat history",
					"Delete every saved SyraRa Studio AI chat and raw log from this"
							+ " workspace? Chats from other workspaces are kept. This cannot be undone.")) {
				return;
			}
			try {
				// deleteWhere with Stores::mine returns the ids of the chats it removed, and each
				// id's raw log is then deleted so no orphan log files remain.
				java.util.List<String> deleted = Stores.chats().deleteWhere(Stores::mine);
				for (String id : deleted) {
					Stores.raw().delete(id);
				}
				org.eclipse.jface.dialogs.MessageDialog.openInformation(getShell(),
						"Chat history", "Deleted " + deleted.size() + " chat(s).");
			} catch (Exception ex) {
				setErrorMessage("Could not delete chats: " + Errors.describe(ex));
			}
		});
	}

	/**
	 * This reads the stored shareChats value, not the checkbox, so the text describes where chats
	 * are now. performOk calls it again after saving.
	 */
	private void showChatFolder() {
		// Where the chats and the cost ledger are stored.
		chatFolder.setText((AiSettings.shareChats()
				? "Chats are in the folder every workspace shares, never in your Mule projects: "
				: "Chats are stored privately in this workspace, never in your Mule projects: ")
				+ Stores.root()
				+ "\nOpen-file contents and API keys are not saved. The cost ledger ("
				+ com.syrara.studio.ai.settings.UserFolder.path().resolve("usage.jsonl")
				+ ") is shared by every workspace, keeps only token counts and amounts, and"
				+ " is kept when chats are deleted.");
		// The message length changes with the chosen variant, so the wrapped label is laid out
		// again.
		chatFolder.getParent().layout(true, true);
	}

	@Override
	public boolean performOk() {
		try {
			// Save every provider whose fields changed, not just the one selected last.
			for (com.syrara.studio.ai.settings.AiSettings.Connection draft : drafts.values()) {
				// The visible provider is skipped here because its draft can be older than the
				// fields. Its values are saved from the fields on the next step.
				if (draft.provider() != shown && changed(draft)) {
					AiSettings.save(draft);
				}
			}
			// The visible connection is saved whether or not it changed.
			AiSettings.save(fromFields());
			drafts.clear();
			// The visible Auto picks join the map, so a single loop writes them along with those
			// of every provider visited.
			autoDrafts.put(shown, autoFromFields());
			for (java.util.Map.Entry<Provider, com.syrara.studio.ai.llm.AutoRouter.Models> auto
					: autoDrafts.entrySet()) {
				AiSettings.saveAutoModels(auto.getKey(), auto.getValue());
			}
			autoDrafts.clear();
			int days;
			try {
				// Leading and trailing spaces are trimmed first. For example, " 30 " saves 30,
				// while "abc" shows an error and returns false.
				days = Integer.parseInt(retentionDays.getText().trim());
			} catch (NumberFormatException e) {
				setErrorMessage("Keep chats for: enter a number of days (0 = forever).");
				return false;
			}
			AiSettings.saveHistorySettings(saveChats.getSelection(), days,
					rawLog.getSelection(), shareChats.getSelection());
			AiSettings.saveTrust(trustFromFields());
			AiSettings.saveRichTranscript(richTranscript.getSelection());
			AiSettings.saveCheckForUpdates(checkUpdates.getSelection());
			AiSettings.saveMaskSecrets(maskSecrets.getSelection());
			AiSettings.saveMaskPersonalData(maskPersonal.getSelection());
			AiSettings.saveStepLimit(stepLimit.getSelection());
			// getSelectionIndex gives -1 when nothing is selected. Math.max maps that case to the
			// first Mode instead of indexing values() with -1.
			int phrases = loadingPhrases.getSelectionIndex();
			AiSettings.saveChatExtras(
					com.syrara.studio.ai.render.LoadingPhrases.Mode.values()[Math.max(0, phrases)],
					alertWhenDone.getSelection(), alertSound.getSelection());
			AiSettings.saveDataWeaveCli(dataWeaveCli.path());
			AiSettings.saveInstructions(instructions.getText());
			try {
				// An IllegalArgumentException here carries a message meant for the user, and it is
				// shown as the page error.
				AiSettings.saveDocsHosts(docsHosts.getText());
			} catch (IllegalArgumentException e) {
				setErrorMessage(e.getMessage());
				return false;
			}
			// Show the hosts as they were saved.
			docsHosts.setText(AiSettings.docsHostsText());
			try {
				AiSettings.saveAppHosts(appHosts.getText());
			} catch (IllegalArgumentException e) {
				setErrorMessage(e.getMessage());
				return false;
			}
			// Shows the app hosts as they were saved, as the docs hosts are above.
			appHosts.setText(AiSettings.appHostsText());
			AiSettings.saveHttpInstructions(httpInstructions.getText());
			showChatFolder();
			return true;
		} catch (StorageException e) {
			// 4 = secure storage has no master password; tell the user how to set one.
			setErrorMessage(e.getErrorCode() == 4
					? "Could not save credentials: Eclipse secure storage has no master password."
						+ " Press Apply again and accept the password or Keychain prompt, or set one"
						+ " up in General > Security > Secure Storage > Password."
					: "Could not save credentials: " + Errors.describe(e));
			return false;
		} catch (Exception e) {
			setErrorMessage("Could not save settings: " + Errors.describe(e));
			return false;
		}
	}

	@Override
	protected void performDefaults() {
		Provider p = selected();
		baseUrl.setText(p.defaultBaseUrl);
		seedSuggestions(p, p.defaultModel, false);
		seedAuto(p, com.syrara.studio.ai.llm.AutoRouter.defaults(p), java.util.List.of());
		// The wire API goes back to Chat Completions even for providers whose API row is hidden.
		wireApi.select(com.syrara.studio.ai.settings.WireApi.CHAT_COMPLETIONS.ordinal());
		stepLimit.setSelection(ChatSession.DEFAULT_STEP_LIMIT);
		super.performDefaults();
	}

	/**
	 * Repaints the connection fields for one provider. Each value comes from that provider's draft
	 * if one exists, otherwise from AiSettings. The Auto combos get the stored fetched models, so
	 * ids from an earlier Refresh remain choices.
	 */
	private void load(Provider p) {
		shown = p;
		com.syrara.studio.ai.settings.AiSettings.Connection draft = drafts.get(p);
		hint.setText(p.hint);
		baseUrlLabel.setText(p.baseUrlLabel() + ":");
		baseUrl.setText(draft != null ? draft.baseUrl() : AiSettings.baseUrl(p));
		seedSuggestions(p, draft != null ? draft.model() : AiSettings.model(p), false);
		seedAuto(p, autoDrafts.getOrDefault(p, AiSettings.autoModels(p)),
				AiSettings.fetchedModels(p));
		wireApi.select((draft != null ? draft.wireApi() : AiSettings.wireApi(p)).ordinal());
		// The wire API row is visible only for OPENAI_COMPATIBLE providers.
		setRowVisible(wireApiLabel, wireApi, p.api == Provider.Api.OPENAI_COMPATIBLE);
		showCredentialFields(p);
		// Reading credentials goes through secure storage and may throw. On success any earlier
		// error is cleared. On failure all three fields are blanked and the page reports that
		// secure storage is unavailable.
		try {
			apiKey.setText(draft != null ? draft.apiKey() : AiSettings.apiKey(p));
			clientId.setText(draft != null ? draft.clientId() : AiSettings.clientId(p));
			clientSecret.setText(draft != null ? draft.clientSecret() : AiSettings.clientSecret(p));
			setErrorMessage(null);
		} catch (Exception e) {
			apiKey.setText("");
			clientId.setText("");
			clientSecret.setText("");
			setErrorMessage("Secure storage unavailable: " + Errors.describe(e));
		}
		showKeyInfo();
		// Clears the previous provider's Test or Refresh result.
		testResult.setText("");
		// Rows may have appeared or disappeared and the hint text has changed, so the whole body
		// is laid out again.
		hint.getParent().layout(true, true);
	}

	/** Client-credential providers take an id and secret, Ollama none, the rest one key. */
	private void showCredentialFields(Provider p) {
		// needsClientCredentials decides between the key row and the id and secret rows. OLLAMA
		// gets neither.
		boolean gateway = p.needsClientCredentials();
		boolean ollama = p == Provider.OLLAMA;
		setRowVisible(apiKeyLabel, apiKey, !gateway && !ollama);
		setRowVisible(clientIdLabel, clientId, gateway);
		setRowVisible(clientSecretLabel, clientSecret, gateway);
	}

	/**
	 * setVisible alone would leave an empty gap in the grid. Setting exclude takes the hidden
	 * cells out of the layout. The casts rely on every field passed in having GridData, which
	 * label(), text() and the wireApi combo all set.
	 */
	private static void setRowVisible(Label label, Control field, boolean visible) {
		label.setVisible(visible);
		field.setVisible(visible);
		((GridData) label.getLayoutData()).exclude = !visible;
		((GridData) field.getLayoutData()).exclude = !visible;
	}

	// Credential problems, if any, shown before the error of a Test or Refresh.
	private static String keyHint(com.syrara.studio.ai.settings.AiSettings.Connection connection) {
		// credentialsProblem returns null when nothing is wrong, so this yields an empty string.
		// Otherwise it yields the problem followed by a blank line.
		String problem = connection.provider().credentialsProblem(connection.apiKey(),
				connection.clientId(), connection.clientSecret());
		return problem == null ? "" : problem + "\n\n";
	}

	/**
	 * True if any connection field differs from what is stored, so untouched drafts are not
	 * written again. Reading stored credentials can throw StorageException, which reaches
	 * performOk's handler.
	 */
	private boolean changed(com.syrara.studio.ai.settings.AiSettings.Connection draft)
			throws org.eclipse.equinox.security.storage.StorageException {
		Provider p = draft.provider();
		return !(draft.baseUrl().equals(AiSettings.baseUrl(p))
				&& draft.model().equals(AiSettings.model(p))
				&& draft.apiKey().equals(AiSettings.apiKey(p))
				&& draft.clientId().equals(AiSettings.clientId(p))
				&& draft.clientSecret().equals(AiSettings.clientSecret(p))
				&& draft.wireApi() == AiSettings.wireApi(p));
	}

	private void showKeyInfo() {
		// OLLAMA takes no credentials, so there is nothing to describe.
		if (shown == null || shown == Provider.OLLAMA) {
			keyInfo.setText("");
			return;
		}
		String problem = shown.credentialsProblem(apiKey.getText(), clientId.getText(),
				clientSecret.getText());
		// For client-credential providers both the id and the secret are described. Otherwise only
		// the key is. Any credentials problem is appended on its own line.
		if (shown.needsClientCredentials()) {
			keyInfo.setText("Client id for " + shown.label + ": "
					+ Provider.describeKey(clientId.getText()) + "\n"
					+ "Client secret: " + Provider.describeKey(clientSecret.getText())
					+ (problem == null ? "" : "\n" + problem));
		} else {
			keyInfo.setText("Key for " + shown.label + ": "
					+ Provider.describeKey(apiKey.getText())
					+ (problem == null ? "" : "\n" + problem));
		}
		keyInfo.getParent().layout(true, true);
	}

	private void testConnection() {
		// Built on the UI thread before the Job starts, because the Job must not read widgets.
		com.syrara.studio.ai.settings.AiSettings.Connection fields = fromFields();
		// Auto is not a model itself: test the strong model instead.
		com.syrara.studio.ai.settings.AiSettings.Connection connection =
				com.syrara.studio.ai.llm.AutoRouter.isAuto(fields.model())
				? fields.withModel(autoStrong.getText().trim()) : fields;
		// The result label shows progress until the Job posts its outcome.
		testResult.setText("Testing…");
		org.eclipse.swt.widgets.Display display = testResult.getDisplay();
		org.eclipse.core.runtime.jobs.Job.create("Test SyraRa Studio AI connection", monitor -> {
			String result;
			try {
				// One chat call with a fixed short prompt. Success is reported with the reply cut
				// to 80 characters by shorten.
				String reply = com.syrara.studio.ai.llm.ChatModels
						.create(connection).chat("Reply with the single word: ok");
				result = "Connected. "
						+ (connection == fields ? "Model" : "Auto strong model " + connection.model())
						+ " replied: " + shorten(reply)
						+ "\nUse Refresh models to update the dropdown.";
			} catch (Exception e) {
				// Credential problems found from the fields lead the message, ahead of the
				// classified error transcript.
				result = "Failed:\n" + keyHint(connection)
						+ Errors.classify(e, connection.provider()).transcript();
			}
			// The result is copied to an effectively final local so the UI-thread lambda can
			// capture it.
			String text = result;
			com.syrara.studio.ai.ui.Ui.async(display, testResult, () -> {
				testResult.setText(text);
				testResult.getParent().layout(true, true);
			});
			return org.eclipse.core.runtime.Status.OK_STATUS;
		}).schedule();
	}

	private void refreshModels() {
		// The raw list from the provider goes through three steps. forPicker orders it for the
		// Model combo, summarize reports the counts, and filterForChat gives the list that is
		// stored for later loads of this provider.
		com.syrara.studio.ai.settings.AiSettings.Connection connection = fromFields();
		testResult.setText("Loading models…");
		org.eclipse.swt.widgets.Display display = testResult.getDisplay();
		org.eclipse.core.runtime.jobs.Job.create("Refresh SyraRa Studio AI models", monitor -> {
			// Stays empty on failure, so the dropdowns are left untouched when loading models
			// fails.
			java.util.List<String> picker = java.util.List.of();
			String result;
			try {
				java.util.List<String> raw = com.syrara.studio.ai.llm.ModelLists.list(connection);
				picker = com.syrara.studio.ai.llm.ModelLists.forPicker(
						connection.provider(), raw, connection.model());
				result = com.syrara.studio.ai.llm.ModelLists
						.summarize(connection.provider(), raw.size(), picker);
				AiSettings.saveFetchedModels(connection.provider(),
						com.syrara.studio.ai.llm.ModelLists
								.filterForChat(connection.provider(), raw));
			} catch (Exception e) {
				result = "Could not load models:\n" + keyHint(connection)
						+ Errors.classify(e, connection.provider()).transcript();
			}
			String text = result;
			java.util.List<String> choices = picker;
			com.syrara.studio.ai.ui.Ui.async(display, testResult, () -> {
				if (!choices.isEmpty() && shown == connection.provider()) {
					// keepTyped is true, so a model id the user has typed survives the new list
					// and is not replaced by the connection's model.
					applyChoices(choices, connection.model(), true);
					// Passing the current Auto picks keeps the user's fast and strong choices
					// while their item lists are replaced with the fetched models.
					seedAuto(connection.provider(), autoFromFields(), choices);
				}
				testResult.setText(text);
				testResult.getParent().layout(true, true);
			});
			return org.eclipse.core.runtime.Status.OK_STATUS;
		}).schedule();
	}

	private void seedAuto(Provider p, com.syrara.studio.ai.llm.AutoRouter.Models selected,
			java.util.List<String> fetched) {
		// Never offer the auto alias itself as a model choice.
		java.util.List<String> choices = com.syrara.studio.ai.llm.ModelLists
				.forPicker(p, fetched, null).stream()
				.filter(m -> !com.syrara.studio.ai.llm.AutoRouter.isAuto(m))
				.toList();
		// Both combos are emptied and get the same choices. Their text is then set separately, and
		// because the combos are editable the picks stay even when they are not in the list.
		for (Combo combo : java.util.List.of(autoFast, autoStrong)) {
			combo.removeAll();
			choices.forEach(combo::add);
		}
		autoFast.setText(selected.fast());
		autoStrong.setText(selected.strong());
	}

	/**
	 * Current Auto picks, trimmed. They are used for drafts, for performOk and for reseeding after
	 * a refresh.
	 */
	private com.syrara.studio.ai.llm.AutoRouter.Models autoFromFields() {
		return new com.syrara.studio.ai.llm.AutoRouter.Models(
				autoFast.getText().trim(), autoStrong.getText().trim());
	}

	private void seedSuggestions(Provider p, String selected, boolean keepTyped) {
		// Fills the Model combo with the provider's suggestions only, built around the selected
		// id, and applies them like any other list of choices.
		applyChoices(ModelLists.suggestionsOnly(p, selected), selected, keepTyped);
	}

	private void applyChoices(java.util.List<String> choices, String selected, boolean keepTyped) {
		// The typed text is read before the list is replaced. For example, with keepTyped true and
		// the field holding "my-model", choices [a, b] become the list and the text stays
		// "my-model". With keepTyped false and selected null, nothing is kept and "a" is selected.
		String keep = keepTyped ? model.getText().trim() : "";
		if (keep.isBlank()) {
			keep = selected == null ? "" : selected.trim();
		}
		model.removeAll();
		for (String id : choices) {
			model.add(id);
		}
		// With nothing to keep and an empty choice list, the combo is left empty.
		if (!keep.isBlank()) {
			model.setText(keep);
		} else if (!choices.isEmpty()) {
			model.select(0);
		}
	}

	private com.syrara.studio.ai.settings.AiSettings.Connection fromFields() {
		// An index of -1 (no API selected) becomes a null wire API rather than an out-of-bounds
		// read of values().
		int api = wireApi.getSelectionIndex();
		// All text values are trimmed, so stray whitespace never reaches storage or a test
		// request.
		return new com.syrara.studio.ai.settings.AiSettings.Connection(
				shown, baseUrl.getText().trim(), model.getText().trim(),
				apiKey.getText().trim(), clientId.getText().trim(), clientSecret.getText().trim(),
				api < 0 ? null : com.syrara.studio.ai.settings.WireApi.values()[api]);
	}

	private Provider selected() {
		java.util.List<Provider> choices = Provider.shownInUiValues();
		int index = provider.getSelectionIndex();
		// Any index outside the list, including -1 when nothing is selected, falls back to
		// OPENROUTER.
		return index >= 0 && index < choices.size() ? choices.get(index) : Provider.OPENROUTER;
	}

	private static String shorten(String value) {
		// Null becomes an empty string. For example, a 100-character reply is cut to its first 80
		// characters plus "…", and a reply of 80 characters or fewer is returned whole.
		String text = value == null ? "" : value.strip();
		return text.length() > 80 ? text.substring(0, 80) + "…" : text;
	}

	private static Label label(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		// Every label gets GridData, which setRowVisible relies on when it casts the layout data.
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		return label;
	}

	private static Text text(Composite parent, int style) {
		Text field = new Text(parent, style);
		// Fields fill the right-hand column and grow with the page. setRowVisible also casts this
		// GridData.
		field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return field;
	}
}
