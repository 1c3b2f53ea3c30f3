/*
 * Builds the History popup from scratch every time it is shown, reading saved chats from
 * Stores.chats(). Chats of this workspace go first and chats of other workspaces go into a
 * submenu, each entry with its own actions submenu. The busy flag is read once per menu, so
 * enabled states match the moment the menu opened. Rename, export and delete call the stores and
 * then report through Host. Opening a raw log converts it on a background Job and returns to the
 * UI thread to open it.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.history.ChatRecord;
import com.syrara.studio.ai.history.ChatStore;
import com.syrara.studio.ai.llm.CostMeter;
import com.syrara.studio.ai.llm.Errors;
import com.syrara.studio.ai.settings.AiSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/** The History button in the AI dock. */
final class ChatHistoryMenu {

	/** How many chats one menu lists. */
	private static final int SHOWN = 25;

	/** Larger raw logs are opened outside Studio. */
	private static final long EDITOR_LIMIT = 20_000_000;

	/**
	 * Parent for the rename, export and delete dialogs.
	 */
	private final Shell shell;
	private final Host host;

	/** Everything the menu needs from the dock: just what it reads and asks for. */
	interface Host {

		/** The chat on screen (null for a blank one); the current chat wears a marker. */
		String currentChatId();

		/** Opens a saved chat. */
		void open(String chatId);

		/** Continues in a blank chat. */
		void newChat();

		/** Whether a turn is running. */
		boolean busy();

		/** Applies a title rename. */
		void renamed(String chatId, String title);

		/** A chat was deleted. */
		void deleted(String chatId);

		/** Shows a line of the transcript (status, errors). */
		void note(String speaker, String text);
	}

	ChatHistoryMenu(Shell shell, Host host) {
		this.shell = shell;
		this.host = host;
	}

	/** Pops the menu under {@code anchor}; clicking an entry resumes that chat. */
	void show(Control anchor) {
		// If the chat list cannot be read, the failure goes to the transcript and no menu opens.
		List<ChatRecord.Summary> chats;
		try {
			chats = Stores.chats().list();
		} catch (Exception e) {
			host.note("Error", "Could not read saved chats: " + Errors.describe(e));
			return;
		}
		String current = host.currentChatId();
		boolean busy = host.busy(); // one decision for the whole menu
		Menu menu = new Menu(anchor);
		Menus.disposeOnHide(menu);
		action(menu, "New chat", !busy, host::newChat);
		// The top-level raw-log shortcut appears only for a chat on screen that has a raw log.
		if (current != null && Stores.raw().exists(current)) {
			action(menu, "Open raw log of this chat", true, () -> openRaw(current));
		}
		new MenuItem(menu, SWT.SEPARATOR);
		// Chats of this workspace first; those of other workspaces go in a submenu.
		List<ChatRecord.Summary> mine = chats.stream().filter(Stores::mine).toList();
		List<ChatRecord.Summary> others = chats.stream().filter(c -> !Stores.mine(c)).toList();
		// The disabled placeholder says why the list is empty: nothing saved yet, or saving turned
		// off in the settings.
		if (mine.isEmpty()) {
			action(menu, AiSettings.saveChats() ? "No saved chats in this workspace yet"
							: "Saving chats is off (Settings)",
					false, null);
		}
		addChats(menu, mine, current, busy, false);
		if (!others.isEmpty()) {
			new MenuItem(menu, SWT.SEPARATOR);
			MenuItem item = new MenuItem(menu, SWT.CASCADE);
			item.setText("Other workspaces (" + others.size() + ")");
			Menu sub = new Menu(item);
			item.setMenu(sub);
			addChats(sub, others, current, busy, true);
		}
		// The anchor's bottom-left corner in display coordinates, so the menu drops straight below
		// the button.
		Point location = anchor.toDisplay(0, anchor.getSize().y);
		menu.setLocation(location);
		menu.setVisible(true);
	}

	private void addChats(Menu menu, List<ChatRecord.Summary> chats, String current, boolean busy, boolean showWorkspace) {
		DateTimeFormatter when = DateTimeFormatter.ofPattern("d MMM HH:mm");
		// Only the first SHOWN entries of each list are listed. With 30 chats, 25 items appear
		// followed by a disabled "(5 older chats not shown)" line.
		for (ChatRecord.Summary chat : chats.subList(0, Math.min(chats.size(), SHOWN))) {
			MenuItem item = new MenuItem(menu, SWT.CASCADE);
			// The stored time is read as an ISO instant and shown in the local time zone; a
			// missing value leaves the date blank.
			String date = chat.updated() == null ? "" : LocalDateTime
					.ofInstant(Instant.parse(chat.updated()), ZoneId.systemDefault()).format(when);
			// The chat's cost, marked "~" when it is estimated.
			String cost = chat.calls() == 0 ? "" : "  ·  " + (chat.estimated() ? "~" : "") + CostMeter.usd(chat.usd());
			// The workspace is named only in the other-workspaces submenu, by the last segment of
			// its path.
			String where = showWorkspace && chat.workspace() != null
					? Path.of(chat.workspace()).getFileName() + " / " : "";
			boolean isCurrent = chat.id().equals(current);
			item.setText((isCurrent ? "● " : "") + chat.title() + "  —  " + where
					+ (chat.project() == null ? "no project" : chat.project()) + "  ·  " + date + cost);
			Menu actions = new Menu(item);
			item.setMenu(actions);
			// Everything but Open and Delete works during a turn.
			action(actions, "Open", !busy, () -> host.open(chat.id()));
			action(actions, "Rename…", true, () -> rename(chat));
			action(actions, "Export as Markdown…", true, () -> export(chat));
			// Only chats recorded with Raw on have a log.
			action(actions, Stores.raw().exists(chat.id()) ? "Open raw log" : "No raw log (Raw was off)",
					Stores.raw().exists(chat.id()), () -> openRaw(chat.id()));
			new MenuItem(actions, SWT.SEPARATOR);
			// The chat on screen cannot be deleted during a turn.
			action(actions, "Delete", !busy || !isCurrent, () -> delete(chat));
		}
		if (chats.size() > SHOWN) {
			action(menu, "(" + (chats.size() - SHOWN) + " older chats not shown)", false, null);
		}
	}

