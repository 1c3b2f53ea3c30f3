package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.check.MuleChecks;
import com.syrara.studio.ai.debug.DebugStop;
import com.syrara.studio.ai.edit.ChangeOffer;
import com.syrara.studio.ai.edit.FollowUpAsk;
import com.syrara.studio.ai.edit.LineDiff;
import com.syrara.studio.ai.edit.TodoItem;
import com.syrara.studio.ai.feedback.LinkedInPost;
import com.syrara.studio.ai.history.ChatRecord;
import com.syrara.studio.ai.history.ChatStore;
import com.syrara.studio.ai.history.RawLog;
import com.syrara.studio.ai.history.UsageLog;
import com.syrara.studio.ai.http.AppConsole;
import com.syrara.studio.ai.llm.Attachment;
import com.syrara.studio.ai.llm.AutoRouter;
import com.syrara.studio.ai.llm.CallUsage;
import com.syrara.studio.ai.llm.ChatMode;
import com.syrara.studio.ai.llm.ChatSession;
import com.syrara.studio.ai.llm.CodeBlocks;
import com.syrara.studio.ai.llm.ContextWindow;
import com.syrara.studio.ai.llm.CostMeter;
import com.syrara.studio.ai.llm.DataWeaveFix;
import com.syrara.studio.ai.llm.Errors;
import com.syrara.studio.ai.llm.Memory;
import com.syrara.studio.ai.llm.Pricing;
import com.syrara.studio.ai.llm.Progress;
import com.syrara.studio.ai.llm.RawCapture;
import com.syrara.studio.ai.render.Alerts;
import com.syrara.studio.ai.render.LoadingPhrases;
import com.syrara.studio.ai.render.Palette;
import com.syrara.studio.ai.settings.AiSettings;
import com.syrara.studio.ai.settings.Provider;
import com.syrara.studio.ai.settings.SettingsLayers;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.compare.CompareUI;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.service.event.EventHandler;

/**
 * The chat view: banner, transcript, status column, changes panel and composer.
 */
@SuppressWarnings("restriction")
public class ChatView extends ViewPart {

	public static final String ID = "com.syrara.studio.ai.chat";

	/* Action ids of the links the transcript renders. */
	private static final String BUILD_PLAN = "build-plan";
	private static final String MAKE_CHANGES = "make-changes";
	private static final String SUGGEST = "suggest";
	private static final String OFFER = "offer:";
	private static final String IGNORE = "ignore:";
	private static final String OPEN_MEMORY = "open-memory";
	private static final String OPEN_AGENTS = "open-agents";
	private static final String OPEN_EXTENSIONS = "open-extensions";
	private static final String ASK = "ask:";
	private static final String DATAWEAVE_DIFF = "dw-diff:";
	private static final String DATAWEAVE_APPLY = "dw-apply:";
	private static final String OPEN_RAW = "raw-log";
	/** Characters of a raw body shown in the transcript; Open raw log shows
	 *  the rest. */
	private static final int RAW_SHOWN = 100000;
	private static final String DIAGNOSE_INSTEAD = "diagnose-instead";
	private static final String VERIFY_FIX = "verify-fix";
	private static final String CONTINUE = "continue";
	private static final String RETRY = "retry";
	private static final String EDIT_LAST = "edit-last";
	private static final String FEEDBACK_UP = "feedback:up";
	private static final String FEEDBACK_DOWN = "feedback:down";
	private static final String APPROVE_PLAN = "approve-plan";

	/** DataWeave fixes the AI proposed, one per offered fix: the live script element (weakly
	 *  held, so a closed editor can be detected) and the text it proposed. */
	private final List<DataWeaveProposal> dataWeaveFixes = new ArrayList<>();
	/** Change offers, one list per answer that produced some. */
	private final List<List<ChangeOffer>> offers = new ArrayList<>();
	/** Questions the model asked, one per answer that asked, the same way. */
	private final List<FollowUpAsk> asks = new ArrayList<>();
	/** Indices of offer batches that came from a Diagnose answer. */
	private final Set<Integer> diagnosedOffers = new HashSet<>();
	/** True while the next Agent turn drafts offers from a Diagnose answer, so
	 *  it offers to verify the fix. */
	private boolean buildingDiagnosis;
	
	/**
	 * Prompt of an Ask or Agent turn that reported a problem, for the
	 * Diagnose-instead action.
	 */
	private String diagnosePrompt;
	
	private boolean diagnoseSuggested;
	/**
	 * Console text already attached, so the same output is sent once.
	 */
	private String autoConsole;

	private final ChatSession session = new ChatSession();
	/** Running cost of this chat, saved and restored with it. */
	private final CostMeter chatCost = new CostMeter();
	/** True once CostMeter.SESSION counted this chat, so it counts only the first answer. */
	private boolean chatCounted;

	private ChatJob running;
	/** Debounced write of the current chat to disk. */
	private Job pendingSave;

	/** Id of the chat on screen; null until the first message creates it. */
	private String chatId;
	private String chatTitle;
	private String chatCreated;
	private String chatProject;
	/** Workspace the chat was started in, saved with it. */
	private String chatWorkspace;
	/**
	 * Model Auto settled on for this chat, or null outside Auto.
	 */
	private String chatAuto;
	/** Current live step, re-rendered each second by the ticker. */
	private String liveState;
	private String livePreview = "";
	private long liveSince;
	/** Random shift for the loading phrase rotation so chats differ. */
	private int liveSeed;

	private final Runnable liveTicker = this::tickLive;

	/** Signals the user when an answer ends. */
	private Attention attention;

	/** Mode of the turn that stopped at its limit, for Continue. */
	private ChatMode continueMode;

	/** Model of the last call, so the context bar shows its window. */
	private String contextModel;

	/** Every message of this chat, saved with it. */
	private final List<ChatRecord.Entry> entries = new ArrayList<>();
	/** True while reopening a saved chat replays its entries; the replay appends to
	 *  the transcript but not to {@link #entries}, which already have them. */
	private boolean replaying;
	/** Turns sent in this chat, keying the raw log. */
	private int turns;

	private Composite banner;
	private Label header;
	private Button rawToggle;
	private StatusPanel status;
	private Transcript transcript;
	private ChangesPanel changes;
	private Composer composer;
	private DebugBar debugBar;
	private Runnable debuggerListener;
	private Composite root;
	private Runnable stopWatchingSettings;
	private EventHandler themeHandler;
	private IEventBroker eventBroker;
	private final AtomicBoolean settingsRefreshPending = new AtomicBoolean();

