/*
 * Collects what goes into the next chat message and routes input events to the host panel. The
 * host sets the busy flag through setBusy, and that flag decides whether Enter or the send button
 * sends, queues the text for after the answer, or cancels. Attachments gather in an ordered list,
 * where a new one replaces an older one for the same target; the host reads them with attached()
 * and clears them after sending. The model picker is filled at once, and a background job then
 * loads prices and applies them on the UI thread, but only if the chosen model has not changed
 * meanwhile. The attach menu is rebuilt from the current editor, project, clipboard, consoles and
 * extensions each time it opens.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.edit.ProjectPaths;
import com.syrara.studio.ai.extend.Extension;
import com.syrara.studio.ai.extend.Extensions;
import com.syrara.studio.ai.llm.Attachment;
import com.syrara.studio.ai.llm.AutoRouter;
import com.syrara.studio.ai.llm.ChatMode;
import com.syrara.studio.ai.llm.Errors;
import com.syrara.studio.ai.llm.ModelLists;
import com.syrara.studio.ai.llm.Pricing;
import com.syrara.studio.ai.settings.AiSettings;
import com.syrara.studio.ai.settings.Provider;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * The composer: the attachments bar, the message box, and the row of
 * controls below it (mode, model, attach menu, dictation, send/cancel,
 * new chat). The HTML message box is used when asked for and available;
 * otherwise the plain SWT one.
 */
public final class Composer {

	/** The points the host (the panel) answers. */
	interface Listener {

		/** Enter or the send button was pressed while nothing was running. */
		void send();

		/** Send was pressed with an empty box while a turn was running. */
		void cancel();

		/**
		 * New chat was pressed; the composer only calls this while no turn is running.
		 */
		void newChat();

		/** A message for the user; kind is "Error" or "Note". */
		void note(String kind, String text);

		/**
		 * The model shown in the picker. Called first with null price, table
		 * and prices, then again once the prices have loaded.
		 *
		 * @param price the model's price text, or null while loading
		 */
		void modelShown(String model, String price, String table, StatusPanel.PriceList prices);
	}

	/** True while a sent turn has not answered yet. */
	private boolean busy;

	/**
	 * Fills an empty box when a failure-reporting attachment other than console output arrives.
	 */
	static final String FIX_PROBLEMS_PROMPT = "Fix these problems.";
	
	/**
	 * Fills an empty box when the attached debugger event reports a failure.
	 */
	static final String WHY_FAILED_PROMPT = "Why did this fail?";
	
	/**
	 * Fills an empty box when the attached debugger event does not report a failure.
	 */
	static final String EXPLAIN_EVENT_PROMPT = "Explain what is happening at this processor.";
	
	/**
	 * The console prompt used when the mode is not Diagnose after any automatic switch.
	 */
	static final String FIX_CONSOLE_PROMPT = "Explain the error in this console output and fix its cause.";
	
	/** The console prompt used in Diagnose mode. */
	static final String DIAGNOSE_CONSOLE_PROMPT = "Find the cause of the error in this console output.";

	// Hint shown in the empty message box.
	static final String PLACEHOLDER = "Ask about this Mule project, or ask for a change. Enter sends, Shift+Enter adds a line, the mic dictates.";
	
	// Help text for the attach menu.
	static final String CONTEXT_HELP = "Attach files, folders, the editor selection, the project's file list, Studio's problems, Console output, or a clipboard image. Pasting an image into the message box attaches it too.";

	/** A prompt asking for MUnit tests of the given flows, or of the selected flow when none are given. */
	public static String munitPrompt(List<String> flows) {
		// A null list and an empty list both fall back to the selected-flow wording.
		if (flows == null || flows.isEmpty()) {
			return "Create MUnit tests for the selected flow.";
		}
		if (flows.size() == 1) {
			// One flow is named on its own, in backticks.
			return "Create MUnit tests for flow `" + flows.get(0) + "`.";
		}

		// Several flows are backticked and comma-joined: ["a", "b"] gives "Create MUnit tests for
		// flows `a`, `b`.".
		return "Create MUnit tests for flows " + flows.stream().map(name -> "`" + name + "`").collect(Collectors.joining(", ")) + ".";
	}
	
	/** At most this many consoles are listed in the attach menu. */
	private static final int MAX_CONSOLES_LISTED = 6;

