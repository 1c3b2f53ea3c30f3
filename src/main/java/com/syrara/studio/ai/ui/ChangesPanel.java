/*
 * Keeps the proposed file changes of a chat turn in one ordered pending list and shows them either
 * as rows of an embedded browser card or, as a fallback, in an SWT table with buttons. add inserts
 * or replaces entries, and every change to the list ends in refresh, which redraws the rows and
 * hides the strip when the list is empty. Reject resolves at once. Accept first asks about
 * still-failing checks, then runs each change's preflight, groups the survivors by project and
 * writes them asynchronously. Entries leave the list only inside the write callback, and the
 * Listener hears every outcome.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.check.MuleChecks;
import com.syrara.studio.ai.check.Problem;
import com.syrara.studio.ai.edit.FileChange;
import com.syrara.studio.ai.llm.Errors;
import com.syrara.studio.ai.render.ChangesPage;
import com.syrara.studio.ai.render.HtmlPage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.compare.CompareUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;

/**
 * The "Proposed changes" strip: the files a turn wants to change, waiting for a decision.
 * Each one can be reviewed (in Studio's own compare editor), accepted (written) or
 * rejected (turned away).
 *
 * <p>The strip is invisible while it is empty. Nothing in it writes to disk except Accept.
 */
final class ChangesPanel {

	/** What the panel lets the dock do: talk to the chat and react to a resolved change. */
	interface Listener {
		/**
		 * Adds a line to the chat transcript under the given speaker label.
		 */
		void note(String speaker, String text);

		/**
		 * Called once per resolved file with a one-line verdict such as "REJECTED, not written:
		 * path".
		 */
		void reviewed(String verdict);

		/**
		 * Called after a resolved batch has left the list and the view has been refreshed; an
		 * accept can fire it once per project.
		 */
		void resolved();
	}

	/** A proposed change together with the checks still failing on its file. */
	private record Pending(EclipseProject project, FileChange change, List<Problem> failing) {
	}

	private final Composite root;
	private final IWorkbenchPage page;
	private final Listener listener;
	/**
	 * The only record of what waits. Card rows and table rows are rebuilt from it in list order,
	 * so a row index is always an index into this list.
	 */
	private final List<Pending> pending = new ArrayList<>();
	/** Entries whose asynchronous write has started and not yet reported back. */
	private final Set<Pending> writing = new HashSet<>();

	/** The rich card an embedded browser draws, or null on the plain SWT Table below. */
	private final PageBrowser card;

	/**
	 * Stays null when the card is in use; only the table branches touch it.
	 */
	private Group group;
	private Table table;

	/**
	 * The card is tried first. If rich chat is off or the card cannot be built, the table is
	 * created instead. The closing refresh hides the strip while it is still empty.
	 */
	ChangesPanel(Composite root, IWorkbenchPage page, boolean richChat, Listener listener) {
		this.root = root;
		this.page = page;
		this.listener = listener;
		this.card = richChat ? createCard(root) : null;
		if (card == null) {
			createTable();
		}
		refresh();
	}

	/**
	 * Catching Throwable means any failure while building or loading the browser falls back to the
	 * plain table instead of breaking the dock.
	 */
	private PageBrowser createCard(Composite root) {
		try {
			PageBrowser browser = new PageBrowser(root, "msfChanges", 60, 260, this::cardClicked);
			browser.load(ChangesPage.page(PageBrowser.theme()));
			return browser;
		} catch (Throwable e) {
			Activator.logError("Rich proposed-changes panel unavailable; using the plain one", e);
			return null;
		}
	}

	/** A click inside the card: kind says what, index carries the row it was on. */
	private void cardClicked(String kind, String index) {
		// An index that does not parse or is out of range gives an empty choice. With 2 pending
		// entries and index "3", review does nothing and accept or reject only shows the "Select a
		// proposed file first." note.
		int i = PageBrowser.parse(index);
		List<Pending> chosen = i >= 0 && i < pending.size() ? List.of(pending.get(i)) : List.of();
		switch (kind) {
			case "review" -> chosen.forEach(p -> CompareUI.openCompareEditor(ChangeCompareInput.of(p.change())));
			case "accept" -> resolve(chosen, true);
			case "reject" -> resolve(chosen, false);
			// The list is copied because resolve removes entries from pending while it walks the
			// chosen list.
			case "accept-all" -> resolve(new ArrayList<>(pending), true);
			case "reject-all" -> resolve(new ArrayList<>(pending), false);
			default -> {}
		}
	}

