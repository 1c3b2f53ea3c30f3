/*
 * Runs one chat prompt off the UI thread. run resolves the connection and builds the model
 * options. It then refreshes the session's settings and tools, hands the prompt to AutoRouter.send
 * with a Progress adapter, and posts exactly one finished callback whatever the outcome. The
 * adapter and the preview, clearLive and queueLive helpers share the live fields under liveLock,
 * and at most one display-thread flush of them is pending at a time. inFlight is passed to every
 * chat model built in models, so canceling can cancel whatever future it holds, while the static
 * MCP hub is shared by all jobs.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.check.MunitSchemas;
import com.syrara.studio.ai.dataweave.DataWeaveCli;
import com.syrara.studio.ai.edit.ProjectFiles;
import com.syrara.studio.ai.edit.TodoItem;
import com.syrara.studio.ai.exchange.ExchangeSearch;
import com.syrara.studio.ai.extend.Extensions;
import com.syrara.studio.ai.hooks.Hooks;
import com.syrara.studio.ai.llm.Attachment;
import com.syrara.studio.ai.llm.AutoRouter;
import com.syrara.studio.ai.llm.CallUsage;
import com.syrara.studio.ai.llm.ChatMode;
import com.syrara.studio.ai.llm.ChatModels;
import com.syrara.studio.ai.llm.ChatSession;
import com.syrara.studio.ai.llm.CostMeter;
import com.syrara.studio.ai.llm.Errors;
import com.syrara.studio.ai.llm.Pricing;
import com.syrara.studio.ai.llm.Progress;
import com.syrara.studio.ai.llm.RawCapture;
import com.syrara.studio.ai.mcp.McpHub;
import com.syrara.studio.ai.mcp.McpServers;
import com.syrara.studio.ai.settings.AiSettings;
import com.syrara.studio.ai.settings.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Runs one prompt as a cancellable Eclipse {@link Job}, posting progress, the live
 * streaming state and the finished turn back to the UI thread through a {@link Listener}.
 * Cancelling the job also cancels the in-flight model call.
 */
public final class ChatJob extends Job {

	/** Job family shared by every chat prompt. */
	public static final Object FAMILY = ChatJob.class;

	private final ChatSession session;
	private final ChatMode mode;
	private final String prompt;
	private final List<Attachment> attachments;
	private final ProjectFiles project;
	private final String chatId;
	private final int turn;
	private final boolean showModel;
	/**
	 * When non-empty these options are used as given and no chat model is built here, though a
	 * non-null auto pick is still announced as a step.
	 */
	private final List<AutoRouter.Option> prebuilt;
	/**
	 * When non-null and prebuilt is empty, supplies the primary model name and an optional
	 * fallback for models.
	 */
	private final AutoRouter.Choice auto;
	private final Display display;
	private final Listener listener;

	/**
	 * UI callbacks, all delivered on the display thread.
	 */
	interface Listener {

		void step(String message);

		/**
		 * Called once per completed model call with that call's priced usage; the running total of
		 * all calls is kept separately in answerCost.
		 */
		void answered(CallUsage usage, Pricing.CallCost cost, long seconds, boolean showModel);

		/**
		 * Live status. Null {@code state} means idle. {@code preview} holds the newest
		 * streamed text and {@code since} is when the current wait started
		 * ({@link System#nanoTime()}). Coalesced to at most a few posts a second.
		 */
		void live(String state, String preview, long since);

		/** The agent's latest plan snapshot. */
		default void todos(List<TodoItem> items) {
		}

		/** A thinking block's {@code text} after {@code millis}. */
		default void thought(String text, long millis) {
		}

		/**
		 * Posted once per run, after the live state is reset; result is null unless send returned,
		 * and error is null unless a failure or a hook block occurred.
		 */
		void finished(ChatSession.Turn result, Errors.UserError error, boolean cancelled, long seconds, CostMeter cost,
				List<RawCapture.Call> calls);

	}

	/**
	 * Shared between the job thread and the thread that calls canceling, which is why it is
	 * atomic; it stays null until a model stores a call in it.
	 */
	private final AtomicReference<CompletableFuture<?>> inFlight = new AtomicReference<>();

