/*
 * Implements the transcript by appending to one read-only StyledText and recording every clickable
 * range by absolute offset, length and action string. Mouse moves and left-button releases
 * hit-test those ranges through clickableAt. Offer checkboxes and submit links are handled locally
 * against offers, and every other link goes to Clicks.dispatch with codeBlocks. Because offsets
 * are absolute, the text only grows, except for two in-place edits: the trailing live block that
 * dropLive removes, and the three-character boxes that toggle rewrites. Each appending method
 * calls dropLive first, so the removed block is always the last text, and clear resets every list
 * together with the text.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.edit.TodoItem;
import com.syrara.studio.ai.render.MarkdownRenderer;
import com.syrara.studio.ai.render.Palette;
import com.syrara.studio.ai.render.Span;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The chat transcript rendered as styled SWT text, used when the rich HTML view is not available.
 *
 * <p>One {@link StyledText} is the whole log: speaker labels, message text, fenced code blocks with a
 * tinted background, and clickable links located by their {@link Span}s. Links are found by a hit test
 * on mouse events and dispatched to the shared {@link Clicks}, so link behaviour matches the rich view.
 */
final class PlainTranscript implements Transcript {

	private final StyledText text;
	private final TranscriptStyles styles;
	private final Transcript.Actions actions;
	/** Code-block bodies in document order. */
	private final List<String> codeBlocks = new ArrayList<>();
	/**
	 * Every clickable range by absolute offset, searched in insertion order and emptied only by
	 * clear.
	 */
	private final List<Clickable> clickables = new ArrayList<>();
	/** Offers in the order shown, indexed by their {@code box:} and {@code submit:} links. */
	private final List<Offer> offers = new ArrayList<>();
	/** Whether raw call summaries are shown at all. */
	private boolean showRaw = true;

