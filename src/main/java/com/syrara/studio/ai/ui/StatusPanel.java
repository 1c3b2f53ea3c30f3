/*
 * Builds and updates the chat sidebar's read-outs on one SWT composite: model and price, chat, day
 * and month cost, context use with a Compact action, and two collapsible sections for the price
 * list and a news feed. Every widget is created once in the constructor, and the show methods only
 * change text, tooltips and rows, then lay out the panel again. Each section hides by setting
 * visibility and GridData.exclude together, so hidden parts take no space. Their rows live in
 * scrolled composites whose minimum size fit recomputes after each change. News is fetched in a
 * background job the first time its section opens and is posted back to the UI thread.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.llm.ChatSession;
import com.syrara.studio.ai.llm.ContextWindow;
import com.syrara.studio.ai.llm.Errors;
import com.syrara.studio.ai.llm.NewsFeed;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * The sidebar's read-outs: which model is selected and what it tends to charge, what the chat
 * has cost, and where the context stands against its window. Finer detail is a tooltip away
 * on the labels. Prices and news are collapsible sections below.
 */
final class StatusPanel {
	/** One model's line in the price list; {@code current} marks the model in use. */
	record PriceRow(String model, String price, boolean current) {}
	/** The price list with its note and help text. A {@code null} list means it is still loading. */
	record PriceList(List<PriceRow> rows, String note, String help) {}

	/**
	 * The root composite. Disposing it disposes every other widget here, so the paths that run
	 * after a background fetch check it before touching children.
	 */
	private final Composite panel;
	private final Label model;
	private final Label price;
	private final Label chatCost;
	private final Label todayCost;
	private final Label monthCost;
	private final Label context;

	/** The Compact action, shown under the context read-out. */
	private final Label compact;
	private final Label pricesNote;
	private final Label pricesHelp;
	private final ScrolledComposite pricesScroll;
	private final Composite pricesRows;
	private final Composite pricesHeading;
	private final Label pricesToggle;
	/**
	 * Holds the toggle state, since the toggle label shows it only as an arrow.
	 */
	private boolean pricesShown;
	/** Opens a news link. */
	private final Consumer<String> openUrl;
	private final Label newsToggle;
	private final ScrolledComposite newsScroll;
	private final Composite newsRows;
	private boolean newsShown;
	/**
	 * Set before the first fetch starts, so reopening the section does not fetch again; only Try
	 * again fetches a second time.
	 */
	private boolean newsLoaded;
	/** Muted text is a derived colour, so it is resolved against the active theme and re-resolved when that theme changes. */
	private Color muted;