	/** This prompt's spend total, handed to {@link Listener#finished}. */
	private final CostMeter answerCost = new CostMeter();

	/**
	 * Minimum gap between live-preview UI posts — coalesces the token flood.
	 */
	private static final int LIVE_MS = 150;

	/**
	 * The preview keeps only the newest characters: it exists for a live glimpse of what is
	 * streaming.
	 */
	private static final int PREVIEW_CHARS = 20_000;

	/** The one MCP hub shared by every chat's prompts, rebuilt when the config changes. */
	private static McpHub sharedMcp;

	/**
	 * Guards livePreview, liveState, liveThinking and liveSince, which the job thread writes and
	 * the flush in queueLive reads on the display thread.
	 */
	private final Object liveLock = new Object();
	/**
	 * True from the moment a flush is scheduled until that flush starts running; compareAndSet in
	 * queueLive lets only the first requester schedule one.
	 */
	private final AtomicBoolean liveQueued = new AtomicBoolean();
	private final StringBuilder livePreview = new StringBuilder();
	private String liveState;
	private boolean liveThinking;
	/**
	 * nanoTime of the first receiving call after an idle (null) state; later states leave it
	 * unchanged, so the UI can show how long the whole wait has lasted.
	 */
	private long liveSince;

	ChatJob(ChatSession session, ChatMode mode, String prompt, List<Attachment> attachments, ProjectFiles project,
			String chatId, int turn, boolean showModel, List<AutoRouter.Option> prebuilt, AutoRouter.Choice auto,
			Display display, Listener listener) {
		super("SyraRa Studio AI");
		this.session = session;
		this.mode = mode;
		this.prompt = prompt;
		// List.copyOf means later changes to the caller's list never reach the running job; a null
		// list or a null element throws here.
		this.attachments = List.copyOf(attachments);
		this.project = project;
		this.chatId = chatId;
		this.turn = turn;
		this.showModel = showModel;
		this.prebuilt = prebuilt;
		this.auto = auto;
		this.display = display;
		this.listener = listener;
		// Not a user job, so the platform does not pop up a progress dialog for it.
		setUser(false);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The total is UNKNOWN because this monitor is only used for subTask titles and its cancel
		// flag.
		var sub = SubMonitor.convert(monitor, IProgressMonitor.UNKNOWN);
		long started = System.nanoTime();
		// Read before the try so the error classifier still has a provider when loading the
		// current connection fails.
		Provider provider = AiSettings.provider();
		RawCapture rawLog = null;
		ChatSession.Turn turnResult = null;
		Errors.UserError error = null;
		boolean cancelled = false;
		try {
			AiSettings.Connection conn = AiSettings.current();
			provider = conn.provider();
			provider.credentialsProblem(conn.apiKey(), conn.clientId(), conn.clientSecret());
			// Stream each captured call to the store; a failed write is logged, not fatal.
			rawLog = AiSettings.rawLog() ? new RawCapture(turn, provider.label,
					call -> {
						try {
							Stores.raw().append(chatId, call);
						} catch (Exception e) {
							Activator.logFailure("Could not write the SyraRa Studio AI raw log", e);
						}
					}) : null;
			List<AutoRouter.Option> models = models(conn, rawLog);
			// The auto pick is announced on every prompt that has one, including prompts that run
			// on prebuilt options.
			if (auto != null) {
				Ui.async(display, null,
						() -> listener.step("Auto picked " + auto.model() + ": " + auto.reason()));
			}
			Progress ui = jobProgress(sub, provider);
			// Refresh the session's settings on every prompt.
			session.maskSecrets(AiSettings.maskSecrets());
			session.maskPersonalData(AiSettings.maskPersonalData());
			session.instructions(AiSettings.instructions());
			session.httpInstructions(AiSettings.httpInstructions());
			session.docsHosts(AiSettings.docsHosts());
			session.appHosts(AiSettings.appHosts());
			// Attach the debugger only when it is available.
			var dbg = StudioDebugger.get();
			session.debugger(dbg.available() ? dbg : null);
			session.appConsole(Consoles.MULE_APP);
			session.appLauncher(new StudioLauncher(display));
			session.munitRunner(new StudioMunitRunner(display));
			// MUnit schemas are looked up in Studio's repositories under the workspace root.
			MunitSchemas.searchIn(MunitSchemas.studioRepositories(
					ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath()));
			session.dataWeave(DataWeaveCli.lookup(AiSettings.dataWeaveCli(), false).cli());
			session.hooks(hooks(ui));
			session.extensions(Extensions.load(project == null ? null : project.location(),
					AiSettings.disabledBuiltIns()));
			session.fixChecksBeforeFinishing(AiSettings.fixChecksBeforeFinishing());
			session.stepLimit(AiSettings.stepLimit());
			session.exchange(ExchangeSearch.live(StudioAnypoint::login));
			session.mcp(mcpHub(ui));
			// Blocks until the turn completes; cancellation surfaces either as
			// CancellationException or as another exception thrown while the monitor is cancelled
			// or the thread is interrupted.
			turnResult = AutoRouter.send(session, models, mode, prompt, attachments, project, ui);
		} catch (CancellationException cancel) {
			cancelled = true;
		} catch (Hooks.Blocked blocked) {
			// A hook blocked the request — show its reason, not as a provider error.
			error = new Errors.UserError(blocked.getMessage(), null, null);
		} catch (Exception e) {
			// A failure after a cancel request is reported as a cancellation, so an exception
			// raised while a cancelled call unwinds is not shown as an error.
			if (sub.isCanceled() || Thread.currentThread().isInterrupted()) {
				cancelled = true;
			} else {
				Activator.logFailure("SyraRa Studio AI request failed", e);
				Errors.UserError raw = Errors.classify(e, provider);
				// Lead with the stored key's problem, if there is one.
				String message = raw.message();
				String keyProblem = null;
				// Settings are re-read here, and any failure doing so is swallowed so it cannot
				// replace the original error.
				try {
					AiSettings.Connection conn2 = AiSettings.current();
					keyProblem = conn2.provider().credentialsProblem(conn2.apiKey(), conn2.clientId(), conn2.clientSecret());
				} catch (Exception ignored) {}
				if (keyProblem != null) {
					// A key problem P and a classified message M become "P Check Settings."
					// followed by a blank line and then M.
					message = keyProblem + " Check Settings.\n\n" + message;
				}
				// Only image-capable models can read attached images.
				if (attachments.stream().anyMatch(a -> a.kind() == Attachment.Kind.IMAGE)) {
					message += "\n\nThis message included an image. If the model cannot read images, pick one "
							+ "that can (for example a Claude, GPT-4o/GPT-5 or Gemini model, or a vision model "
							+ "such as llava in Ollama), or remove the image and send again.";
				}
				// Only the message is rewritten; the classifier's details and retryAfter pass
				// through unchanged.
				error = new Errors.UserError(message, raw.details(), raw.retryAfter());
			}
		}
		// Integer division truncates, so a run of 2.9 s reports 2 seconds.
		long seconds = (System.nanoTime() - started) / 1_000_000_000L;
		// Effectively final copies so the finished lambda below can capture them.
		ChatSession.Turn result = turnResult;
		Errors.UserError fail = error;
		// Also counts a cancel that arrived after send returned, so a late Stop still reports
		// cancelled and the job returns CANCEL_STATUS.
		boolean wasCancelled = cancelled || sub.isCanceled();
		List<RawCapture.Call> rawCalls = rawLog == null ? List.of() : rawLog.calls();
		// Resets the live fields so the flush that is pending or queued next publishes an idle
		// state.
		clearLive();
		Ui.async(display, null, () -> listener.finished(result, fail, wasCancelled, seconds, answerCost, rawCalls));
		return wasCancelled ? Status.CANCEL_STATUS : Status.OK_STATUS;
	}