	/**
	 * The parent widget; it also supplies the Display for the clipboard and the Shell for dialogs.
	 */
	private final Composite root;

	/**
	 * Used to find the active editor, the open project and the consoles each time a menu is built.
	 */
	private final IWorkbenchPage page;

	private final Listener listener;

	/**
	 * Either the HTML or the plain implementation, chosen once in createUi; every call goes
	 * through this interface.
	 */
	private final ComposerUi ui;

	/**
	 * Kept in the order attached, with at most one entry per target as decided by sameTarget;
	 * shown in the bar and copied out by attached().
	 */
	private final List<Attachment> attached = new ArrayList<>();

	/*
	 * Messages sent while a turn runs wait here and go after the answer.
	 */
	private final List<String> queue = new ArrayList<>();

	/**
	 * The list last given to the picker by refreshModels; the model menu reads it so both show the
	 * same models.
	 */
	private List<String> pickerModels = List.of();

	/**
	 * Model id to short price text, replaced only when a price job finishes; until then the menu
	 * shows models without prices.
	 */
	private Map<String, String> shortPrices = Map.of();

	/**
	 * Starts from the saved setting and is saved again whenever it changes.
	 */
	private ChatMode mode;

	/**
	 * @param rich build the HTML message box when {@code true}
	 */
	Composer(Composite root, IWorkbenchPage page, boolean rich, Listener listener) {
		// The mode is read before the UI is built because setModes below needs its ordinal.
		this.mode = AiSettings.chatMode();
		this.root = root;
		this.page = page;
		this.listener = listener;
		// These callbacks run later on the UI thread and read busy at the moment of the event, not
		// at construction.
		this.ui = createUi(root, rich, new ComposerUi.Events() {
			@Override
			public void sendPressed() {
				// While a turn runs, typed text is queued and the box cleared; only an empty box
				// turns the button into cancel.
				if (busy) {
					String pending = ui.text().trim();
					if (!pending.isEmpty()) {
						enqueue(pending);
						ui.setText("");
					} else {
						listener.cancel();
					}
				} else {
					listener.send();
				}
			}

			@Override
			public void enterPressed() {
				// Unlike the send button, Enter while busy never cancels: an empty box does
				// nothing.
				if (busy) {
					String pending = ui.text().trim();
					if (!pending.isEmpty()) {
						enqueue(pending);
						ui.setText("");
					}
				} else {
					listener.send();
				}
			}

			@Override
			public void newChat() {
				if (!busy) {
					listener.newChat();
				}
			}

			@Override
			public void contextMenu(Point where) {
				showContextMenu(where);
			}

			@Override
			public void modeChosen(int index) {
				// An index outside ChatMode's range is ignored, so the mode and the saved setting
				// stay as they were.
				if (index >= 0 && index < ChatMode.values().length) {
					mode = ChatMode.values()[index];
					saveMode();
				}
			}

			@Override
			public void modelChosen(String model) {
				chooseModel(model);
			}

			@Override
			public void modelMenu(Point where) {
				showModelMenu(where);
			}

			@Override
			public void includeFileChanged(boolean include) {
				// The host reads this when sending; nothing to record here.
			}

			@Override
			public void dictate() {
				Composer.this.dictate();
			}

			@Override
			public void removeAttached(int index) {
				// A negative index clears every attachment; an index past the end is ignored.
				if (index < 0) {
					clearAttached();
				} else if (index < attached.size()) {
					attached.remove(index);
					showAttached();
				}
			}
		});

		// Mode labels and their help text come from ChatMode.
		List<String> labels = new ArrayList<>();
		// Each mode adds a line like "label: description"; the trailing newline is trimmed before
		// use.
		StringBuilder modeHelp = new StringBuilder();
		for (ChatMode each : ChatMode.values()) {
			labels.add(each.label);
			modeHelp.append(each.label).append(": ").append(each.description).append('\n');
		}
		ui.setModes(labels, mode.ordinal(), modeHelp.toString().trim());
		// Shows the empty attachments bar, then fills the picker and starts loading prices.
		showAttached();
		refreshModels();
	}

	private static ComposerUi createUi(Composite root, boolean rich, ComposerUi.Events events) {
		if (rich) {
			try {
				// Construction itself is the probe: if the HTML box cannot be built here, the
				// plain box is built instead.
				return new HtmlComposerUi(root, events);
			} catch (Throwable e) {
				// Any failure, errors included, falls back to the plain box.
				Activator.logError("Rich message box unavailable; using the plain one", e);
			}
		}
		return new SwtComposerUi(root, events);
	}