	PlainTranscript(Composite parent, Transcript.Actions actions) {
		this.actions = actions;
		// read-only, wrapping, vertically scrolling text
		text = new StyledText(parent, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		text.setMargins(6, 6, 6, 6);
		styles = new TranscriptStyles(text);

		// Hovering a link shows the hand cursor; a left click on a link, with no selection, runs it.
		Cursor hand = text.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
		text.addListener(SWT.MouseMove, e ->
				text.setCursor(clickableAt(e.x, e.y) == null ? null : hand));
		text.addListener(SWT.MouseUp, e -> {
			// Only button 1 counts, and a release that leaves a text selection does not run the
			// link, so link text can still be selected.
			Clickable hit = e.button == 1 ? clickableAt(e.x, e.y) : null;
			if (hit != null && text.getSelectionCount() == 0) {
				// Checkboxes and the submit link are handled here, not via Clicks.dispatch.
				if (hit.data().startsWith(BOX)) {
					toggle(hit.data().substring(BOX.length()));
				} else if (hit.data().startsWith(SUBMIT)) {
					// Submit data holds the offer's position in offers, not its id.
					submit(Integer.parseInt(hit.data().substring(SUBMIT.length())));
				} else {
					Clicks.dispatch(hit.data(), codeBlocks, actions);
				}
				return;
			}
		});
	}

	@Override public Control control() {
		return text;
	}

	@Override public void clear() {
		// Each list holds offsets or indices into the text, so all of them are cleared with it,
		// and liveStart is reset for the same reason.
		codeBlocks.clear();
		clickables.clear();
		offers.clear();
		text.setText("");
		liveStart = -1;
	}

	@Override public void message(String speaker, String text, String note) {
		// Removing the live block first puts the label directly after the previous message.
		dropLive();
		label(speaker, false);
		// Plain append, never a markdown pass. Error messages are set in monospace so their
		// columns stay aligned.
		int bodyStart = this.text.getCharCount();
		this.text.append(text);
		// Monospace covers only the body, never the label or the note.
		if ("Error".equals(speaker) && !text.isEmpty()) {
			StyleRange mono = new StyleRange();
			mono.start = bodyStart;
			mono.length = text.length();
			mono.font = TranscriptStyles.mono();
			this.text.setStyleRange(mono);
		}
		// The note follows on its own line, in brackets and muted italic.
		if (note != null) {
			muted("\n[" + note + "]");
		}
		scrollToEnd();
	}

	@Override public void markdown(String speaker, String text) {
		dropLive();
		int base = label(speaker, true);
		MarkdownRenderer.Rendered rendered = MarkdownRenderer.render(text, true);
		// The renderer numbers blocks per message, and firstBlock is where this message's blocks
		// begin in the document-wide list.
		int firstBlock = codeBlocks.size();
		rendered.blocks().forEach(b -> codeBlocks.add(b.code()));
		this.text.append(rendered.text());
		// Sorted by start, longer spans first, so nested styles are applied over their enclosing span.
		List<Span> ordered = new ArrayList<>(rendered.spans());
		ordered.sort(Comparator
				.comparingInt(Span::start)
				.thenComparing(Comparator.comparingInt(Span::length).reversed()));
		for (Span span : ordered) {
			// Empty spans are skipped; for a code block, the last-line lookup at start + length -
			// 1 would otherwise fall before the span.
			if (span.length() == 0) {
				continue;
			}
			if (span.kind() == Span.Kind.CODE_BLOCK) {
				// Code blocks also get a line background that covers every line from the span's
				// first character to its last.
				int firstLine = this.text.getLineAtOffset(base + span.start());
				int lastLine = this.text.getLineAtOffset(base + span.start() + span.length() - 1);
				this.text.setLineBackground(firstLine, lastLine - firstLine + 1, styles.codeBackground);
			}
			String data = span.data();
			if (span.kind() == Span.Kind.ACTION) {
				// per-message blocks from the renderer; the transcript wants document ordinals
				String[] parts = data.split(":");
				data = parts[0] + ":" + (firstBlock + Integer.parseInt(parts[1]));
			}
			if (span.kind() == Span.Kind.ACTION || span.kind() == Span.Kind.LINK) {
				// Links are stored with a url: prefix, and actions keep their rewritten data.
				clickables.add(new Clickable(base + span.start(), span.length(),
						span.kind() == Span.Kind.LINK ? "url:" + data : data));
			}
			this.text.setStyleRange(styles.style(span, base));
		}
		scrollToEnd();
	}

	@Override public void step(String text) {
		dropLive();
		// A finished step is a muted, indented line led by a middle dot.
		muted("\n    \u00b7 " + text);
		scrollToEnd();
	}

	/** Caps the visible preview: only its tail is shown. */
	private static final int LIVE_PREVIEW_CHARS = 1500;

	/** The live line's start offset; -1 while there is none. */
	private int liveStart = -1;

	@Override public void live(String status, String preview) {
		dropLive();
		// A null status only clears the previous live block and adds nothing in its place.
		if (status == null) {
			return;
		}
		// Recorded before the append, so dropLive removes everything from the leading newline
		// onward.
		liveStart = text.getCharCount();
		// Indented and muted like the finished steps, with "…" in place of "·".
		String body = (preview == null || preview.isEmpty()) ? "" :
				"\n" + (preview.length() > LIVE_PREVIEW_CHARS
						? "\u2026" + preview.substring(preview.length() - LIVE_PREVIEW_CHARS)
						: preview);
		// For example, a preview of 2000 characters shows an ellipsis followed by its last 1500
		// characters.
		muted("\n    \u2026 " + status + body);
		scrollToEnd();
	}

	/** Removes a trailing live block (status plus preview) before the log moves on. */
	private void dropLive() {
		// Removes only while the recorded start still lies within the text; in either case the
		// marker is reset.
		if (liveStart >= 0 && liveStart <= text.getCharCount()) {
			text.replaceTextRange(liveStart, text.getCharCount() - liveStart, "");
		}
		liveStart = -1;
	}

	@Override public void action(String label, String command) {
		dropLive();
		button(label, "cmd:" + command);
	}

	/** A blank line, then a clickable label: bold, speaker colour, underlined. */
	private void button(String label, String data) {
		// The start skips the two leading newlines, so the style and the clickable cover only the
		// label.
		int start = text.getCharCount() + 2;
		text.append("\n\n" + label);
		StyleRange style = new StyleRange();
		style.start = start;
		style.length = label.length();
		// Buttons use the colour of the You speaker.
		style.foreground = styles.speaker("You");
		style.font = TranscriptStyles.bold();
		style.underline = true;
		text.setStyleRange(style);
		clickables.add(new Clickable(start, label.length(), data));
		scrollToEnd();
	}

	/** Each item is a text checkbox plus its text and a "Don't suggest" link, one per line. */
	@Override public void offer(String offerId, List<String> items, boolean suggestOnly) {
		dropLive();
		muted(suggestOnly
				? "\n\nPossible fixes Agent mode can draft for review (click a box to tick it):"
				: "\n\nChanges it can make (click a box to untick it):");
		// Holds each item's checkbox offset, so toggle can later rewrite exactly those three
		// characters.
		int[] boxes = new int[items.size()];
		// This offer's position in offers, used in its box: and submit: data.
		int offerIndex = offers.size();
		for (int i = 0; i < items.size(); i++) {
			text.append("\n  ");
			boxes[i] = text.getCharCount();
			text.append((suggestOnly ? "[ ] " : "[x] ") + items.get(i));
			// Only the three bracket characters are clickable; the data is box:<offer>:<item>, so
			// box:2:0 is the first item of the third offer.
			clickables.add(new Clickable(boxes[i], 3, BOX + offerIndex + ":" + i));
			// muted so the item text leads, underlined because it is a link
			String ignore = "Don't suggest";
			text.append("  ");
			int ignoreStart = text.getCharCount();
			text.append(ignore);
			StyleRange style = new StyleRange();
			style.start = ignoreStart;
			style.length = ignore.length();
			style.foreground = styles.muted;
			style.underline = true;
			text.setStyleRange(style);
			// Don't suggest goes through Clicks as cmd:ignore with the offer id and the item
			// index.
			clickables.add(new Clickable(ignoreStart, ignore.length(), "cmd:ignore:" + offerId + ":" + i));
		}
		boolean[] ticked = new boolean[items.size()];
		// changes start ticked; suggestions start unticked
		Arrays.fill(ticked, !suggestOnly);
		offers.add(new Offer(offerId, boxes, ticked));
		// The submit button carries the offer's position, not its id.
		button("Draft selected changes for review", SUBMIT + offerIndex);
	}

	/**
	 * A blank line, then the question, then one underlined link per option; each fires
	 * {@code cmd:ask:<askId>:<index>}.
	 */
	@Override public void ask(String askId, String question, List<String> options) {
		dropLive();
		// With an empty options list, only the question is shown.
		muted("\n\n" + question);
		for (int i = 0; i < options.size(); i++) {
			button(options.get(i), "cmd:ask:" + askId + ":" + i);
		}
	}

	/** The {@code box:} clickable prefix, and the submit link's: decoded in the mouse handler, not dispatched. */
	private static final String BOX = "box:";

	private static final String SUBMIT = "submit:";

	/** An offer's box offsets and tick state. */
	private record Offer(String id, int[] boxes, boolean[] ticked) {}

	@Override public void todos(List<TodoItem> items) {
		dropLive();
		// A null or empty list adds nothing, though any live block has already been removed.
		if (items == null || items.isEmpty()) {
			return;
		}
		// For example, five items with two COMPLETED give the header "Tasks (2/5):".
		long done = items.stream().filter(t -> t.status() == TodoItem.Status.COMPLETED).count();
		muted("\n\nTasks (" + done + "/" + items.size() + "):");
		for (TodoItem t : items) {
			// Maps PENDING, IN_PROGRESS and COMPLETED to [ ], [>] and [x]; the switch covers every
			// status.
			String box = switch (t.status()) {
				case PENDING -> "[ ]";
				case IN_PROGRESS -> "[>]";
				case COMPLETED -> "[x]";
			};
			muted("\n  " + box + " " + t.content());
		}
	}

	@Override public void raw(String summary, List<Transcript.RawCall> calls, String logPayload) {
		dropLive();
		// While raw summaries are hidden nothing is appended, so a later showRaw(true) does not
		// bring back the skipped ones.
		if (!showRaw) {
			return;
		}
		muted("\n    \u00b7 " + summary + " ");
		// The log link appears only when a payload is given, and it fires cmd: followed by the
		// payload.
		if (logPayload != null) {
			int start = text.getCharCount();
			String label = "Open raw log";
			text.append(label);
			StyleRange style = new StyleRange();
			style.start = start;
			style.length = label.length();
			style.foreground = styles.speaker("You");
			style.underline = true;
			text.setStyleRange(style);
			clickables.add(new Clickable(start, label.length(), "cmd:" + logPayload));
		}
		scrollToEnd();
	}

	@Override public void showRaw(boolean show) {
		// Affects only later raw calls; lines already shown stay in place.
		this.showRaw = show;
	}

	@Override public void applyTheme(Palette palette, Palette.Rgb background, Palette.Rgb foreground) {
		// Passes the palette to styles and then redraws, so the text repaints.
		styles.apply(palette);
		text.redraw();
	}

	/** The checkbox click: tick bookkeeping plus an in-place redraw of just that box. */
	private void toggle(String position) {
		// The position is <offer>:<item>, taken from the box: data.
		String[] parts = position.split(":");
		Offer offer = offers.get(Integer.parseInt(parts[0]));
		int index = Integer.parseInt(parts[1]);
		offer.ticked()[index] = !offer.ticked()[index];
		// Three characters replace three characters, so every recorded offset after the box stays
		// valid.
		text.replaceTextRange(offer.boxes()[index], 3, offer.ticked()[index] ? "[x]" : "[ ]");
	}

	/** Submit: sends {@code offer:<id>:<picked indices>} as a command. */
	private void submit(int offerIndex) {
		Offer offer = offers.get(offerIndex);
		// Collects the ticked item indices: ticks on items 0 and 2 of offer o1 send offer:o1:0,2,
		// and with nothing ticked the command is offer:o1: with an empty list.
		List<String> picked = new ArrayList<>();
		for (int i = 0; i < offer.ticked().length; i++) {
			if (offer.ticked()[i]) {
				picked.add(String.valueOf(i));
			}
		}
		actions.command("offer:" + offer.id() + ":" + String.join(",", picked));
	}

	/**
	 * Appends a speaker label in the speaker's colour, bold, with a blank line before all but the
	 * first so messages read apart.
	 *
	 * @param trailingNewline the body starts on its own line (a markdown body is a document; a message
	 *                        body reads inline after the colon)
	 * @return the offset where the body starts, for a caller that then overlays document styles
	 */
	private int label(String speaker, boolean trailingNewline) {
		int start = text.getCharCount();
		String name = Transcript.label(speaker) + ":";
		// The first label starts at offset 0 with no blank line before it; later labels follow two
		// newlines, which is why the style start adds 2.
		text.append((start == 0 ? "" : "\n\n") + name + (trailingNewline ? "\n" : " "));
		StyleRange style = new StyleRange();
		style.start = start == 0 ? 0 : start + 2;
		style.length = name.length();
		style.font = TranscriptStyles.bold();
		style.foreground = styles.speaker(speaker);
		text.setStyleRange(style);
		// The count after the append is where the body starts, past the trailing newline or space.
		return text.getCharCount();
	}

	/**
	 * Appends text in muted italic; callers put any newlines inside line, so those newlines are
	 * styled too.
	 */
	private void muted(String line) {
		int start = text.getCharCount();
		text.append(line);
		StyleRange style = new StyleRange();
		style.start = start;
		style.length = line.length();
		style.foreground = styles.muted;
		style.font = TranscriptStyles.italic();
		text.setStyleRange(style);
	}

	private void scrollToEnd() {
		// Makes the last line the top visible line, so the newest text is in view.
		text.setTopIndex(text.getLineCount() - 1);
	}

	private Clickable clickableAt(int x, int y) {
		// A negative offset means the point is not over any character.
		int offset = text.getOffsetAtPoint(new Point(x, y));
		if (offset < 0) {
			return null;
		}
		// Linear scan where the first match wins; each range ends before start + length.
		for (Clickable clickable : clickables) {
			if (offset >= clickable.start() && offset < clickable.start() + clickable.length()) {
				return clickable;
			}
		}
		return null;
	}

	/** A clickable range; its data is the link's action id. */
	private record Clickable(int start, int length, String data) {}

}