	@Override
	public void createPartControl(Composite parent) {
		root = parent;
		GridLayout rootLayout = new GridLayout(1, false);
		rootLayout.marginWidth = 0;
		rootLayout.marginHeight = 0;
		rootLayout.verticalSpacing = 0;
		parent.setLayout(rootLayout);
		IWorkbenchPage page = getSite().getPage();
		ThemeStyles.applyClass(parent, "MsfRoot");

		/* Banner at the top: provider, links and the Raw toggle. */
		Composite top = new Composite(parent, SWT.NONE);
		banner = top;
		GridLayout topLayout = new GridLayout(7, false);
		topLayout.marginHeight = 6;
		topLayout.marginWidth = 10;
		top.setLayout(topLayout);
		top.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		header = new Label(top, SWT.NONE);
		header.setFont(TranscriptStyles.bold());

		Link settings = new Link(top, SWT.NONE);
		settings.setText("<a>Settings</a>");
		settings.setToolTipText("Provider, model, API key, network and chat history");
		settings.addListener(SWT.Selection, e -> openSettings());
		new Label(top, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new VersionLink(top, page);
		rawToggle = new Button(top, SWT.CHECK);
		rawToggle.setText("Raw");
		rawToggle.setToolTipText("Record every request and response from now on, and show them "
				+ "under each answer. Exact HTTP bodies, URL and status; never headers, "
				+ "so API keys stay out.");
		rawToggle.setSelection(AiSettings.rawLog());
		rawToggle.addListener(SWT.Selection, e -> toggleRaw(rawToggle.getSelection()));
		Link history = new Link(top, SWT.NONE);
		history.setText("<a>History \u25be</a>");
		history.setToolTipText("Saved chats in this workspace");
		ChatHistoryMenu historyMenu = new ChatHistoryMenu(parent.getShell(), new HistoryHost());
		history.addListener(SWT.Selection, e -> historyMenu.show(history));
		Link feedback = new Link(top, SWT.NONE);
		feedback.setText("<a>Feedback</a>");
		feedback.setToolTipText("Report a bug or send feedback to the SyraRa team, as a public GitHub issue");
		feedback.addListener(SWT.Selection, e -> new FeedbackDialog(getSite().getShell()).open());
		styleBanner();

		//Thin blue-to-purple accent line under the banner.
		Canvas accent = new Canvas(parent, SWT.NO_BACKGROUND);
		GridData accentData = new GridData(SWT.FILL, SWT.TOP, true, false);
		accentData.heightHint = 2;
		accent.setLayoutData(accentData);
		Color accentFrom = new Color(0x00, 0xA3, 0xE0);
		Color accentTo = new Color(0x6D, 0x5D, 0xFC);
		accent.addPaintListener(e -> {
			Rectangle area = accent.getClientArea();
			e.gc.setForeground(accentFrom);
			e.gc.setBackground(accentTo);
			e.gc.fillGradientRectangle(0, 0, area.width, area.height, false);
		});
		/* Transcript and the status column, resizable against each other. */
		SashForm middle = new SashForm(parent, SWT.HORIZONTAL | SWT.SMOOTH);
		middle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		ThemeStyles.applyClass(middle, "MsfDivider");
		transcript = HtmlTranscript.create(middle, new TranscriptActions(), AiSettings.richTranscript());
		transcript.showRaw(AiSettings.rawLog());
		status = new StatusPanel(middle,
				() -> composer.refreshPrices(),
				this::compactChat,
				new TranscriptActions()::open);
		middle.setWeights(new int[] { 78, 22 });
		middle.setSashWidth(1);
		changes = new ChangesPanel(parent, page, AiSettings.richTranscript(), new ChangesPanel.Listener() {
			@Override
			public void note(String speaker, String text) {
				ChatView.this.append(speaker, text);
			}

			@Override
			public void reviewed(String note) {
				ChatView.this.session.noteReview(note);
			}

			@Override
			public void resolved() {
				ChatView.this.saveChat();
			}
		});

		/* The debug bar offers to ask about the event Studio's debugger
		 * stopped at (DebugEvents). */
		debugBar = new DebugBar(parent, this::askAboutDebugEvent);
		composer = new Composer(parent, page, AiSettings.richTranscript(), new Composer.Listener() {
			@Override
			public void send() {
				ChatView.this.send();
			}

			@Override
			public void cancel() {
				ChatView.this.cancel();
			}

			@Override
			public void newChat() {
				ChatView.this.resetChat();
			}

			@Override
			public void note(String speaker, String text) {
				ChatView.this.append(speaker, text);
			}

			@Override
			public void modelShown(String model, String price, String priceTable,
					StatusPanel.PriceList prices) {
				if (!status.isDisposed()) {
					status.showModel(model, price, priceTable);
					status.showPrices(prices);
				}
			}
		});

		/* Route the view's Paste to the composer. */
		IActionBars bars = getViewSite().getActionBars();
		bars.setGlobalActionHandler(ActionFactory.PASTE.getId(), new Action() {
			@Override
			public void run() {
				composer.paste();
			}
		});
		bars.updateActionBars();

		/* Debugger notifications may come from any thread, so every touch of
		 * the bar is marshalled onto the UI thread via the display handle. */
		Display display = parent.getDisplay();
		StudioDebugger debugger = StudioDebugger.get();
		debugger.start();
		debuggerListener = () -> Ui.async(display, root,
				() -> debugBar.show(debugger.current()));
		debugger.addListener(debuggerListener);
		debugBar.show(debugger.current());
		/* Results that arrive after the AI stopped waiting are noted in the
		 * transcript. */
		session.onLateResult(late -> Ui.async(display, root,
				() -> append("Note", late.request() + " answered after the AI stopped waiting. "
						+ "Result: " + late.summary() + ". The AI sees the full response "
						+ "with your next message.")));
		/* Refresh the header and model lists when model settings change; one
		 * refresh per burst of changes is enough. The Raw toggle follows its
		 * setting. */
		stopWatchingSettings = AiSettings.onChange(key -> {
			if (AiSettings.affectsModels(key)
					&& settingsRefreshPending.compareAndSet(false, true)) {
				Ui.async(display, header, this::settingsChanged);
			}
			if (AiSettings.affectsRawLog(key)) {
				Ui.async(display, rawToggle, this::rawSettingChanged);
			}
		});
		/* Follow theme changes without a restart. */
		eventBroker = PlatformUI.getWorkbench().getService(IEventBroker.class);
		if (eventBroker != null) {
			themeHandler = event -> applyTheme();
			eventBroker.subscribe("org/eclipse/e4/ui/css/swt/theme/ThemeManager/themeChanged", themeHandler);
		}
		display.asyncExec(this::applyTheme);
		attention = new Attention(this);
		refreshHeader();
		refreshCost();
		pruneOldChats();
		showSettingsNotice();
	}

	/**
	 * Tells once how settings moved when they became shared by every
	 * workspace.
	 */
	private void showSettingsNotice() {
		SettingsLayers.Notice notice = AiSettings.takeUpdateNotice();
		if (notice == null) {
			return;
		}
		String common = " API keys and saved chats are unchanged."
				+ " Today and This month on the right now add up every workspace.";
		String message;
		switch (notice) {
			case COPIED -> message = "Settings are now shared by every workspace."
					+ " This workspace's settings were copied to " + AiSettings.sharedFile()
					+ ", so other workspaces and new ones start with the same provider,"
					+ " models and instructions. Nothing changed here." + common;
			case KEPT -> message = "Settings are now shared by every workspace, but this one"
					+ " was set up differently from your others, so it keeps its own"
					+ " settings and nothing changed here. To use the shared ones instead,"
					+ " untick Use these settings in this workspace only in Settings." + common;
			case JOINED -> message = "Settings are now shared by every workspace."
					+ " This workspace uses the ones saved from your other workspaces ("
					+ AiSettings.provider().label + ")."
					+ " To give it its own, tick Use these settings in this workspace"
					+ " only in Settings." + common;
			default -> throw new IncompatibleClassChangeError();
		}
		append("Note", message);
	}

	/**
	 * Re-applies the current theme to every part of the view.
	 */
	private void applyTheme() {
		if (root == null || root.isDisposed()) {
			return;
		}
		Palette palette = ThemeStyles.palette();
		if (transcript != null) {
			transcript.applyTheme(palette, ThemeStyles.background(), ThemeStyles.foreground());
		}
		if (status != null && !status.isDisposed()) {
			status.applyTheme();
		}
		if (composer != null) {
			composer.applyTheme();
		}
		if (changes != null) {
			changes.applyTheme();
		}
		styleBanner();
	}

	/**
	 * Styles the banner and its children with {@code MsfBanner}, links in
	 * white.
	 */
	private void styleBanner() {
		if (banner == null || banner.isDisposed()) {
			return;
		}
		ThemeStyles.applyClass(banner, "MsfBanner");
		Color white = banner.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		for (Control child : banner.getChildren()) {
			ThemeStyles.applyClass(child, "MsfBanner");
			if (child instanceof Link link) {
				link.setLinkForeground(white);
			}
		}
	}

	private void settingsChanged() {
		settingsRefreshPending.set(false);
		if (header.isDisposed()) {
			return;
		}
		refreshHeader();
		composer.refreshModels();
	}

	private void rawSettingChanged() {
		if (rawToggle.isDisposed()) {
			return;
		}
		boolean on = AiSettings.rawLog();
		rawToggle.setSelection(on);
		transcript.showRaw(on);
	}

	private void toggleRaw(boolean on) {
		try {
			AiSettings.saveRawLog(on);
		} catch (Exception e) {
			append("Error", "Could not save the Raw setting: " + Errors.describe(e));
		}
		transcript.showRaw(on);
		if (on) {
			transcript.step("Raw is on: each request and response is recorded from the next"
					+ " message, without headers");
		}
	}

	/** Raw block of a fresh turn; bodies are clipped to {@link #RAW_SHOWN}
	 *  characters for display. */
	private void showRawTurn(List<RawCapture.Call> calls) {
		if (calls == null || calls.isEmpty()) {
			return;
		}
		List<Transcript.RawCall> shown = calls.stream()
				.map(c -> new Transcript.RawCall(c.heading(),
						clipRaw(c.requestText()), clipRaw(c.responseText())))
				.toList();
		transcript.raw("Raw \u00b7 " + calls.size() + (calls.size() == 1 ? " call" : " calls"),
				shown, chatId == null ? null : OPEN_RAW);
	}

	/** Raw block of a reopened chat: headings and total size only; Open raw
	 *  log shows the bodies. */
	private void showSavedRawTurn(List<RawLog.Entry> entries) {
		if (entries == null || entries.isEmpty()) {
			return;
		}
		long size = entries.stream().mapToLong(RawLog.Entry::size).sum();
		List<Transcript.RawCall> shown = entries.stream()
				.map(e -> new Transcript.RawCall(e.heading(), null, null))
				.toList();
		transcript.raw("Raw \u00b7 " + entries.size() + (entries.size() == 1 ? " call" : " calls")
				+ " \u00b7 " + String.format(Locale.ROOT, "%.1f MB", size / 1e6), shown, OPEN_RAW);
	}

	private static String clipRaw(String text) {
		if (text == null || text.length() <= RAW_SHOWN) {
			return text;
		}
		int half = RAW_SHOWN / 2;
		return text.substring(0, half) + "\n\n\u2026 " + (text.length() - RAW_SHOWN)
				+ " characters left out; Open raw log shows all of it \u2026\n\n"
				+ text.substring(text.length() - half);
	}

	@Override
	public void dispose() {
		if (running != null) {
			running.cancel();
			running = null;
		}
		if (pendingSave != null) {
			pendingSave.cancel();
			pendingSave = null;
		}
		if (stopWatchingSettings != null) {
			stopWatchingSettings.run();
		}
		if (debuggerListener != null) {
			StudioDebugger.get().removeListener(debuggerListener);
		}
		if (eventBroker != null && themeHandler != null) {
			eventBroker.unsubscribe(themeHandler);
		}
		if (attention != null) {
			attention.dispose();
		}
		super.dispose();
	}

	@Override
	public void setFocus() {
		composer.focus();
	}

	/** Stages attachments in the composer. */
	void attach(Attachments.Result result) {
		composer.attach(result);
	}

	/** Stages attachments in the composer, with a prompt for when it is empty. */
	void attach(Attachments.Result result, String promptIfEmpty) {
		composer.attach(result, promptIfEmpty);
	}

	/**
	 * Attaches the event Studio's debugger stopped at, read off the UI thread;
	 * when the debugger is not stopped, says so instead.
	 */
	void askAboutDebugEvent() {
		StudioDebugger debugger = StudioDebugger.get();
		DebugStop stop = debugger.current();
		if (stop == null) {
			append("Note", debugger.available()
					? "Studio's debugger is not stopped at a processor now."
					+ " Stop at a breakpoint, then ask again."
					: "SyraRa Studio AI cannot follow Studio's Mule debugger in this Studio.");
			return;
		}
		Display display = root.getDisplay();
		Job.create("Reading the event the debugger stopped at", monitor -> {
			Attachment event = DebugEvents.attachment(stop);
			Ui.async(display, root,
					() -> composer.attach(new Attachments.Result(List.of(event), List.of())));
			return org.eclipse.core.runtime.Status.OK_STATUS;
		}).schedule();
	}

	/**
	 * "Fix with SyraRa Studio AI": attaches the script and its problems
	 * and asks for a corrected script in Ask mode. A busy chat says so instead
	 * of interleaving two answers.
	 */
	void fixDataWeave(DataWeaveScript script) throws Exception {
		if (running != null) {
			append("Note", "Wait for the current answer, or cancel it, then choose Fix with SyraRa Studio AI again.");
			return;
		}
		List<Attachment.Problem> problems = script.problems();
		List<Attachment> attached = new ArrayList<>();
		attached.add(script.attachment(false));
		if (!problems.isEmpty()) {
			attached.add(Attachment.problems(script.project(), "the DataWeave script", problems));
		}
		composer.setPrompt(DataWeaveFix.prompt(script.selectedLines(), !problems.isEmpty()));
		composer.attach(new Attachments.Result(attached, List.of()));
		send(ChatMode.ASK, script);
	}

	/* Chat state */

	private void resetChat() {
		session.clear();
		changes.clear();
		dataWeaveFixes.clear();
		offers.clear();
		asks.clear();
		composer.clearQueue();
		diagnosedOffers.clear();
		buildingDiagnosis = false;
		diagnosePrompt = null;
		diagnoseSuggested = false;
		autoConsole = null;
		chatCost.reset();
		chatCounted = false;
		entries.clear();
		turns = 0;
		chatId = null;
		chatTitle = null;
		chatCreated = null;
		chatProject = null;
		chatWorkspace = null;
		chatAuto = null;
		contextModel = null;
		continueMode = null;
		transcript.clear();
		refreshCost();
		refreshContext();
	}

	/** Has the older turns summarised before the next message. */
	private void compactChat() {
		if (!session.canCompact()) {
			return;
		}
		session.compactBeforeNext();
		appendStep("The older turns will be summarised before your next message,"
				+ " where the summary reads the chat from the prompt cache.");
	}

	private void refreshContext() {
		if (status.isDisposed()) {
			return;
		}

		//The model of the last call, else Auto's choice or the setting.
		String model = contextModel;
		if (model == null) {
			try {
				model = chatAuto != null ? chatAuto : AiSettings.model(AiSettings.provider());
			} catch (Exception e) {
				model = null;
			}
		}
		status.showContext(session.contextTokens(), ContextWindow.of(model), session.canCompact());
	}

	/** Deletes saved chats and raw logs older than the retention setting. */
	private void pruneOldChats() {
		int days = AiSettings.retentionDays();
		Job job = Job.create("Prune SyraRa Studio AI chats", monitor -> {
			try {
				Stores.chats().prune(days, Instant.now());
				Stores.raw().prune(days, Instant.now());
			} catch (Exception e) {
				Activator.logFailure("Could not prune saved chats", e);
			}
			return org.eclipse.core.runtime.Status.OK_STATUS;
		});
		job.setSystem(true);
		job.schedule();
	}

	/** Debounced save of the current chat; skipped while nothing is worth saving. */
	private void saveChat() {
		if (chatId == null || entries.isEmpty() || !AiSettings.saveChats()) {
			return;
		}
		ChatRecord record = new ChatRecord(
				1, chatId, chatTitle, chatProject,
				chatCreated, java.time.Instant.now().toString(),
				new ArrayList<>(entries), session.savedHistory(), chatCost.snapshot(),
				changes.size(), chatAuto, chatWorkspace != null ? chatWorkspace : Stores.workspace());
		if (pendingSave != null) {
			pendingSave.cancel();
		}
		Job job = Job.create("Save SyraRa Studio AI chat", monitor -> {
			if (monitor.isCanceled()) {
				return org.eclipse.core.runtime.Status.CANCEL_STATUS;
			}
			try {
				Stores.chats().save(record);
			} catch (Exception e) {
				Activator.logFailure("Could not save chat " + record.id(), e);
			}
			return org.eclipse.core.runtime.Status.OK_STATUS;
		});
		job.setSystem(true);
		pendingSave = job;
		job.schedule(200);
	}

	/** Off-thread load, then replays into the view on the UI thread */
	private void openChat(String id) {
		Display display = transcript.control().getDisplay();
		Job job = Job.create("Open SyraRa Studio AI chat", monitor -> {
			ChatRecord record;
			Map<Integer, List<RawLog.Entry>> raw;
			try {
				record = Stores.chats().load(id);
				raw = rawEntries(record.id());
			} catch (Exception e) {
				Ui.async(display, transcript.control(),
						() -> append("Error", "Could not open chat: " + Errors.describe(e)));
				return org.eclipse.core.runtime.Status.OK_STATUS;
			}
			Ui.async(display, transcript.control(), () -> showLoadedChat(record, raw));
			return org.eclipse.core.runtime.Status.OK_STATUS;
		});
		job.setSystem(true);
		job.schedule();
	}

	private void showLoadedChat(ChatRecord record, Map<Integer, List<RawLog.Entry>> raw) {
		resetChat();
		chatId = record.id();
		chatTitle = record.title();
		chatCreated = record.created();
		chatProject = record.project();
		chatWorkspace = record.workspace();
		chatAuto = record.auto();
		replaying = true;
		try {
			for (ChatRecord.Entry entry : record.entries()) {
				switch (entry.speaker()) {
					case "AI" -> appendMarkdown("AI", entry.text());
					case "Step" -> appendStep(entry.text());
					case "You" -> {
						if (turns > 0) {
							showSavedRawTurn(raw.get(turns));
						}
						turns++;
						String text = entry.text();
						int split = text.lastIndexOf("\n[");
						if (split >= 0 && text.endsWith("]")) {
							transcript.message("You", text.substring(0, split),
									text.substring(split + 2, text.length() - 1));
						} else {
							transcript.message("You", text, null);
						}
					}
					default -> append(entry.speaker(), entry.text());
				}
			}
			showSavedRawTurn(raw.get(turns)); //the last turn.
		} finally {
			replaying = false;
		}

		entries.addAll(record.entries());
		session.restore(record.history());
		refreshContext(); //context bar right after the reopen, not after the next turn.
		chatCost.restore(record.cost());
		if (record.pending() > 0) {
			append("Note", record.pending() + " proposed change(s) were not reviewed before"
					+ " this chat was closed and have expired. Ask again to get a fresh proposal.");
		}
		refreshCost();
	}

	private Map<Integer, List<RawLog.Entry>> rawEntries(String id) {
		Map<Integer, List<RawLog.Entry>> byTurn = new TreeMap<>();
		try {
			for (RawLog.Entry entry : Stores.raw().index(id)) {
				byTurn.computeIfAbsent(entry.turn(), t -> new ArrayList<>()).add(entry);
			}
		} catch (Exception e) {
			Activator.logFailure("Could not read the raw log of chat " + id, e);
		}
		return byTurn;
	}

	/* Send / cancel */

	private void send() {
		send(composer.mode(), null);
	}

	/**
	 * Sends the composer's prompt as one turn, run by a {@code ChatJob}; does
	 * nothing while a turn runs or when the prompt is empty.
	 *
	 * @param fix
	 *            script this turn proposes a corrected version of, or null for a
	 *            plain turn.
	 */
	private void send(ChatMode mode, DataWeaveScript fix) {
		String prompt = composer.prompt();
		if (prompt.isEmpty() || running != null) {
			return;
		}
		refreshHeader();
		/* The chat id comes into existence with the first message. */
		String id = chatId != null ? chatId : ChatStore.newId();
		List<Attachment> attachments = new ArrayList<>();
		EclipseProject project;
		boolean showModel;
		AutoRouter.Choice auto = null;
		try {
			Provider provider = AiSettings.provider();
			String model = AiSettings.model(provider);
			List<Attachment> attached = composer.attached();
			Attachment open = composer.includeOpenFile() ? ActiveFile.capture(getSite().getPage()) : null;
			if (open != null && attached.stream().noneMatch(a -> a.kind() == Attachment.Kind.FILE
					&& a.path().equals(open.path())
					&& Objects.equals(a.project(), open.project()))) {
				attachments.add(open);
			}
			attachments.addAll(attached);
			EclipseProject shown = EclipseProject.find(getSite().getPage());
			project = shown != null ? shown : EclipseProject.named(chatProject);
			if (mode == ChatMode.DIAGNOSE && project != null) {
				attachments.addAll(diagnoseContext(project, attachments));
			}
			if (AutoRouter.isAuto(model)) {
				/* Auto is told which model this chat already uses. */
				auto = AutoRouter.choose(mode, prompt, attachments, fix != null,
						AiSettings.autoModels(provider), chatAuto);
				if (chatAuto != null && !chatAuto.equals(auto.model())) {
					session.modelChanged(chatAuto);
				}
				chatAuto = auto.model();
			}
			showModel = auto != null || model.endsWith("/auto");
		} catch (Exception e) {
			append("Error", Errors.classify(e, AiSettings.provider()).transcript());
			return;
		}
		boolean checkFixAfter = buildingDiagnosis && mode == ChatMode.AGENT;
		buildingDiagnosis = false;
		turns++;
		if (chatId == null) {
			chatId = id;
			chatTitle = ChatStore.titleFrom(prompt);
			chatCreated = java.time.Instant.now().toString();
			chatProject = project == null ? null : project.name();
			chatWorkspace = Stores.workspace();
		}
		String usageChat = chatId;
		String usageProject = project == null ? chatProject : project.name();
		Provider provider = AiSettings.provider();
		List<String> context = new ArrayList<>();
		context.add(mode.label);
		for (Attachment attachment : attachments) {
			context.add(attachment.label());
		}
		context.add(project == null ? "no project open, so no file access" : "project " + project.name());
		appendYou(prompt, String.join(", ", context));
		composer.setPrompt("");
		composer.clearAttached();
		composer.setBusy(true);
		Display display = transcript.control().getDisplay();
		AutoRouter.Choice autoChoice = auto;
		ChatJob job = new ChatJob(session, mode, prompt, attachments, project, id, turns, showModel, null, autoChoice,
				display, new ChatJob.Listener() {
			@Override
			public void step(String message) {
				if (!transcript.control().isDisposed()) {
					appendStep(message);
				}
			}

			@Override
			public void answered(CallUsage usage, Pricing.CallCost cost,
					long seconds, boolean showModel) {
				chatCost.add(cost);
				CostMeter.SESSION.add(cost);
				try {
					Stores.usage().append(usageChat, usageProject, provider.name(), cost);
				} catch (Exception e) {
					Activator.logFailure("Could not write the SyraRa Studio AI cost ledger", e);
				}
				if (transcript.control().isDisposed()) {
					return;
				}
				if (!chatCounted) {
					chatCounted = true;
					CostMeter.SESSION.countChat();
				}
				appendStep("Model answered in " + seconds + " s"
						+ (showModel ? " \u00b7 " + usage.model() : "") + " \u00b7 "
						+ CostMeter.describe(cost));
				refreshCost();
			}

			@Override
			public void live(String state, String preview, long since) {
				if (transcript.control().isDisposed() || running == null) {
					return;
				}
				boolean starting = liveState == null && state != null;
				liveState = state;
				livePreview = preview;
				liveSince = since;
				showLive();
				if (starting) {
					display.timerExec(1000, liveTicker);
				}
			}

			@Override
			public void finished(ChatSession.Turn result, Errors.UserError failure,
					boolean cancelled, long seconds, CostMeter answerCost, List<RawCapture.Call> rawCalls) {
				if (transcript.control().isDisposed()) {
					return;
				}
				liveState = null;
				transcript.live(null, null);
				String spent = answerCost.isEmpty() ? "" : " \u00b7 this answer " + answerCost.summary();
				if (cancelled) {
					session.noteCancelled(prompt);
					append("Note", "Cancelled after " + seconds + " s" + spent
							+ ". The AI will be told this request was dropped.");
				} else if (result == null) {
					append("Error", failure == null ? "Request failed." : failure.transcript());
					if (!spent.isEmpty()) {
						appendStep("Spent before the error" + spent);
					}
				} else {
					appendMarkdown("AI", result.text());
					appendStep("Done in " + seconds + " s \u00b7 " + result.activity() + spent);
					if (!result.problems().isEmpty()) {
						int failing = result.problems().size();
						append("Note", "Checks still fail (" + failing
								+ (failing == 1 ? " problem" : " problems")
								+ "). Accepting these files asks you to confirm first."
								+ " Ask the AI to fix them, or look at them yourself:\n"
								+ MuleChecks.describe(result.problems()));
					}

					/* Changes stay tied to the project this turn ran in, not
					 * whatever is active later. */
					changes.add(project, result.changes().all(), result.problems());
					int drafted = result.changes().all().size();
					if (drafted > 0) {
						appendStep("Drafted changes to " + drafted
								+ (drafted == 1 ? " file" : " files")
								+ ". Review the diffs below; nothing is written until you accept.");
					}
					if (!result.todos().isEmpty()) {
						transcript.todos(result.todos());
					}
					if (result.ask() != null) {
						transcript.ask(String.valueOf(asks.size()), result.ask().question(),
								result.ask().choices());
						asks.add(result.ask());
					}
					if (result.stoppedAtLimit()) {
						continueMode = mode;
						transcript.action("Continue \u2014 let the AI carry on from where it paused", CONTINUE);
					}
					if (checkFixAfter && drafted > 0) {
						transcript.action("After you accept and Studio redeploys, "
								+ "check the fix in Diagnose mode", VERIFY_FIX);
					}
					if (project != null && !result.offers().isEmpty()) {
						if (mode == ChatMode.DIAGNOSE) {
							diagnosedOffers.add(offers.size());
						}
						transcript.offer(String.valueOf(offers.size()),
								result.offers().stream().map(ChangeOffer::label).toList(),
								mode == ChatMode.ASK);
						offers.add(result.offers());
						if (mode == ChatMode.PLAN) {
							transcript.action("Approve plan and draft in Agent mode", APPROVE_PLAN);
						}
					} else if (mode == ChatMode.PLAN && project != null) {
						transcript.action("Draft this plan for review in Agent mode", BUILD_PLAN);
					} else if (project != null && fix == null && result.changes().isEmpty()) {
						if (CodeBlocks.hasProjectCode(result.text())) {
							transcript.action("Draft these changes as diffs", MAKE_CHANGES);
						} else if (result.text().contains("```")
								|| result.toolCounts().containsKey("call_endpoint")) {
							transcript.action("See possible improvements", SUGGEST);
						}
					}
					if (!diagnoseSuggested && project != null && fix == null
							&& result.changes().isEmpty()
							&& (mode == ChatMode.ASK || mode == ChatMode.AGENT)
							&& ChatMode.reportsProblem(prompt)) {
						diagnoseSuggested = true;
						diagnosePrompt = prompt;
						transcript.action("Find the cause in Diagnose mode"
								+ " (reproduces it and reads the console)", DIAGNOSE_INSTEAD);
					}
					if (fix != null) {
						offerDataWeaveFix(fix, result.text());
					}
				}
				showRawTurn(rawCalls);
				if (result != null && !result.calls().isEmpty()) {
					/* A result without calls keeps the previous model. */
					contextModel = result.calls().get(result.calls().size() - 1).model();
				}
				refreshContext();
				running = null;
				composer.setBusy(false);
				saveChat();

				if (!cancelled && attention != null) {
					boolean waits = result != null && (result.ask() != null
							|| mode == ChatMode.PLAN && project != null
							|| result.stoppedAtLimit());
					attention.ended(result == null ? Alerts.Kind.ERROR
							: waits ? Alerts.Kind.QUESTION : Alerts.Kind.ANSWER,
							session.sessionId());
				}
				flushQueue();
			}

			@Override
			public void todos(List<TodoItem> items) {
				if (!transcript.control().isDisposed()) {
					transcript.todos(items);
				}
			}

			@Override
			public void thought(String text, long millis) {
				if (!transcript.control().isDisposed()) {
					/* The summary is saved as a step; the thinking text is only
					 * shown. */
					String summary = Progress.thoughtFor(millis);
					record("Step", summary);
					transcript.thought(summary, text);
				}
			}
		});
		running = job;
		liveSeed = ThreadLocalRandom.current().nextInt(1000);
		IWorkbenchSiteProgressService progress = getSite().getService(IWorkbenchSiteProgressService.class);
		if (progress != null) {
			progress.schedule(job);
		} else {
			job.schedule();
		}
	}

	/**
	 * Sends the next queued message once no answer is running.
	 */
	private void flushQueue() {
		if (running != null || !composer.hasQueued()) {
			return;
		}
		String next = composer.pollQueued();
		if (next == null || next.isBlank()) {
			return;
		}
		composer.setPrompt(next);
		send();
	}

	/**
	 * Answer a question the model asked: the picked choice goes out as the next
	 * message, in the current mode.
	 */
	private void answerAsk(String value) {
		int colon = value.indexOf(':');
		if (colon < 0 || running != null) {
			return;
		}
		try {
			FollowUpAsk ask = asks.get(Integer.parseInt(value.substring(0, colon)));
			int index = Integer.parseInt(value.substring(colon + 1));
			if (index < 0 || index >= ask.choices().size()) {
				return;
			}
			sendInCurrentMode(ask.choices().get(index));
		} catch (RuntimeException e) {
			/* A new or reopened chat empties the list while the buttons stay on
			 * screen. */
			append("Note", "That question was from an earlier chat."
					+ " Ask again if you still need to choose.");
		}
	}

	/**
	 * Re-run the last user message: the model history is rolled back one
	 * exchange and the prompt is sent again.
	 */
	private void retryLast() {
		if (running != null) {
			append("Note", "Wait for the current answer, or cancel it, then retry.");
			return;
		}
		String prompt = lastYouPrompt();
		if (prompt == null || session.dropLastExchange() == null) {
			append("Note", "Nothing to retry yet.");
			return;
		}
		trimLastYouEntries();
		appendStep("Retrying the last message (model history rolled back one turn).");
		composer.setPrompt(prompt);
		send();
	}

	/**
	 * Pull the last message back into the composer to edit it and send again:
	 * rewind exactly as retry does, but the prompt waits in the composer.
	 */
	private void editLast() {
		if (running != null) {
			append("Note", "Wait for the current answer, or cancel it, then edit.");
			return;
		}
		String prompt = lastYouPrompt();
		if (prompt == null || session.dropLastExchange() == null) {
			append("Note", "Nothing to edit yet.");
			return;
		}
		trimLastYouEntries();
		appendStep("Last turn removed from the model history. Edit and send again."
				+ " Accepted files are not rolled back automatically \u2014 use Local History if needed.");
		composer.setPrompt(prompt);
		composer.focus();
	}

	/** Text of the newest {@code You} entry, without the "\n[context]" that appendYou adds */
	private String lastYouPrompt() {
		for (int i = entries.size() - 1; i >= 0; i--) {
			ChatRecord.Entry entry = entries.get(i);
			if ("You".equals(entry.speaker())) {
				String text = entry.text();
				int marker = text.lastIndexOf("\n[");
				return marker > 0 ? text.substring(0, marker) : text;
			}
		}
		return null;
	}

	/** Drop the newest {@code You} entry and whatever the answer appended after it */
	private void trimLastYouEntries() {
		int start = -1;
		for (int i = entries.size() - 1; i >= 0; i--) {
			if ("You".equals(entries.get(i).speaker())) {
				start = i;
				break;
			}
		}
		if (start >= 0) {
			entries.subList(start, entries.size()).clear();
			turns--; // the resent message keeps the dropped turn's number, as a reopened chat counts them
		}
	}

	/**
	 * In Diagnose, attaches the project's problems and the Mule app's console
	 * output when it reports a failure, unless the user attached them already.
	 * The same console text is attached only once.
	 */
	private List<Attachment> diagnoseContext(EclipseProject project, List<Attachment> attached) {
		List<Attachment> out = new ArrayList<>();
		if (attached.stream().noneMatch(a -> a.kind() == Attachment.Kind.PROBLEMS)
				&& Problems.count(project.resource()) > 0) {
			out.addAll(Problems.attach(project.resource()).attached());
		}
		if (attached.stream().noneMatch(a -> a.kind() == Attachment.Kind.CONSOLE)) {
			AppConsole.Text console = Consoles.muleApp(project.name());
			if (console != null && !console.text().equals(autoConsole)) {
				Attachment output = Attachment.console(console.name(), console.text(), false);
				if (output.reportsFailure()) {
					autoConsole = console.text();
					out.add(output);
				}
			}
		}
		return out;
	}

	/**
	 * Offer the answer's DataWeave script as a proposed fix for the editor behind
	 * {@code script}. Nothing is written to the editor until the user applies it.
	 */
	private void offerDataWeaveFix(DataWeaveScript script, String answer) {
		String fixed = session.unmask(DataWeaveFix.script(answer));
		if (fixed == null) {
			append("Note", "The answer has no DataWeave code block, so there is nothing"
					+ " to apply to the editor.");
			return;
		}
		if (fixed.strip().equals(script.text().strip())) {
			append("Note", "The proposed script is the same as the one in the editor.");
			return;
		}
		int index = dataWeaveFixes.size();
		dataWeaveFixes.add(new DataWeaveProposal(
				new WeakReference<>(script), fixed, script.where(), script.text()));
		transcript.action("Review diff", DATAWEAVE_DIFF + index);
		transcript.action("Apply to the DataWeave editor", DATAWEAVE_APPLY + index);
	}

	private void sendInAgentMode(String prompt) {
		sendInMode(ChatMode.AGENT, prompt);
	}

	private void sendInMode(ChatMode mode, String prompt) {
		if (running != null) {
			append("Note", "Wait for the current answer, or cancel it, then click again.");
			return;
		}
		composer.setMode(mode);
		composer.setPrompt(prompt);
		send();
	}

	/**
	 * Index of the offer batch an offer link value names (before the colon),
	 * or -1 when it is not a number.
	 */
	private static int offerBatch(String value) {
		int colon = value.indexOf(':');
		try {
			return Integer.parseInt(colon < 0 ? value : value.substring(0, colon));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void sendInCurrentMode(String prompt) {
		if (running != null) {
			append("Note", "Wait for the current answer, or cancel it, then click again.");
			return;
		}
		composer.setPrompt(prompt);
		send();
	}

	/**
	 * "Never suggest this again": the rule goes to the project's AGENTS.md or to
	 * memory.md on this machine.
	 */
	private void ignoreOffer(String value) {
		int colon = value.indexOf(':');
		if (colon < 0) {
			return;
		}
		List<ChangeOffer> offered;
		int row;
		try {
			offered = offers.get(Integer.parseInt(value.substring(0, colon)));
			row = Integer.parseInt(value.substring(colon + 1));
		} catch (RuntimeException e) {
			append("Note", "That offer was from an earlier chat. Ask again to get a fresh list.");
			return;
		}
		if (row < 0 || row >= offered.size()) {
			return;
		}
		EclipseProject project = EclipseProject.find(getSite().getPage());
		if (project == null) {
			project = EclipseProject.named(chatProject);
		}
		DontSuggestDialog dialog = new DontSuggestDialog(getSite().getShell(),
				offered.get(row).title(), project != null);
		if (dialog.open() != org.eclipse.jface.window.Window.OK) {
			return;
		}
		String offerId = value.substring(0, colon);
		try {
			if (dialog.target() == DontSuggestDialog.Target.SHARED && project != null) {
				/* A project without AGENTS.md reads null and gets one; a file that can't be read
				 * is reported below rather than written over. */
				String existing = project.read("AGENTS.md");
				WorkspaceWrites.write(project.resource(), "AGENTS.md",
						Memory.appendRule(existing, dialog.rule()));
				transcript.ignoreOffer(offerId, row);
				append("Note", "Saved in this project's AGENTS.md. It is sent with every"
						+ " chat in this project.");
				transcript.action("Open AGENTS.md", OPEN_AGENTS);
			} else {
				Memory.appendRule(Memory.userFile(), dialog.rule());
				transcript.ignoreOffer(offerId, row);
				append("Note", "Saved in your memory.md. It is sent with every chat"
						+ " on this machine.");
				transcript.action("Open memory.md", OPEN_MEMORY);
			}
		} catch (Exception e) {
			append("Error", "Could not save the rule: " + Errors.describe(e));
		}
	}

	/** Open the user's memory.md in an editor. */
	private void openMemoryFile() {
		try {
			Path file = Memory.ensureUserFile();
			IWorkbenchPage page = getSite().getPage();
			IDE.openEditorOnFileStore(page,
					EFS.getLocalFileSystem().getStore(file.toUri()));
		} catch (Exception e) {
			append("Error", "Could not open memory.md: " + Errors.describe(e));
		}
	}

	/** Open this project's AGENTS.md for editing, creating it first when missing. */
	private void openAgentsFile() {
		EclipseProject project = EclipseProject.find(getSite().getPage());
		if (project == null) {
			project = EclipseProject.named(chatProject);
		}
		if (project == null) {
			append("Note", "Open a Mule project first to edit its AGENTS.md.");
			return;
		}
		try {
			if (!project.resource().getFile("AGENTS.md").exists()) {
				/* Start it with a title and an empty Do not suggest section. */
				WorkspaceWrites.write(project.resource(), "AGENTS.md",
						"# Project instructions for SyraRa Studio AI\n"
								+ "\n## Do not suggest\n");
			}
			IDE.openEditor(getSite().getPage(), project.resource().getFile("AGENTS.md"));
		} catch (Exception e) {
			append("Error", "Could not open AGENTS.md: " + Errors.describe(e));
		}
	}

	/** Offers a link refers to, or null when the list is gone (an earlier chat) or
	 *  nothing is ticked. */
	private List<ChangeOffer> pickedOffers(String value) {
		int colon = value.indexOf(':');
		List<ChangeOffer> offered;
		try {
			offered = offers.get(Integer.parseInt(value.substring(0, colon)));
		} catch (RuntimeException e) {
			append("Note", "These changes were offered in an earlier chat."
					+ " Ask again to get a fresh list.");
			return null;
		}
		List<ChangeOffer> picked = new ArrayList<>();
		for (String index : value.substring(colon + 1).split(",")) {
			if (index.matches("\\d+") && Integer.parseInt(index) < offered.size()) {
				picked.add(offered.get(Integer.parseInt(index)));
			}
		}
		if (picked.isEmpty()) {
			append("Note", "Tick at least one change, then click Draft selected changes for review.");
			return null;
		}
		return picked;
	}

	/** Stored fix behind an action target, or null when it is not from this
	 *  chat. */
	private DataWeaveProposal dataWeaveFix(String index) {
		try {
			return dataWeaveFixes.get(Integer.parseInt(index));
		} catch (RuntimeException e) {
			append("Note", "This fix belongs to an earlier chat."
					+ " Choose Fix with SyraRa Studio AI again.");
			return null;
		}
	}

	/**
	 * Carries the corrected script to the editor it came from, if that editor
	 * is still open.
	 */
	private void applyDataWeaveFix(DataWeaveProposal proposal) {
		try {
			DataWeaveScript script = proposal.script();
			if (script == null) {
				append("Note", "The DataWeave editor this fix was for has been closed."
						+ " Choose Fix with SyraRa Studio AI again.");
				return;
			}
			String problem = script.apply(proposal.fixed());
			if (problem != null) {
				append("Note", problem);
				return;
			}
			appendStep("Applied the fix to the DataWeave editor for " + proposal.where()
					+ " (Cmd/Ctrl+Z in that editor undoes it; save the Mule file to keep it)");
			session.noteReview("The user applied your corrected DataWeave script to the editor.");
		} catch (Exception e) {
			append("Error", "Could not apply the fix: " + Errors.describe(e));
		}
	}

	private void cancel() {
		ChatJob current = running;
		if (current == null) {
			return;
		}
		current.cancel();
		composer.setCancelling();
	}

	private void record(String speaker, String text) {
		if (!replaying) {
			entries.add(new ChatRecord.Entry(speaker, text));
		}
	}

	/* Transcript rendering */

	private void append(String speaker, String text) {
		record(speaker, text);
		transcript.message(speaker, text, null);
	}

	private void appendYou(String prompt, String context) {
		record("You", prompt + "\n[" + context + "]");
		transcript.message("You", prompt, context);
	}

	private void appendMarkdown(String speaker, String markdown) {
		record(speaker, markdown);
		transcript.markdown(speaker, markdown);
	}

	private void appendStep(String text) {
		record("Step", text);
		transcript.step(text);
		/* A step naming the instructions it follows offers to open them. */
		if (text != null && text.startsWith("Following ")) {
			if (text.contains("saved preferences")) {
				transcript.action("Open memory.md", OPEN_MEMORY);
			}
			if (text.contains("AGENTS.md")) {
				transcript.action("Open AGENTS.md", OPEN_AGENTS);
			}
			if (text.contains(" rule file") || text.contains(" skill")) {
				transcript.action("Rules and skills", OPEN_EXTENSIONS);
			}
		}
	}

	/** Re-render the live line: state, elapsed seconds, and either a loading
	 * phrase or, once the model is writing text, that text itself. */
	private void showLive() {
		if (transcript.control().isDisposed()) {
			return;
		}
		long seconds = (System.nanoTime() - liveSince) / 1_000_000_000L;

		//Loading phrases only until the model writes text.
		String phrase = livePreview == null || livePreview.isEmpty()
				? LoadingPhrases.at(AiSettings.loadingPhrases(), seconds, liveSeed) : null;
		transcript.live(liveState == null ? null
				: liveState + " \u00b7 " + seconds + " s"
						+ (phrase == null ? "" : " \u00b7 " + phrase),
				livePreview);
	}

	private void tickLive() {
		if (liveState == null || running == null || transcript.control().isDisposed()) {
			return;
		}
		showLive();
		transcript.control().getDisplay().timerExec(1000, liveTicker);
	}

	/** Insert a code block at the cursor of the active text editor. */
	private void insertAtCursor(String code) {
		IWorkbenchPage page = getSite().getPage();
		IEditorPart editor = page.getActiveEditor();
		ITextEditor textEditor = ActiveFile.textEditor(editor);
		if (textEditor == null) {
			append("Note", "Open a text editor, or the Configuration XML tab of the Mule editor,"
					+ " place the cursor, then click Insert.");
			return;
		}
		try {
			IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
			ITextSelection selection = (ITextSelection) textEditor.getSelectionProvider().getSelection();
			document.replace(selection.getOffset(), selection.getLength(), code);
			/* Show the inserted block in the editor; it stays undoable and
			 * unsaved. */
			page.activate(editor);
			textEditor.selectAndReveal(selection.getOffset(), code.length());
			appendStep("Inserted into " + editor.getTitle()
					+ " (unsaved; Cmd/Ctrl+Z undoes it)");
		} catch (Exception e) {
			append("Error", "Could not insert: " + Errors.describe(e));
		}
	}

	/** Cost figures of this chat, the session and the ledger in the status panel. */
	private void refreshCost() {
		CostMeter sessionCost = CostMeter.SESSION;
		int chats = sessionCost.chats();
		UsageLog ledger = Stores.usage();
		String chatModels = chatCost.breakdown();
		String sessionModels = sessionCost.breakdown();
		String project = chatProject == null ? ""
				: "\nProject " + chatProject + ", all time, every workspace: "
						+ CostMeter.describe(ledger.project(chatProject));
		status.showCost(chatCost.summary(),
				CostMeter.describe(ledger.today()),
				CostMeter.describe(ledger.thisMonth()),
				"This chat\n"
						+ (chatModels.isEmpty() ? "nothing yet" : chatModels)
						+ "\n\nStudio session (since Studio started), "
						+ chats + (chats == 1 ? " chat" : " chats") + "\n"
						+ (sessionModels.isEmpty() ? "nothing yet" : sessionModels)
						+ "\n\nToday and This month count every workspace."
						+ "\nAll time in this workspace: "
						+ CostMeter.describe(ledger.workspace(Stores.workspace()))
						+ "\nAll time, every workspace: "
						+ CostMeter.describe(ledger.allTime())
						+ project
						+ "\n\nOpenRouter amounts are what OpenRouter billed."
						+ " Amounts marked ~ are estimated from list prices at"
						+ " https://openrouter.ai/api/v1/models."
						+ " Ollama is free.");
	}

	private void refreshHeader() {
		header.setText(AiSettings.provider().label);
		header.getParent().layout();
	}

	private void openSettings() {
		PreferencesUtil.createPreferenceDialogOn(getSite().getShell(), "com.syrara.studio.ai.prefs", null, null).open();
	}

	/* Transcript action dispatch */

	/** Actions a transcript bubble is offering: copy code, insert it at the
	 *  cursor, open a link. Translates the masked tokens shown in the bubble back
	 *  to the real code. */
	private final class TranscriptActions implements Transcript.Actions {
		@Override
		public void copy(String shown) {
			String code = session.unmask(shown);
			Clipboard clipboard = new Clipboard(transcript.control().getDisplay());
			try {
				clipboard.setContents(new Object[] { code }, new Transfer[] { TextTransfer.getInstance() });
			} finally {
				clipboard.dispose();
			}
			appendStep("Copied " + LineDiff.lineCount(code) + " line(s) to the clipboard");
		}

		@Override
		public void insert(String code) {
			insertAtCursor(session.unmask(code));
		}

		@Override
		public void open(String url) {
			try {
				IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
				support.getExternalBrowser().openURL(URI.create(url).toURL());
			} catch (Exception e) {
				append("Error", "Could not open the link: " + Errors.describe(e));
			}
		}

		@Override
		public void fillComposer(String text) {
			if (text == null || text.isBlank()) {
				return;
			}
			composer.setPrompt(text);
			composer.focus();
		}

		@Override
		public void quote(String text) {
			if (text == null || text.isBlank()) {
				return;
			}
			String quoted = text.lines().map(line -> "> " + line)
					.reduce((a, b) -> a + "\n" + b).orElse("> " + text);
			String current = composer.prompt();
			composer.setPrompt(current.isEmpty() ? quoted + "\n\n" : quoted + "\n\n" + current);
			composer.focus();
		}

		@Override
		public void command(String id) {
			if (BUILD_PLAN.equals(id) || APPROVE_PLAN.equals(id)) {
				sendInAgentMode("Build the plan above. Propose all the changes it lists.");
			} else if (MAKE_CHANGES.equals(id)) {
				sendInAgentMode("Make the changes you suggested above. Propose them with the tools.");
			} else if (SUGGEST.equals(id)) {
				sendInCurrentMode("From what you saw above, list the improvements you would recommend"
						+ " with offer_changes, one item per change. Do not edit files yet,"
						+ " and do not repeat your last answer.");
			} else if (DIAGNOSE_INSTEAD.equals(id) && diagnosePrompt != null) {
				sendInMode(ChatMode.DIAGNOSE, diagnosePrompt);
			} else if (CONTINUE.equals(id) && continueMode != null) {
				sendInMode(continueMode,
						"Continue from where you stopped. Do not redo the steps you already finished.");
			} else if (VERIFY_FIX.equals(id)) {
				sendInMode(ChatMode.DIAGNOSE, "I accepted the fix and the app has redeployed."
						+ " Repeat the requests or steps that reproduced the problem and say"
						+ " whether it is fixed, quoting the response and the console.");
			} else if (RETRY.equals(id)) {
				retryLast();
			} else if (EDIT_LAST.equals(id)) {
				editLast();
			} else if (FEEDBACK_UP.equals(id)) {
				/* Opens an editable LinkedIn post in the browser. */
				appendStep("Thanks! Opening a LinkedIn post you can edit, or close without posting.");
				open(LinkedInPost.url());
			} else if (FEEDBACK_DOWN.equals(id)) {
				/* Opens the feedback dialog about the missed answer. */
				appendStep("Sorry it missed. Opening feedback.");
				new FeedbackDialog(getSite().getShell(), "An answer missed").open();
			} else if (id.startsWith(ASK)) {
				answerAsk(id.substring(ASK.length()));
			} else if (id.startsWith(OFFER)) {
				String value = id.substring(OFFER.length());
				List<ChangeOffer> picked = pickedOffers(value);
				if (picked != null && running == null) {
					buildingDiagnosis = diagnosedOffers.contains(offerBatch(value));
					sendInAgentMode(ChangeOffer.prompt(picked));
				}
			} else if (id.startsWith(IGNORE)) {
				ignoreOffer(id.substring(IGNORE.length()));
			} else if (OPEN_MEMORY.equals(id)) {
				openMemoryFile();
			} else if (OPEN_AGENTS.equals(id)) {
				openAgentsFile();
			} else if (OPEN_EXTENSIONS.equals(id)) {
				PreferencesUtil.createPreferenceDialogOn(getSite().getShell(),
						"com.syrara.studio.ai.prefs.extensions", null, null).open();
			} else if (id.startsWith(DATAWEAVE_DIFF)) {
				DataWeaveProposal proposal = dataWeaveFix(id.substring(DATAWEAVE_DIFF.length()));
				if (proposal != null) {
					DataWeaveScript script = proposal.script();
					String before = script == null ? proposal.originalText() : script.text();
					CompareUI.openCompareDialog(
							ChangeCompareInput.dataWeave(proposal.where(), before, proposal.fixed()));
				}
			} else if (OPEN_RAW.equals(id) && chatId != null) {
				ChatHistoryMenu.openRawLog(chatId, transcript.control(),
						(speaker, text) -> append(speaker, text));
			} else if (id.startsWith(DATAWEAVE_APPLY)) {
				DataWeaveProposal proposal = dataWeaveFix(id.substring(DATAWEAVE_APPLY.length()));
				if (proposal != null) {
					applyDataWeaveFix(proposal);
				}
			}
		}
	}

	/** Asked by the History menu to act on this view's live chat */
	private final class HistoryHost implements ChatHistoryMenu.Host {
		@Override
		public String currentChatId() {
			return chatId;
		}

		@Override
		public boolean busy() {
			return running != null;
		}

		@Override
		public void newChat() {
			resetChat();
		}

		@Override
		public void open(String id) {
			ChatView.this.openChat(id);
		}

		@Override
		public void renamed(String id, String title) {
			if (id.equals(chatId)) {
				chatTitle = title;
			}
		}

		@Override
		public void deleted(String id) {
			if (id.equals(chatId)) {
				resetChat();
			}
		}

		@Override
		public void note(String speaker, String text) {
			append(speaker, text);
		}
	}

	/**
	 * A fix the AI proposed for one live script, held to apply later. The script is a
	 * weak reference so a fix offered for a closed editor cannot write anything
	 * and does not keep that editor alive.
	 */
	private record DataWeaveProposal(
			WeakReference<DataWeaveScript> scriptRef,
			String fixed,
			/* Kept apart from the reference so a proposal can still say which
			 * script it meant after that script's editor has been closed. */
			String where,
			String originalText) {

		DataWeaveScript script() {
			return scriptRef == null ? null : scriptRef.get();
		}
	}

}