	/** The typed prompt as it stands; empty when nothing was typed. */
	String prompt() {
		return ui.text().trim();
	}

	/**
	 * Queues a message for after the current answer and tells the user so.
	 */
	void enqueue(String text) {
		// Null and blank text are dropped without a note, so nothing empty is ever queued.
		String value = text == null ? "" : text.trim();
		if (value.isEmpty()) {
			return;
		}

		queue.add(value);
		// The count is the queue size after adding. A 100-character message is shown as its first
		// 77 characters plus an ellipsis.
		listener.note("Note", "Queued (" + queue.size() + "): "
				+ (value.length() > 80
						? value.substring(0, 77) + "\u2026"
						: value)
				+ ". Sent after this answer. Send again with an empty box to cancel instead.");
	}

	boolean hasQueued() {
		return !queue.isEmpty();
	}

	/** The oldest queued message, or null when there is none. */
	String pollQueued() {
		// Removes from the front, so queued messages go out in the order they were typed.
		return queue.isEmpty() ? null : queue.remove(0);
	}

	void clearQueue() {
		queue.clear();
	}

	void setPrompt(String text) {
		ui.setText(text);
	}

	void focus() {
		ui.focus();
	}

	ChatMode mode() {
		return mode;
	}

	/**
	 * Unlike a pick in the UI, which already shows the choice, this also moves the UI's selection
	 * to the new mode before saving.
	 */
	void setMode(ChatMode next) {
		this.mode = next;
		ui.selectMode(next.ordinal());
		saveMode();
	}

	/** Whether the open file goes with the message. */
	boolean includeOpenFile() {
		return ui.includeFile();
	}

	List<Attachment> attached() {
		// A copy, so callers cannot change the list the composer keeps.
		return List.copyOf(attached);
	}

	void attach(Attachments.Result result) {
		attach(result, null);
	}

	/**
	 * promptIfEmpty is only used when the result holds neither a debugger event nor a failure
	 * report.
	 */
	void attach(Attachments.Result result, String promptIfEmpty) {
		// An attachment for the same target replaces the earlier one.
		for (Attachment attachment : result.attached()) {
			// removeIf followed by add moves a replacement to the end of the bar rather than
			// keeping the old position.
			attached.removeIf(a -> sameTarget(a, attachment));
			attached.add(attachment);
		}

		if (!result.problems().isEmpty()) {
			listener.note("Note", String.join("\n", result.problems()));
		}

		/*
		 * A debugger event with an empty box gets a question: why it
		 * failed, or what is happening at the processor.
		 */
		Attachment event = result.attached().stream()
				.filter(a -> a.kind() == Attachment.Kind.DEBUG_EVENT)
				.findFirst()
				.orElse(null);
		// A debugger event takes priority over every other case, and the mode is left unchanged.
		if (event != null) {
			if (prompt().isEmpty()) {
				ui.setText(event.reportsFailure() ? WHY_FAILED_PROMPT : EXPLAIN_EVENT_PROMPT);
			}
			showAttached();
			ui.focus();
			return;
		}

		/*
		 * An attachment that reports a failure fills an empty box. Console
		 * output switches Ask or Agent to Diagnose; other problems switch
		 * Ask to Agent, which can edit the source.
		 */
		Attachment failure = result.attached().stream()
				.filter(Attachment::reportsFailure)
				.findFirst()
				.orElse(null);
		// With text already typed, neither this branch nor promptIfEmpty touches the box; only the
		// attachments are shown.
		if (failure != null && prompt().isEmpty()) {
			boolean console = failure.kind() == Attachment.Kind.CONSOLE;
			if (console && (mode() == ChatMode.ASK || mode() == ChatMode.AGENT)) {
				setMode(ChatMode.DIAGNOSE);
				listener.note("Note",
						"Switched to Diagnose mode: it reproduces the error and finds its cause, then offers fixes for Agent mode to make."
								+ " Pick Agent to go straight to a fix.");
			} else if (!console && mode() == ChatMode.ASK) {
				setMode(ChatMode.AGENT);
				listener.note("Note", "Switched to Agent mode so the AI can propose fixes. Pick Ask to only get an explanation.");
			}
			// Console failure in Ask: the mode switches to Diagnose first, so the Diagnose prompt
			// is chosen; problems in Ask switch to Agent and get the fix prompt.
			ui.setText(!console
					? FIX_PROBLEMS_PROMPT
						: mode() == ChatMode.DIAGNOSE
							? DIAGNOSE_CONSOLE_PROMPT
								: FIX_CONSOLE_PROMPT);
		} else if (promptIfEmpty != null && !promptIfEmpty.isBlank() && prompt().isEmpty()) {
			// Only an empty box is filled: anything typed is never replaced.
			ui.setText(promptIfEmpty);
		}
		showAttached();
		ui.focus();
	}