	/**
	 * The loaded hooks, reporting a problem on disk through the UI rather than silently
	 * dropping every hook — or none at all when the setting is off.
	 */
	private static Hooks hooks(Progress ui) {
		if (!AiSettings.hooksEnabled()) {
			return Hooks.NONE;
		}
		// The loaded value is returned even when it reports a problem; the problem only becomes a
		// visible step.
		var loaded = Hooks.load(Hooks.userFile());
		if (loaded.problem() != null) {
			ui.step("Hooks: " + loaded.problem());
		}
		return loaded;
	}

	/**
	 * The shared MCP hub for this prompt, configured by mcp.json in the user directory.
	 * The hub is rebuilt only when the configured servers change, and config problems are
	 * reported as progress steps.
	 */
	private static synchronized McpHub mcpHub(Progress ui) {
		McpServers.Loaded loaded = McpServers.load(Extensions.userDir().resolve("mcp.json"), AiSettings.mcpPlatformEnabled());
		for (String problem : loaded.problems()) {
			ui.step("MCP servers: " + problem);
		}
		// Compared by equality of the server lists: an unchanged config reuses the existing hub,
		// and an empty list sets it to null.
		if (sharedMcp == null || !sharedMcp.config().servers().equals(loaded.servers())) {
			sharedMcp = loaded.servers().isEmpty() ? null : McpHub.live(loaded, StudioAnypoint::login);
		}
		return sharedMcp;
	}