	/** Re-applies the Studio theme to the card; the plain table has nothing to do. */
	void applyTheme() {
		if (card != null) {
			card.run("msfTheme(" + PageBrowser.js(HtmlPage.themeVars(PageBrowser.theme())) + ")");
		}
	}

	/** The plain SWT table - the fallback when no browser is available or wanted. */
	private void createTable() {
		group = new Group(root, SWT.NONE);
		group.setText("Proposed changes — nothing is written until you accept");
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

		table = new Table(group, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Sized to show four rows before scrolling.
		tableData.heightHint = table.getItemHeight() * 4;
		table.setLayoutData(tableData);
		TableColumn file = new TableColumn(table, SWT.LEFT);
		file.setText("File");
		file.setWidth(320);
		TableColumn change = new TableColumn(table, SWT.LEFT);
		change.setText("Change");
		change.setWidth(110);
		// Double-click or Enter on a row opens the diff, like the Review diff button.
		table.addListener(SWT.DefaultSelection, e -> review());

		Composite buttons = new Composite(group, SWT.NONE);
		// Five columns so the five buttons sit on a single row.
		buttons.setLayout(new GridLayout(5, false));
		button(buttons, "Review diff", this::review);
		button(buttons, "Accept", () -> resolve(selected(), true));
		button(buttons, "Reject", () -> resolve(selected(), false));
		button(buttons, "Accept all", () -> resolve(new ArrayList<>(pending), true));
		button(buttons, "Reject all", () -> resolve(new ArrayList<>(pending), false));
	}

	/** How many changes wait for a decision. */
	int size() {
		return pending.size();
	}

	/** Drops pending proposals without resolving them. */
	void clear() {
		pending.clear();
		refresh();
	}

	/**
	 * Adds the proposed changes of one project. A path already pending replaces the
	 * earlier proposal: there is only ever one diff per file.
	 */
	void add(EclipseProject project, List<FileChange> changes, List<Problem> failing) {
		// An empty proposal adds nothing and posts no note.
		if (changes.isEmpty()) {
			return;
		}
		StringBuilder summary = new StringBuilder();
		for (FileChange change : changes) {
			// Matching is by project name plus path. A newer proposal for the same file drops the
			// old entry and goes to the end of the list.
			pending.removeIf(p -> p.project().name().equals(project.name())
					&& p.change().path().equals(change.path()));
			// Each change keeps only the problems reported on its own path.
			pending.add(new Pending(project, change,
					failing.stream().filter(problem -> problem.path().equals(change.path())).toList()));
			summary.append("\n  ").append(change.summary());
		}
		listener.note("Proposed", changes.size() + " file(s), review below:" + summary);
		refresh();
	}

	private static void button(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> action.run());
	}

	private List<Pending> selected() {
		List<Pending> out = new ArrayList<>();
		// Table rows are built in pending order, so the selection indices address pending
		// directly.
		for (int index : table.getSelectionIndices()) {
			out.add(pending.get(index));
		}
		// With exactly one proposal, no selection is needed: that one counts as chosen.
		if (out.isEmpty() && pending.size() == 1) {
			out.add(pending.get(0));
		}
		return out;
	}

	private void review() {
		List<Pending> chosen = selected();
		if (chosen.isEmpty()) {
			listener.note("Note", "Select a proposed file to review.");
			return;
		}
		for (Pending p : chosen) {
			CompareUI.openCompareEditor(ChangeCompareInput.of(p.change()));
		}
	}