	private static boolean sameTarget(Attachment a, Attachment b) {
		// Only one debugger event is kept: a new one replaces the last.
		if (a.kind() == Attachment.Kind.DEBUG_EVENT && b.kind() == Attachment.Kind.DEBUG_EVENT) {
			// This check comes before the project test, so debugger events from different projects
			// still replace each other.
			return true;
		}

		// Objects.equals lets two null projects match; different projects are never the same
		// target otherwise.
		if (!Objects.equals(a.project(), b.project())) {
			return false;
		}

		/*
		 * Problems, console output and images are the same target only when
		 * kind and path match; other attachments match by label.
		 */
		if (a.kind() == Attachment.Kind.PROBLEMS || b.kind() == Attachment.Kind.PROBLEMS
				|| a.kind() == Attachment.Kind.CONSOLE || b.kind() == Attachment.Kind.CONSOLE
				|| a.kind() == Attachment.Kind.IMAGE || b.kind() == Attachment.Kind.IMAGE) {
			// A mixed pair, such as problems and console output for the same path, is never the
			// same target.
			return a.kind() == b.kind() && a.path().equals(b.path());
		}

		// All other kinds match by label alone, so two attachments in one project with equal
		// labels replace each other.
		return a.label().equals(b.label());
	}

	/**
	 * Attaches an image on the clipboard; otherwise hands the paste to the
	 * message box.
	 */
	void paste() {
		Display display = root.getDisplay();
		// Only a clipboard image changes the paste; any other content goes to the box unchanged.
		if (ClipboardImage.available(display)) {
			attachClipboardImage();
		} else {
			ui.paste();
		}
	}

	private void attachClipboardImage() {
		// Counts images already attached; the sixth is refused with a note.
		long images = attached.stream().filter(a -> a.kind() == Attachment.Kind.IMAGE).count();
		if (images >= Attachment.MAX_IMAGES) {
			listener.note("Note", "At most 5 images can go with one message.");
			return;
		}

		Attachment image;
		try {
			// The label numbers from the current count: with two images attached, the new one is
			// "pasted image 3". read may throw, or return null when there is no image.
			image = ClipboardImage.read(root.getDisplay(), "pasted image " + (images + 1));
		} catch (Exception e) {
			Activator.logError("Could not read the clipboard image", e);
			listener.note("Error", "Could not read the image on the clipboard: " + Errors.describe(e));
			return;
		}

		if (image == null) {
			listener.note("Note", "The clipboard has no image. Copy a screenshot or picture first.");
			return;
		}

		// Goes through attach so replacement, the bar and focus are handled the same way as for
		// other attachments.
		attach(new Attachments.Result(List.of(image), List.of()));
	}

	void clearAttached() {
		attached.clear();
		showAttached();
	}

	void setBusy(boolean busy) {
		// The host owns this state; it must call setBusy(false) when the turn ends, or sends will
		// keep queueing.
		this.busy = busy;
		ui.setBusy(busy);
	}

	void setCancelling() {
		ui.setCancelling();
	}

	void applyTheme() {
		// Theme changes can arrive after the panel is closed, so a disposed control is left alone.
		if (!ui.control().isDisposed()) {
			ui.applyTheme();
		}
	}

	void refreshModels() {
		refreshModels(false);
	}

	/**
	 * Refetches the price list, then shows the models and their prices
	 * again.
	 */
	void refreshPrices() {
		refreshModels(true);
	}