	/**
	 * A null action gives a disabled, label-only item.
	 */
	private static void action(Menu menu, String text, boolean enabled, Runnable then) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.setEnabled(enabled);
		if (then != null) {
			item.addListener(SWT.Selection, e -> then.run());
		}
	}

	private void rename(ChatRecord.Summary chat) {
		InputDialog prompt = new InputDialog(shell, "Rename chat", "Title:", chat.title(),
				value -> value == null || value.isBlank() ? "Enter a title." : null);
		if (prompt.open() != InputDialog.OK) {
			return;
		}
		try {
			Stores.chats().rename(chat.id(), prompt.getValue());
			// The host receives the stripped title, while the store gets the value as typed.
			host.renamed(chat.id(), prompt.getValue().strip());
		} catch (Exception e) {
			host.note("Error", "Could not rename chat: " + Errors.describe(e));
		}
	}

	/** Writes the chat to a Markdown file. */
	private void export(ChatRecord.Summary chat) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText("Export chat as Markdown");
		dialog.setFilterExtensions(new String[] { "*.md" });
		// Keeps letters, digits, spaces, "_" and "-", then turns spaces into dashes. "Fix:
		// API/flow v2" becomes "Fix-APIflow-v2.md".
		dialog.setFileName(chat.title().replaceAll("[^A-Za-z0-9 _-]", "").strip().replace(' ', '-') + ".md");
		// The dialog asks before replacing an existing file.
		dialog.setOverwrite(true);
		String target = dialog.open();
		if (target == null) {
			return;
		}
		try {
			// The full chat is loaded from the store at export time, not taken from the summary.
			Files.writeString(Path.of(target), ChatStore.toMarkdown(Stores.chats().load(chat.id())));
			host.note("Note", "Exported \"" + chat.title() + "\" to " + target);
		} catch (Exception e) {
			host.note("Error", "Could not export chat: " + Errors.describe(e));
		}
	}

	/** Opens the raw log of a chat as readable text. */
	private void openRaw(String chatId) {
		openRawLog(chatId, shell, host::note);
	}

	/**
	 * The reusable core of {@link #openRaw}: converts the raw log off the UI thread into a
	 * readable file and opens it. Independent of the dock host: any caller passes an anchor
	 * control and a note sink.
	 */
	static void openRawLog(String chatId, Control anchor, BiConsumer<String, String> note) {
		// Read on the calling UI thread, because the job body runs on a worker thread.
		Display display = anchor.getDisplay();
		// File I/O off the UI thread; every UI callback goes back through Ui.async.
		Job job = Job.create("Write SyraRa Studio AI raw log", monitor -> {
			try {
				Path readable = Stores.raw().writeReadable(chatId);
				long size = Files.size(readable);
				Ui.async(display, anchor, () -> showRawLog(readable, size, note));
			} catch (Exception e) {
				Ui.async(display, anchor,
						() -> note.accept("Error", "Could not open the raw log: " + Errors.describe(e)));
			}
			// Always OK: failures reach the user through the note sink instead of the job status.
			return Status.OK_STATUS;
		});
		// A system job is kept out of the progress views.
		job.setSystem(true);
		job.schedule();
	}

	/** UI-thread half of {@link #openRawLog}. */
	private static void showRawLog(Path readable, long size, BiConsumer<String, String> note) {
		try {
			// Beyond about 20 MB, the file is handed to the program the operating system
			// associates with it. If that fails, the note gives the size in whole MB, for example
			// 45,600,000 bytes shows as 45.
			if (size > EDITOR_LIMIT) {
				if (!Program.launch(readable.toString())) {
					note.accept("Note", "The raw log is " + (size / 1_000_000)
							+ " MB, too large to open in Studio: " + readable);
				}
				return;
			}
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// The readable file is opened through the local file system as an IFileStore.
			IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(readable.toUri()));
		} catch (Exception e) {
			note.accept("Error", "Could not open the raw log: " + Errors.describe(e));
		}
	}

	/**
	 * The chat record is deleted before its raw log. The host hears of the deletion only after
	 * both calls succeed; any exception is reported as an error note instead.
	 */
	private void delete(ChatRecord.Summary chat) {
		if (!MessageDialog.openConfirm(shell, "Delete chat",
				"Delete \"" + chat.title() + "\"?\nIts cost stays in the spending totals.")) {
			return;
		}
		try {
			Stores.chats().delete(chat.id());
			Stores.raw().delete(chat.id());
			host.deleted(chat.id());
		} catch (Exception e) {
			host.note("Error", "Could not delete chat: " + Errors.describe(e));
		}
	}
}