	/**
	 * The router's model options: the prebuilt ones if given, else Auto's pick and its
	 * fallback, else the active model alone.
	 */
	private List<AutoRouter.Option> models(AiSettings.Connection conn, RawCapture rawLog) {
		// An empty prebuilt list is treated the same as none.
		if (prebuilt != null && !prebuilt.isEmpty()) {
			return prebuilt;
		}
		List<AutoRouter.Option> out = new ArrayList<>();
		if (auto != null) {
			// Each option gets its own model from the connection with only the model name swapped;
			// all of them share rawLog and inFlight.
			out.add(new AutoRouter.Option(auto.model(), ChatModels.create(conn.withModel(auto.model()), rawLog, inFlight)));
			if (auto.fallback() != null) {
				out.add(new AutoRouter.Option(auto.fallback(),
						ChatModels.create(conn.withModel(auto.fallback()), rawLog, inFlight)));
			}
		} else {
			out.add(new AutoRouter.Option(conn.model(), ChatModels.create(conn, rawLog, inFlight)));
		}
		return out;
	}

	/**
	 * Progress reporting that forwards steps, answers, plan snapshots, thoughts and the
	 * live streaming state to the listener.
	 */
	private Progress jobProgress(SubMonitor sub, Provider provider) {
		return new Progress() {
			@Override
			public void step(String message) {
				// A step marks a provider boundary, so the live label is cleared first; once the
				// job is cancelled the step itself is dropped.
				clearLive();
				if (!isCancelled()) {
					Ui.async(display, null, () -> listener.step(message));
				}
			}

			@Override
			public void answered(CallUsage usage, long seconds) {
				// Not gated on cancellation, so every priced call is still added to answerCost and
				// reported.
				clearLive();
				Pricing.CallCost cost = Pricing.costCached(provider, usage);
				answerCost.add(cost);
				Ui.async(display, null, () -> listener.answered(usage, cost, seconds, showModel));
			}

			@Override
			public void todos(List<TodoItem> items) {
				if (!isCancelled()) {
					// Copied so the list the UI reads cannot change after the post is queued.
					List<TodoItem> snapshot = List.copyOf(items);
					Ui.async(display, null, () -> listener.todos(snapshot));
				}
			}

			@Override
			public void receiving(String state) {
				// Title only; the live state and preview go to the listener.
				sub.subTask(state);
				synchronized (liveLock) {
					if (liveState == null) {
						// A wait that starts after clearLive resets the timer, while state changes
						// within the same wait keep the original start.
						liveSince = System.nanoTime(); // the first state after idle starts the timer
					}
					// With the states Thinking… and then any other state, the second call finds
					// liveThinking set and a different state, so the thought text is dropped
					// before the answer text starts to stream.
					if (liveThinking && !"Thinking\u2026".equals(state)) {
						livePreview.setLength(0); // thinking is over: drop its preview
						liveThinking = false;
					}
					liveState = state;
				}
				queueLive();
			}

			@Override
			public void partial(String snapshot) {
				preview(snapshot);
			}

			@Override
			public void thinking(String snapshot) {
				synchronized (liveLock) {
					// Marks the preview as thinking text so that the next non-thinking state
					// discards it.
					liveThinking = true;
				}
				preview(snapshot);
			}

			@Override
			public void thought(String full, long millis) {
				if (!isCancelled()) {
					Ui.async(display, null, () -> listener.thought(full, millis));
				}
			}

			/**
			 * Ask on the UI thread and block this job thread for the answer. The cancellation
			 * check runs again after the question, so a cancelled prompt is never approved.
			 */
			@Override
			public boolean approve(String call, String command) {
				// syncExec cannot run on a disposed display, so approval is refused without
				// asking.
				if (isCancelled() || display.isDisposed()) {
					return false;
				}
				// Carries the dialog's result out of the syncExec lambda back to the job thread.
				java.util.concurrent.atomic.AtomicBoolean allowed = new java.util.concurrent.atomic.AtomicBoolean();
				display.syncExec(() -> {
					MessageDialog dialog = new MessageDialog(display.getActiveShell(), call, null, command,
							MessageDialog.WARNING, 1, "Allow", "Don't allow");
					// Index 0 is "Allow"; the default button is "Don't allow".
					allowed.set(dialog.open() == 0);
				});
				return allowed.get() && !isCancelled();
			}

			@Override
			public boolean isCancelled() {
				// Uses the same two checks as run's own cancellation test.
				return sub.isCanceled() || Thread.currentThread().isInterrupted();
			}
		};
	}