	private void refreshModels(boolean refetchPrices) {
		// Settings changes can arrive after the panel is closed; nothing is rebuilt then.
		if (ui.control().isDisposed()) {
			return;
		}

		Provider provider = AiSettings.provider();
		String current = AiSettings.model(provider);
		// The picker list is built from the fetched models and always takes the current model into
		// account.
		List<String> models = ModelLists.forPicker(provider, AiSettings.fetchedModels(provider), current);
		pickerModels = models;
		ui.setModels(models, current);
		showPrices(provider, current, models, refetchPrices);
	}

	private void dictate() {
		// The caret belongs in the box whatever was clicked to start this.
		ui.focus();

		Control control = ui.control();
		// Runs after the focus change has been processed, so dictation starts with the caret
		// already in the box.
		control.getDisplay().asyncExec(() -> {
			// The panel may have closed between posting and running.
			if (control.isDisposed()) {
				return;
			}

			// A non-null result is a message explaining why dictation did not start.
			String problem = Dictation.start();
			if (problem != null) {
				listener.note("Note", problem);
			}
		});
	}

	private void saveMode() {
		// A failed save is only logged; the chosen mode still applies.
		try {
			AiSettings.saveChatMode(mode());
		} catch (Exception e) {
			Activator.logError("Could not save the chat mode", e);
		}
	}

	private void chooseModel(String typed) {
		Provider provider = AiSettings.provider();
		String current = AiSettings.model(provider);
		// Null from the UI counts as an empty choice.
		String chosen = typed == null ? "" : typed.trim();

		if (chosen.isEmpty()) {
			// The combo is a text box: a cleared field shows the saved model.
			ui.setModelText(current);
			return;
		}
		// Re-choosing the saved model does nothing: no save and no price reload.
		if (chosen.equals(current)) {
			return;
		}

		try {
			// If saving fails, the old model stays in effect and the refresh below is skipped.
			AiSettings.saveModel(provider, chosen);
		} catch (Exception e) {
			listener.note("Error", "Could not save the model choice: " + Errors.describe(e));
			return;
		}

		// Rebuilds the picker from the new setting and starts a fresh price load.
		refreshModels();
	}

	private void showPrices(Provider provider, String current, List<String> models, boolean refetch) {
		// The host drops the stale summary immediately; the table follows off-thread.
		listener.modelShown(current, null, null, null);
		// Price lookups may fetch over the network, so they run in a job and never block the UI
		// thread.
		Job job = Job.create("SyraRa Studio AI model prices", monitor -> {
			// A refresh asks for fresh prices; otherwise reuse what is stored.
			if (refetch) {
				Pricing.refresh();
			}
			// Auto is priced as its fast and strong pair, both for the summary and for table rows.
			String price = AutoRouter.isAuto(current)
					? autoPrice(provider)
					: Pricing.priceText(provider, current);
			StringBuilder table = new StringBuilder("List prices per 1M tokens (input \u00b7 output):");
			List<String> found = new ArrayList<>();
			for (String model : models) {
				boolean auto = AutoRouter.isAuto(model);
				table.append("\n").append(model).append("   ")
						.append(auto ? autoPrice(provider) : Pricing.priceText(provider, model));
				// found runs parallel to models, one entry per model, and holds null where no
				// short price is known.
				found.add(auto ? "fast or strong model, per message" : Pricing.shortPriceText(provider, model));
			}
			table.append("\n\nType any other model id and press Enter.");
			StatusPanel.PriceList prices = priceList(provider, current, models, found);
			Control control = ui.control();
			// Widgets may only be touched on the display thread, so the results are posted back to
			// it.
			Ui.async(control.getDisplay(), control, () -> {
				// The choice may have changed while this was loading.
				if (!current.equals(ui.modelText().trim())) {
					return;
				}
				ui.setModelHelp(table.toString());
				// Models with null prices are left out, so the model menu shows them without a
				// price.
				Map<String, String> byModel = new HashMap<>();
				for (int i = 0; i < models.size(); i++) {
					if (found.get(i) != null) {
						byModel.put(models.get(i), found.get(i));
					}
				}
				shortPrices = byModel;
				listener.modelShown(current, price, table.toString(), prices);
			});
			return Status.OK_STATUS;
		});
		// Marks the job as a system job, so it runs in the background without a user-facing
		// progress entry.
		job.setSystem(true);
		job.schedule();
	}