	/** Writes (accept) or turns away (reject) the chosen changes, then removes them. */
	private void resolve(List<Pending> chosen, boolean accept) {
		if (chosen.isEmpty()) {
			listener.note("Note", "Select a proposed file first.");
			return;
		}
		// Rejecting never touches disk, so it marks, removes and refreshes synchronously.
		if (!accept) {
			List<String> done = new ArrayList<>();
			for (Pending p : chosen) {
				p.change().markRejected();
				listener.reviewed("REJECTED, not written: " + p.change().path());
				done.add("Rejected " + p.change().path());
				pending.remove(p);
			}
			listener.note("Review", String.join("\n", done));
			refresh();
			listener.resolved();
			return;
		}
		// Problems from all chosen files go into one question, so accepting several files asks
		// only once.
		List<Problem> failing = chosen.stream().flatMap(p -> p.failing().stream()).toList();
		if (!failing.isEmpty() && !MessageDialog.openQuestion(root.getShell(), "Checks still fail",
				"The project checks still fail on what you are accepting:\n\n" + MuleChecks.describe(failing)
						+ "\nAccept anyway? You can also reject it, or ask the AI to fix these first.")) {
			return;
		}
		List<Pending> ready = new ArrayList<>();
		for (Pending p : chosen) {
			if (writing.contains(p)) {
				continue;
			}
			try {
				// A non-null preflight result is the reason this change must not be written. The
				// change, like one that throws here, stays pending, and the others go ahead.
				String problem = p.project().preflight(p.change(), page);
				if (problem != null) {
					listener.note("Error", "Not written: " + problem);
					continue;
				}
				ready.add(p);
			} catch (Exception e) {
				Activator.logFailure("SyraRa Studio AI could not check " + p.change().path(), e);
				listener.note("Error", "Not written: " + Errors.describe(e));
			}
		}
		// When nothing passed preflight, nothing is written and the listener gets no resolved
		// call.
		if (ready.isEmpty()) {
			return;
		}
		// One write per project covers its whole batch.
		Control host = card != null ? card.browser() : table;
		Display display = host.getDisplay();
		// Insertion order keeps projects in the order their first change appeared.
		Map<EclipseProject, List<Pending>> byProject = new LinkedHashMap<>();
		for (Pending p : ready) {
			byProject.computeIfAbsent(p.project(), k -> new ArrayList<>()).add(p);
		}
		for (Map.Entry<EclipseProject, List<Pending>> group : byProject.entrySet()) {
			List<Pending> batch = group.getValue();
			List<FileChange> changes = batch.stream().map(Pending::change).toList();
			writing.addAll(batch);
			// On failure the whole batch stays pending and can be accepted again. On success each
			// change is marked accepted and removed, and the panel refreshes. Each project's batch
			// completes on its own.
			group.getKey().applyAsync(changes, page, failure -> Ui.async(display, host, () -> {
				writing.removeAll(batch);
				if (failure != null) {
					Activator.logFailure("SyraRa Studio AI could not write changes", failure);
					listener.note("Error", "Not written: " + Errors.describe(failure));
					return;
				}
				List<String> done = new ArrayList<>();
				for (Pending p : batch) {
					p.change().markAccepted();
					listener.reviewed("ACCEPTED and written: " + p.change().path());
					done.add("Accepted " + p.change().path());
					pending.remove(p);
				}
				listener.note("Review", String.join("\n", done)
						+ "\nUndo with right-click > Replace With > Local History.");
				refresh();
				listener.resolved();
			}));
		}
	}

	/** The strip only shows while there are proposals waiting. */
	private void refresh() {
		boolean visible = !pending.isEmpty();
		if (card != null) {
			// All rows go to the card in one batch.
			List<ChangesPage.Row> rows = new ArrayList<>();
			for (Pending p : pending) {
				FileChange change = p.change();
				String path = change.path();
				// Splits the path for the card. For "src/main/mule/app.xml" the name is "app.xml"
				// and the folder is "src/main/mule/". A path without a slash gets an empty folder.
				int slash = path.lastIndexOf('/');
				rows.add(new ChangesPage.Row(path.substring(slash + 1),
						slash < 0 ? "" : path.substring(0, slash + 1),
						change.isNew() ? 0 : change.stats().added(),
						change.isNew() ? 0 : change.stats().removed(),
						change.isNew()));
			}
			card.run("msfRows(" + PageBrowser.js(rows) + ")");
			// The card shows or hides itself; the table layout below is skipped.
			card.setShown(visible);
			return;
		}
		table.removeAll();
		for (Pending p : pending) {
			TableItem item = new TableItem(table, SWT.NONE);
			FileChange change = p.change();
			// An existing file shows its line counts, for example "+12 -3"; a new file has no diff
			// stats to show.
			String what = change.isNew() ? "new file" : "+" + change.stats().added() + " -" + change.stats().removed();
			item.setText(new String[] { change.path(), what });
		}
		((GridData) group.getLayoutData()).exclude = !visible;
		group.setVisible(visible);
		root.layout(true, true);
	}
}