	/**
	 * Append to the live preview, keeping only the newest {@link #PREVIEW_CHARS}
	 * characters, and queue a coalesced UI update.
	 */
	private void preview(String snapshot) {
		synchronized (liveLock) {
			livePreview.append(snapshot);
			if (livePreview.length() > PREVIEW_CHARS) {
				// With 19,990 characters held and a 30-character snapshot, the total of 20,020
				// loses its oldest 20 characters.
				livePreview.delete(0, livePreview.length() - PREVIEW_CHARS);
			}
		}
		queueLive();
	}

	/**
	 * The wait is over: clear the live state. Called from the job thread at every provider
	 * boundary so a stale label does not linger.
	 */
	private void clearLive() {
		synchronized (liveLock) {
			liveState = null;
			liveThinking = false;
			livePreview.setLength(0);
		}
		queueLive(); // one post that publishes the emptied state
	}

	/**
	 * Keep at most one UI update pending: the first request schedules a flush after
	 * {@link #LIVE_MS}, and further requests until it runs are folded into it.
	 */
	private void queueLive() {
		if (!liveQueued.compareAndSet(false, true)) {
			return;
		}
		// timerExec must be called on the display thread, so the request first hops there with
		// Ui.async; the 150 ms delay then gathers further updates into this one post.
		Ui.async(display, null, () -> display.timerExec(LIVE_MS, () -> {
			// Reset before the fields are read, so an update made during this flush schedules a
			// new one instead of being lost.
			liveQueued.set(false);
			String state;
			String preview;
			long since;
			synchronized (liveLock) {
				state = liveState;
				preview = livePreview.toString();
				since = liveSince;
			}
			// Runs on the display thread, and a null state tells the listener the job is idle.
			listener.live(state, preview, since);
		}));
	}

	/** Abort the in-flight model call so the job unwinds. */
	@Override
	protected void canceling() {
		// Null when no model call has been stored yet; in that case cancellation is seen only
		// through the monitor checks.
		CompletableFuture<?> call = inFlight.get();
		if (call != null) {
			// Cancelling the future makes anyone waiting on it fail with CancellationException,
			// which run reports as a cancellation.
			call.cancel(true);
		}
	}

	@Override
	public boolean belongsTo(Object family) {
		// Lets the job manager find or cancel every chat prompt through FAMILY.
		return family == FAMILY;
	}

}