	/** Auto is two models, not one: price both, since either may run. */
	private static String autoPrice(Provider provider) {
		AutoRouter.Models auto = AiSettings.autoModels(provider);
		return "Picks per message: fast " + auto.fast() + " ("
				+ Pricing.priceText(provider, auto.fast()) + "), strong " + auto.strong() + " ("
				+ Pricing.priceText(provider, auto.strong()) + ")";
	}

	/**
	 * The price table with a note on where its numbers come from: for
	 * Ollama every model is free, for other providers the prices are
	 * OpenRouter's public list prices, or unavailable when they failed to
	 * load.
	 */
	private static StatusPanel.PriceList priceList(
			Provider provider, String current, List<String> models, List<String> found) {
		// For the local provider every row reads "free", whatever the price lookups returned.
		boolean local = provider == Provider.OLLAMA;
		if (local) {
			List<StatusPanel.PriceRow> rows = new ArrayList<>();
			for (String model : models) {
				rows.add(new StatusPanel.PriceRow(model, "free", model.equals(current)));
			}
			String note = "Source: local (Ollama), free.";

			String help = "Ollama runs on this machine, so there is no charge.\n\n"
					+ "Cost above stays at $0. The table is only here so every provider shows the same section.";
			return new StatusPanel.PriceList(rows, note, help);
		}

		Pricing.ListStatus status = Pricing.status();
		// The list counts as loaded only once it has a fetch time; a failed fetch leaves it null.
		boolean loaded = status.fetchedAt() != null;
		List<StatusPanel.PriceRow> rows = new ArrayList<>();
		for (int i = 0; i < models.size(); i++) {
			String text = found.get(i);
			if (text == null) {
				// With a loaded list the model is missing from it; otherwise
				// the list itself failed to load.
				text = loaded ? "not in the price list" : "unavailable";
			}

			rows.add(new StatusPanel.PriceRow(models.get(i), text, models.get(i).equals(current)));
		}
		if (!loaded) {
			// With failure text "timeout" the reason reads ": timeout"; with none it is only a
			// period.
			String reason = status.failure() == null ? "." : ": " + status.failure();
			String note = "Source: unavailable" + reason + " Retry in 10 minutes, or press Refresh.";
			String help = "The plugin loads public list prices from OpenRouter's model catalogue (https://openrouter.ai/api/v1/models)."
					+ " That fetch failed" + reason
					+ "\n\nCost above still uses token counts from each reply; amounts stay unknown until prices load,"
					+ " unless the provider reported a billed cost.";
			return new StatusPanel.PriceList(rows, note, help);
		}

		// The fetch time is shown as hours and minutes in the system time zone.
		String fetched = LocalTime.ofInstant(status.fetchedAt(), ZoneId.systemDefault())
				.format(DateTimeFormatter.ofPattern("HH:mm"));
		String note = "Source: Public list prices (via OpenRouter), fetched " + fetched + ".";
		String help = "Public list prices (via OpenRouter), fetched " + fetched + ".\n\n"
				+ "This table is catalogue rates per 1M tokens, not your invoice. Cost above uses token counts"
				+ " from each model reply; dollars are the provider's billed amount when the response includes"
				+ " one (OpenRouter does), otherwise an estimate from these same list prices (shown with ~).";
		// For such providers a caution is appended to the note, and the help text is replaced with
		// wording about the endpoint's own billing.
		if (Pricing.listPriceIsGuide(provider)) {
			note += " Your endpoint sets its own prices, so treat these as a guide.";
			help = "Public list prices (via OpenRouter), fetched " + fetched + ". " + provider.label
					+ " sets its own prices, so treat these as a guide.\n\n"
					+ "This table is catalogue rates per 1M tokens, not what your endpoint bills."
					+ " Cost above uses token counts from each model reply; dollars are estimated from these"
					+ " list prices (shown with ~) unless the response includes a billed amount.";
		}
		return new StatusPanel.PriceList(rows, note, help);
	}

	private void showAttached() {
		List<String> labels = attached.stream().map(Attachment::label).toList();
		// The second argument is the bar's help text and lists every attachment label, one per
		// line.
		ui.showAttached(labels, "Sent with your next message, then cleared:\n" + String.join("\n", labels));
	}