	/**
	 * Must run on the SWT UI thread. Widgets are added in the order they appear in the
	 * single-column grid, top to bottom.
	 */
	StatusPanel(Composite parent, Runnable refreshPrices, Runnable compactChat, Consumer<String> openUrl) {
		panel = new Composite(parent, SWT.NONE);
		// The panel owns a background rather than inheriting the form's, so the sidebar reads as one surface.
		ThemeStyles.applyClass(panel, "MsfPanel");
		// Children without a background of their own take the panel's.
		panel.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 8;
		layout.verticalSpacing = 3;
		panel.setLayout(layout);
		// Resolved before any labels are built, because action and the prices title use it as
		// their resting colour.
		muted = ThemeStyles.swt("com.syrara.studio.ai.muted");

		heading("Model");
		model = value(false);
		price = value(true);

		gap();
		heading("Cost");
		chatCost = value(false);
		todayCost = value(false);
		monthCost = value(false);

		gap();
		heading("Context");
		context = value(false);
		compact = action(panel, "Compact",
				"Summarise the older turns before your next message, so the chat stays within the model's context window. It happens by itself at " + Math.round(ChatSession.COMPACT_AT * 100) + "%.",
				compactChat);
		// Fills the context line with its empty-state text and disables Compact until a call has
		// been made.
		showContext(0, 0, false);

		gap();
		// Both disclosures are created up front and shown or hidden in place.
		pricesToggle = disclosure("List prices per 1M tokens for every model in the picker", () -> setPricesShown(!pricesShown));
		// A three-column row: a title that takes the spare width, the help icon, and the Refresh
		// action.
		pricesHeading = new Composite(panel, SWT.NONE);
		GridLayout headingLayout = new GridLayout(3, false);
		headingLayout.marginWidth = 0;
		headingLayout.marginHeight = 0;
		headingLayout.horizontalSpacing = 4;
		pricesHeading.setLayout(headingLayout);
		pricesHeading.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Label pricesTitle = new Label(pricesHeading, SWT.NONE);
		pricesTitle.setText("Per 1M tokens");
		pricesTitle.setForeground(muted);
		pricesTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		pricesHelp = new Label(pricesHeading, SWT.NONE);
		pricesHelp.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_LCL_LINKTO_HELP));
		pricesHelp.setToolTipText("Where these rates come from, and how they relate to Cost above.");
		action(pricesHeading, "Refresh", "Fetch the price list again", refreshPrices);
		pricesNote = value(false);
		pricesNote.setForeground(muted);
		// Vertical scrolling only; fit sizes the rows to the viewport width so nothing scrolls
		// sideways.
		pricesScroll = new ScrolledComposite(panel, SWT.V_SCROLL);
		pricesScroll.setExpandHorizontal(true);
		pricesScroll.setExpandVertical(true);
		GridData scrollData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The hints keep the list about 120 pixels tall, scrolling beyond that, and stop long
		// model ids from widening the sidebar.
		scrollData.widthHint = 120;
		scrollData.heightHint = 120;
		pricesScroll.setLayoutData(scrollData);
		pricesRows = new Composite(pricesScroll, SWT.NONE);
		GridLayout rowsLayout = new GridLayout(1, false);
		rowsLayout.marginWidth = 0;
		rowsLayout.marginHeight = 0;
		rowsLayout.verticalSpacing = 1;
		pricesRows.setLayout(rowsLayout);
		pricesScroll.setContent(pricesRows);
		// A resize changes the viewport width, so the height of the wrapped rows must be computed
		// again.
		pricesScroll.addListener(SWT.Resize, event -> fitPrices());
		this.openUrl = openUrl;
		newsToggle = disclosure("New connectors, tools and Studio AI releases from https://studio-news.example/feed.xml", () -> setNewsShown(!newsShown));
		newsScroll = new ScrolledComposite(panel, SWT.V_SCROLL);
		newsScroll.setExpandHorizontal(true);
		newsScroll.setExpandVertical(true);
		// Tall enough for a few stories.
		GridData newsData = new GridData(SWT.FILL, SWT.FILL, true, true);
		newsData.widthHint = 120;
		newsData.heightHint = 160;
		newsScroll.setLayoutData(newsData);
		newsRows = new Composite(newsScroll, SWT.NONE);
		GridLayout newsLayout = new GridLayout(1, false);
		newsLayout.marginWidth = 0;
		newsLayout.marginHeight = 0;
		newsLayout.verticalSpacing = 2;
		newsRows.setLayout(newsLayout);
		newsScroll.setContent(newsRows);
		newsScroll.addListener(SWT.Resize, event -> fit(newsScroll, newsRows));
		// Runs after all four scrolled parts exist, since it colours every one of them.
		matchPanelBackground();
		// Starts in the loading state with both sections collapsed; the news is not fetched until
		// its section opens.
		showPrices(null);
		setPricesShown(false);
		setNewsShown(false);
	}

	private void setNewsShown(boolean shown) {
		newsShown = shown;
		newsToggle.setText((shown ? "▾" : "▸") + "  News");
		// Visibility alone would leave an empty gap, so exclude is set too and the grid skips the
		// hidden list.
		newsScroll.setVisible(shown);
		((GridData) newsScroll.getLayoutData()).exclude = !shown;
		// Read the feed the first time it is showing, and from then on only when asked.
		if(shown && !newsLoaded) {
			// Flagged before loading, so a quick second toggle cannot start a second fetch.
			newsLoaded = true;
			loadNews();
		}
		if(shown) {
			fit(newsScroll, newsRows);
		}
		relayout();
	}

	private void loadNews() {
		// Shows the loading note at once, replacing any earlier error or items.
		showNews(null, null);
		// Read off the UI thread.
		Job.create("Reading the news feed", monitor -> {
			List<NewsFeed.Item> items = null;
			String error = null;
			try {
				items = NewsFeed.fetch("https://studio-news.example/feed.xml");
			} catch(Exception e) {
				error = Errors.describe(e);
			}
			// Copied into effectively final locals because the lambda below cannot capture
			// variables that are reassigned.
			List<NewsFeed.Item> shown = items;
			String failed = error;
			// Widgets may only be touched on the UI thread, so the result is posted back. OK is
			// returned even on failure because the error is shown in the panel instead.
			Ui.async(panel, () -> showNews(shown, failed));
			return Status.OK_STATUS;
		}).schedule();
	}

	/** Replaces the list's placeholder, or its items, with the news, a loading note or an error. */
	private void showNews(List<NewsFeed.Item> items, String error) {
		// The view may have closed while the fetch ran.
		if(panel.isDisposed()) {
			return;
		}
		// Rebuilt from scratch on every call, because the item, loading and error states have
		// different rows.
		for(Control row : newsRows.getChildren()) {
			row.dispose();
		}
		// A non-null list means the fetch finished. Null with no error is the loading state, and
		// null with an error is a failure.
		if(items != null) {
			if(items.isEmpty()) {
				newsLabel("No news yet.").setForeground(muted);
			}
			for(NewsFeed.Item item : items) {
				// A linkless entry shows as a bold heading.
				if(item.link() == null) {
					newsLabel(item.title()).setFont(TranscriptStyles.bold());
				} else {
					newsLink(item.title(), item.link(), () -> openUrl.accept(item.link()));
				}
				// Only entries with a date or a description get a second line.
				if(item.date() != null || !item.description().isEmpty()) {
					// With a date, the line reads the date, a middle dot, then the description;
					// with no date, only the description is shown.
					Label about = newsLabel((item.date() == null ? "" : item.date() + " · ") + item.description());
					about.setForeground(muted);
				}
				// A blank row between stories.
				new Label(newsRows, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			}
			// A closing link to the full news page follows the items, including when the list is
			// empty.
			newsLink("All news on studio-news.example", "https://studio-news.example/whats-new",
					() -> openUrl.accept("https://studio-news.example/whats-new"));
		} else {
			Label note = newsLabel(error == null ? "Reading news…" : "Could not read the news: " + error);
			note.setForeground(muted);
			if(error != null) {
				// Try again calls loadNews directly, bypassing newsLoaded, which is already true
				// by then.
				newsLink("Try again", null, () -> loadNews());
			}
		}
		fit(newsScroll, newsRows);
		relayout();
	}

	private Label newsLabel(String text) {
		Label label = new Label(newsRows, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.widthHint = 100;
		label.setLayoutData(data);
		// Doubled so '&' is not taken as a mnemonic.
		label.setText(text.replace("&", "&&"));
		return label;
	}

	private void newsLink(String text, String tooltip, Runnable click) {
		// The text is shown as link markup, but clicking only runs click, which the caller binds
		// to the URL; the tooltip may be null.
		Link link = new Link(newsRows, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.widthHint = 100;
		link.setLayoutData(data);
		// Escape mnemonics in the link text.
		link.setText("<a>" + text.replace("&", "&&") + "</a>");
		link.setToolTipText(tooltip);
		// Selection fires when the anchor is activated by mouse or keyboard.
		link.addListener(SWT.Selection, event -> click.run());
	}

	private void setPricesShown(boolean shown) {
		pricesShown = shown;
		pricesToggle.setText((shown ? "▾" : "▸") + "  Prices");
		// The heading row, note and list are shown or hidden as one, so a collapsed section leaves
		// only its toggle.
		for(Control part : new Control[] { pricesHeading, pricesNote, pricesScroll }) {
			part.setVisible(shown);
			((GridData) part.getLayoutData()).exclude = !shown;
		}
		if(shown) {
			fitPrices();
		}
		relayout();
	}

	Control control() {
		return panel;
	}

	/** The selected model and its price, with the price table as tooltip. */
	void showModel(String id, String priceText, String priceTable) {
		// A null or blank id shows a placeholder, and a null price means the price is still being
		// looked up.
		model.setText(id == null || id.isBlank() ? "(none chosen)" : id);
		model.setToolTipText(priceTable);
		price.setText(priceText == null ? "Checking price…" : priceText);
		price.setToolTipText(priceTable);
		relayout();
	}

	/** What this chat, today and this month have cost, with the details as tooltip. */
	void showCost(String chat, String today, String month, String details) {
		chatCost.setText("This chat: " + chat);
		todayCost.setText("Today: " + today);
		monthCost.setText("This month: " + month);
		for(Label label : new Label[] { chatCost, todayCost, monthCost }) {
			label.setToolTipText(details);
		}
		relayout();
	}

	/** How much of the context window the last call used, and whether Compact is available. */
	void showContext(long lastTokens, int window, boolean canCompact) {
		// Zero in either value means no call yet or no known window, which also avoids dividing by
		// zero.
		if(lastTokens == 0 || window == 0) {
			context.setText("Nothing sent yet");
		} else {
			// For example, 96000 tokens of a 128000 window gives round(75.0), shown as 75%.
			long percent = Math.round(100.0 * lastTokens / window);
			context.setText(ContextWindow.tokens(lastTokens) + " / " + ContextWindow.tokens(window) + " (" + percent + "%)");
		}
		// A plain-language explanation of the same numbers.
		context.setToolTipText(lastTokens == 0 || window == 0
				? "Tokens the model read and wrote in its last call. The window is the model's published limit; 128k when unknown."
				: ContextWindow.describe(lastTokens, window) + ". Used includes the system prompt, tools, history and the latest message. "
						+ "Reserved is room kept for the model's reply (~" + ContextWindow.tokens(32000L) + ").");
		// The clickable listeners check isEnabled, so a disabled Compact ignores hover and clicks.
		compact.setEnabled(canCompact);
		// Greyed out rather than hidden, so the control stays in the same place.
		compact.setForeground(canCompact ? muted : ThemeStyles.swt("com.syrara.studio.ai.buttonDisabled"));
		// A null cursor gives back the default pointer while Compact is unavailable.
		compact.setCursor(canCompact ? compact.getDisplay().getSystemCursor(SWT.CURSOR_HAND) : null);
		relayout();
	}

	/**
	 * Shows the provider's price list, or {@code null} while it is being read. The rows are
	 * rebuilt rather than updated in place because their count and wording change with every
	 * provider and every refresh.
	 */
	void showPrices(PriceList list) {
		// Old rows are disposed first, so each call leaves only the new list, the empty note, or
		// nothing while loading.
		for(Control row : pricesRows.getChildren()) {
			row.dispose();
		}
		if(list != null) {
			pricesNote.setText(list.note());
			pricesNote.setToolTipText(list.help());
			pricesHelp.setToolTipText(list.help());
			// An empty list gets a note rather than a blank area.
			if(list.rows().isEmpty()) {
				rowLabel("No models for this provider.", false).setForeground(muted);
			}
			for(PriceRow row : list.rows()) {
				Label id = rowLabel(row.model(), row.current());
				id.setToolTipText(row.current() ? row.model() + " (in use)" : row.model());
				// The price sits under its model, indented.
				Label cost = rowLabel(row.price(), false);
				cost.setForeground(muted);
				((GridData) cost.getLayoutData()).horizontalIndent = 8;
			}
		} else {
			// The loading state clears the note's tooltip and restores the default help text,
			// since no list has arrived yet.
			pricesNote.setText("Checking prices…");
			pricesNote.setToolTipText(null);
			pricesHelp.setToolTipText("Where these rates come from, and how they relate to Cost above.");
		}
		// Fitted after every change, because the scroll's minimum size is what lets new rows
		// scroll.
		fitPrices();
		relayout();
	}

	boolean isDisposed() {
		return panel.isDisposed();
	}

	/**
	 * Re-resolves the theme's derived colours. {@link #muted} lives outside SWT's own styling,
	 * so it has to be told about a theme change.
	 */
	void applyTheme() {
		// A theme change can arrive after the view has closed.
		if(panel.isDisposed()) {
			return;
		}
		ThemeStyles.applyClass(panel, "MsfPanel");
		// The new colour reaches pricesNote now, and reaches rows, news text and Compact the next
		// time they are rebuilt or updated.
		muted = ThemeStyles.swt("com.syrara.studio.ai.muted");
		pricesNote.setForeground(muted);
		matchPanelBackground();
		// Lays out the whole tree so every widget picks up the new class styling.
		panel.layout(true, true);
	}

	/** Keeps the scrolled lists' surfaces on the panel's colour. */
	private void matchPanelBackground() {
		Color background = ThemeStyles.swt("com.syrara.studio.ai.panel");
		// Set directly on all four, both at construction and after a theme change, so the lists
		// match the panel colour.
		for(Composite part : new Composite[] { pricesScroll, pricesRows, newsScroll, newsRows }) {
			part.setBackground(background);
		}
		// The rows' labels take the rows' background.
		pricesRows.setBackgroundMode(SWT.INHERIT_DEFAULT);
		newsRows.setBackgroundMode(SWT.INHERIT_DEFAULT);
	}

	private void heading(String text) {
		Label label = new Label(panel, SWT.NONE);
		label.setText(text);
		label.setFont(TranscriptStyles.bold());
	}

	/** A bold heading that toggles its section when clicked. */
	private Label disclosure(String tooltip, Runnable click) {
		Label header = clickable(panel, tooltip, click, () -> null);
		header.setFont(TranscriptStyles.bold());
		return header;
	}

	/** An action resting in muted text until hovered. */
	private Label action(Composite parent, String text, String tooltip, Runnable click) {
		// Actions rest in the muted colour, while disclosures pass null and keep the default
		// foreground.
		// Read when the mouse leaves, so the colour follows a theme change.
		Label action = clickable(parent, tooltip, click, () -> muted);
		action.setText(text);
		return action;
	}

	/**
	 * A label that acts as a link: it takes the link colour while hovered and goes back to
	 * the colour {@code rest} gives at that moment when the mouse leaves.
	 */
	private static Label clickable(Composite parent, String tooltip, Runnable click, Supplier<Color> rest) {
		Label label = new Label(parent, SWT.NONE);
		label.setToolTipText(tooltip);
		// A null rest colour means the label's default foreground.
		label.setForeground(rest.get());
		label.setCursor(label.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		label.addListener(SWT.MouseEnter, event -> {
			// A disabled label keeps its greyed colour on hover.
			if(label.isEnabled()) {
				label.setForeground(ThemeStyles.swt("com.syrara.studio.ai.link"));
			}
		});
		label.addListener(SWT.MouseExit, event -> {
			if(label.isEnabled()) {
				label.setForeground(rest.get());
			}
		});
		// Fires when the left button is released inside the label.
		label.addListener(SWT.MouseUp, event -> {
			// Only button 1 counts, and only when it is released inside the label's bounds, so
			// pressing and then dragging off cancels the click. For example, on a label 80 pixels
			// wide, a release at x = 85 is ignored.
			if(event.button == 1 && label.isEnabled() && event.x >= 0 && event.y >= 0 && event.x < label.getSize().x && event.y < label.getSize().y) {
				click.run();
			}
		});
		return label;
	}

	private void gap() {
		Label gap = new Label(panel, SWT.NONE);
		gap.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	private Label value(boolean italic) {
		Label label = new Label(panel, SWT.WRAP);
		// A width hint, so long prices wrap instead of widening the sidebar.
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.widthHint = 120;
		label.setLayoutData(data);
		if(italic) {
			label.setFont(TranscriptStyles.italic());
		}
		return label;
	}

	private Label rowLabel(String text, boolean bold) {
		// Rows start from a 100 pixel hint; fit then computes their height at the viewport's
		// actual width.
		Label label = new Label(pricesRows, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.widthHint = 100;
		label.setLayoutData(data);
		label.setText(text);
		if(bold) {
			label.setFont(TranscriptStyles.bold());
		}
		return label;
	}

	private void fitPrices() {
		fit(pricesScroll, pricesRows);
	}

	/** Sizes the scrolled rows to the viewport's width, so they wrap rather than scroll sideways. */
	private static void fit(ScrolledComposite scroll, Composite rows) {
		// Before the first layout the client width is 0, so SWT.DEFAULT asks for the rows' natural
		// width instead.
		int width = scroll.getClientArea().width;
		// Setting the minimum size to the computed height is what makes the vertical scrollbar
		// appear once the rows outgrow the viewport.
		scroll.setMinSize(rows.computeSize(width > 0 ? width : SWT.DEFAULT, SWT.DEFAULT));
		rows.layout(true, true);
	}

	private void relayout() {
		// Lays out every descendant, since a text change can alter the height of wrapped labels
		// anywhere in the panel.
		panel.layout(true, true);
	}
}