	private void showModelMenu(Point where) {
		// The model cannot be changed from this menu while a turn runs.
		if (busy) {
			return;
		}

		Provider provider = AiSettings.provider();
		String current = AiSettings.model(provider);
		// A new menu is built on every open and disposed when hidden, so prices and the current
		// model are read fresh each time.
		Menu menu = new Menu(ui.control());
		Menus.disposeOnHide(menu);
		for (String model : pickerModels) {
			MenuItem item = new MenuItem(menu, SWT.RADIO);
			String price = shortPrices.get(model);
			// A single & would be taken as a mnemonic marker, so it is doubled; the tab puts the
			// short price in the menu's right-hand column.
			item.setText(model.replace("&", "&&") + (price == null ? "" : "\t" + price));
			item.setSelection(model.equals(current));
			item.addListener(SWT.Selection, e -> {
				// Radio items also fire when deselected; act only on the
				// newly checked one.
				if (item.getSelection()) {
					chooseModel(model);
				}
			});
		}

		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem other = new MenuItem(menu, SWT.PUSH);
		other.setText("Other model id\u2026");
		// Any other model id is typed into a dialog.
		other.addListener(SWT.Selection, e -> {
			// The dialog opens with the current model id filled in; the typed value goes through
			// the same trim and save steps as a pick.
			InputDialog dialog = new InputDialog(root.getShell(), "Model",
					"Type a " + provider.label + " model id, for example one from Refresh models in Preferences.",
					current, null);
			if (dialog.open() == Window.OK) {
				chooseModel(dialog.getValue());
			}
		});

		menu.setLocation(where);
		menu.setVisible(true);
	}

	private void showContextMenu(Point where) {
		Menu menu = new Menu(ui.control());
		Menus.disposeOnHide(menu);

		// Files or folders picked from the workspace.
		MenuItem files = new MenuItem(menu, SWT.PUSH);
		files.setText("Files or folders\u2026");
		files.addListener(SWT.Selection, e -> pickResources());

		/*
		 * The editor's current selection; disabled, not hidden, when there
		 * is none.
		 */
		IEditorPart editor = page.getActiveEditor();
		MenuItem lines = new MenuItem(menu, SWT.PUSH);
		lines.setText("Selected lines in the editor");
		// The selection is captured when the menu opens, not when the item is clicked.
		Attachment selection = editor == null ? null : ActiveFile.selection(editor);
		lines.setEnabled(selection != null);
		lines.addListener(SWT.Selection, e -> attach(new Attachments.Result(List.of(selection), List.of())));

		/*
		 * The open project's file list; disabled when no project is open.
		 */
		EclipseProject project = EclipseProject.find(page);
		MenuItem whole = new MenuItem(menu, SWT.PUSH);
		whole.setText(project == null ? "Project file list (no project open)" : "File list of " + project.name());
		whole.setEnabled(project != null);
		// The item is disabled when project is null, so this never runs without a project.
		whole.addListener(SWT.Selection, e -> attach(Attachments.fromResources(List.of(project.resource()))));

		/*
		 * An image on the clipboard; disabled when none is copied.
		 */
		MenuItem clipboard = new MenuItem(menu, SWT.PUSH);
		// Checked once, when the menu opens; a paste made later is seen only the next time the
		// menu opens.
		boolean hasImage = ClipboardImage.available(root.getDisplay());
		clipboard.setText(hasImage ? "Clipboard image" : "Clipboard image (no image copied)");
		clipboard.setEnabled(hasImage);
		clipboard.addListener(SWT.Selection, e -> attachClipboardImage());

		new MenuItem(menu, SWT.SEPARATOR);

		/*
		 * Studio's problems in the open file and in the whole project, with
		 * their counts; each entry is disabled when it has none.
		 */
		IFile openFile = editor == null
				? null
				: Adapters.adapt(editor.getEditorInput(), IFile.class);
		MenuItem fileProblems = new MenuItem(menu, SWT.PUSH);
		int inFile = openFile == null ? 0 : Problems.count(openFile);
		fileProblems.setText(openFile == null
				? "Problems in the open file (no file open)"
					: "Problems in " + openFile.getName() + " (" + inFile + ")");
		// An open file with zero problems shows "(0)" but stays disabled.
		fileProblems.setEnabled(inFile > 0);
		fileProblems.addListener(SWT.Selection, e -> attach(Problems.attach(openFile)));

		MenuItem projectProblems = new MenuItem(menu, SWT.PUSH);
		int inProject = project == null ? 0 : Problems.count(project.resource());
		projectProblems.setText(project == null
				? "Problems in the project (no project open)"
					: "Problems in " + project.name() + " (" + inProject + ")");
		projectProblems.setEnabled(inProject > 0);
		projectProblems.addListener(SWT.Selection, e -> attach(Problems.attach(project.resource())));

		new MenuItem(menu, SWT.SEPARATOR);

		/*
		 * One entry per console, up to MAX_CONSOLES_LISTED; empty consoles
		 * are disabled, and a disabled entry stands in when none is open.
		 */
		List<TextConsole> consoles = Consoles.all(page);
		// The disabled placeholder keeps the console section visible when no console is open.
		if (consoles.isEmpty()) {
			MenuItem none = new MenuItem(menu, SWT.PUSH);
			none.setText("Console output (no console open)");
			none.setEnabled(false);
		}
		// subList caps the list at MAX_CONSOLES_LISTED; with nine consoles, only the first six in
		// the order returned are shown.
		for (TextConsole console : consoles.subList(0, Math.min(consoles.size(), MAX_CONSOLES_LISTED))) {
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText("Console: " + console.getName().replace("&", "&&"));
			// An empty console is still listed, but disabled.
			item.setEnabled(!Consoles.isEmpty(console));
			item.addListener(SWT.Selection, e -> attach(Consoles.attach(console)));
		}

		new MenuItem(menu, SWT.SEPARATOR);

		/*
		 * Workflows and skills, started with a slash command.
		 */
		slashMenu(menu, project);

		menu.setLocation(where);
		menu.setVisible(true);
	}

	/**
	 * Adds a cascade of the enabled workflows and skills; choosing one puts
	 * its slash command at the start of the message. The cascade is
	 * disabled when there are none.
	 */
	private void slashMenu(Menu menu, EclipseProject project) {
		// With no project open, a null location is passed and the built-in workflows and skills
		// are still loaded, minus those disabled in settings.
		Extensions loaded = Extensions.load(
				project == null ? null : project.location(), AiSettings.disabledBuiltIns());
		// Workflows are listed first, then skills.
		List<Extension> items = new ArrayList<>(loaded.enabled(Extension.Kind.WORKFLOW));
		items.addAll(loaded.enabled(Extension.Kind.SKILL));

		MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
		cascade.setText(items.isEmpty() ? "Workflow or skill (none yet)" : "Workflow or skill");
		cascade.setEnabled(!items.isEmpty());
		Menu sub = new Menu(cascade);
		cascade.setMenu(sub);
		for (Extension item : items) {
			MenuItem entry = new MenuItem(sub, SWT.PUSH);
			// Each entry names where the item comes from and what kind it is.
			entry.setText(("/" + item.name() + "  (" + item.source().label + " " + item.kind().noun + ")").replace("&", "&&"));
			entry.addListener(SWT.Selection, e -> {
				/*
				 * A slash command already at the start of the box is
				 * replaced, so the message holds one command followed by
				 * the rest of the typed text.
				 */
				String current = ui.text().replaceFirst("^/\\S+\\s*", "");
				ui.setText("/" + item.name() + " " + current);
				ui.focus();
			});
		}
	}

	private void pickResources() {
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
				root.getShell(), new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());
		dialog.setTitle("Attach files or folders");
		dialog.setMessage("Files are sent with their content. Folders are sent as a list of the files inside.\n"
				+ "Ctrl/Cmd-click to pick several.");
		// The tree starts at the workspace root, so files in any open project can be picked.
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
		dialog.setAllowMultiple(true);
		dialog.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parent, Object element) {
				// Closed projects and paths that ProjectPaths skips are hidden.
				if (element instanceof IProject project) {
					return project.isOpen();
				}
				if (element instanceof IResource resource
						&& ProjectPaths.isSkipped(resource.getProjectRelativePath().toString())) {
					return false;
				}
				return true;
			}
		});
		EclipseProject project = EclipseProject.find(page);
		if (project != null) {
			dialog.setInitialSelection(project.resource());
		}

		// Cancel, or a dialog that returns no result, attaches nothing.
		if (dialog.open() != Window.OK || dialog.getResult() == null) {
			return;
		}

		List<IResource> picked = new ArrayList<>();
		for (Object result : dialog.getResult()) {
			// Anything picked that is not a workspace resource is dropped.
			if (result instanceof IResource resource) {
				picked.add(resource);
			}
		}

		attach(Attachments.fromResources(picked));
	}
}
