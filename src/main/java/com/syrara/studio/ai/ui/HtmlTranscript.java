/*
 * Renders the chat log inside an SWT Browser by turning each Transcript call into a JavaScript
 * call on a page that HtmlPage.page builds once, and the page functions such as msfMessage and
 * msfClear do the drawing. Every call goes through run, which queues scripts until the progress
 * listener reports that the page has loaded and then flushes them in order, so calls made right
 * after construction are not lost. Arguments are encoded as JSON literals by js and jsValue.
 * Clicks come back through the msfClick bridge and go to Clicks.dispatch together with codeBlocks,
 * which markdown keeps in document order so that a block index sent by the page resolves to that
 * block's text.
 */
package com.syrara.studio.ai.ui;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.edit.TodoItem;
import com.syrara.studio.ai.render.HtmlPage;
import com.syrara.studio.ai.render.HtmlRenderer;
import com.syrara.studio.ai.render.Palette;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The chat transcript rendered as themed HTML in an embedded browser.
 *
 * <p>The rendering is <b>theme-aware</b>. The app colours, font family and monospace font are injected
 * from the active palette and the Studio theme, so the view follows dark and light and any user theme.
 */
final class HtmlTranscript implements Transcript {

	/**
	 * Shared by every instance and used only to encode script arguments as JavaScript literals.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	private final Browser browser;
	private final Transcript.Actions actions;
	/**
	 * Bodies of every fenced code block rendered since the last clear, in order; markdown numbers
	 * new blocks from the current size, so block n on the page is entry n here.
	 */
	private final List<String> codeBlocks = new ArrayList<>();
	/**
	 * Scripts issued before the page finished loading, kept in issue order.
	 */
	private final List<String> queued = new ArrayList<>();
	/**
	 * Set by the first completed load and never reset; from then on scripts run at once and
	 * navigation is cancelled.
	 */
	private boolean loaded;

	/**
	 * Falls back to PlainTranscript when rich is false and also when building the browser throws
	 * anything, errors included, so the caller always receives a transcript.
	 */
	static Transcript create(Composite parent, Transcript.Actions actions, boolean rich) {
		if (rich) {
			try {
				return new HtmlTranscript(parent, actions);
			} catch (Throwable t) {
				// The browser could not be created, so fall back to the plain log.
				Activator.logError("Rich chat view unavailable; using the plain one", t);
			}
		}
		return new PlainTranscript(parent, actions);
	}

	private HtmlTranscript(Composite parent, Transcript.Actions actions) {
		this.actions = actions;
		// Windows uses the Edge engine; other platforms take SWT's default browser.
		boolean windows = SWT.getPlatform().startsWith("win");
		this.browser = new Browser(parent, windows ? SWT.EDGE : SWT.NONE);

		// The page calls msfClick with a single string, and any other shape of call is ignored;
		// the dispatch is posted with asyncExec, so it runs after this callback has returned.
		new BrowserFunction(browser, "msfClick") {
			@Override public Object function(Object[] arguments) {
				if (arguments.length == 1 && arguments[0] instanceof String data) {
					browser.getDisplay().asyncExec(() -> Clicks.dispatch(data, codeBlocks, actions));
				}
				return null;
			}
		};

		// The first completed load flushes the queue in issue order and then empties it, so no
		// queued script runs twice.
		browser.addProgressListener(new ProgressAdapter() {
			@Override public void completed(ProgressEvent event) {
				loaded = true;
				queued.forEach(browser::execute);
				queued.clear();
			}
		});
		browser.addLocationListener(new LocationAdapter() {
			@Override public void changing(LocationEvent event) {
				// The chat page is static: once it has loaded, every navigation is cancelled.
				if (loaded) {
					event.doit = false;
				}
			}
		});
		// The page is loaded from a string, and scripts sent before this load completes wait in
		// queued.
		browser.setText(HtmlPage.page(theme(parent), StudioImages.starterIcons()));
	}

	/** The Studio theme + platform fonts, injected as CSS custom properties. */
	private static HtmlPage.Theme theme(Composite parent) {
		// Uses the first FontData of the JFace default font and text font as the sans and mono
		// families, with their point heights.
		FontData sans = JFaceResources.getDefaultFont().getFontData()[0];
		FontData mono = JFaceResources.getTextFont().getFontData()[0];
		return new HtmlPage.Theme(ThemeStyles.palette(), ThemeStyles.background(), ThemeStyles.foreground(),
				sans.getName(), sans.getHeight(), mono.getName(), mono.getHeight());
	}

	/** Re-injects the active palette and the Studio theme colours into the live page. */
	@Override public void applyTheme(Palette palette, Palette.Rgb background, Palette.Rgb foreground) {
		// Fonts are read from JFace again, so a font change reaches the page together with the new
		// colours through msfTheme.
		FontData sans = JFaceResources.getDefaultFont().getFontData()[0];
		FontData mono = JFaceResources.getTextFont().getFontData()[0];
		var theme = new HtmlPage.Theme(palette, background, foreground,
				sans.getName(), sans.getHeight(), mono.getName(), mono.getHeight());
		run("msfTheme(" + js(HtmlPage.themeVars(theme)) + ")");
	}

	@Override public Control control() {
		return browser;
	}

	@Override public void clear() {
		// Clears the block list together with the page, so block numbering restarts at zero for
		// the next markdown message.
		codeBlocks.clear();
		run("msfClear()");
	}

	@Override public void message(String speaker, String text, String context) {
		// The body goes through HtmlRenderer.plain, and a null context reaches the page as
		// JavaScript null.
		run("msfMessage(" + js(kind(speaker)) + "," + js(Transcript.label(speaker)) + ","
				+ js(HtmlRenderer.plain(text)) + "," + js(context) + ")");
	}

	@Override public void markdown(String speaker, String markdown) {
		// Passing the current block count as the start index keeps numbering global. For example,
		// with 3 blocks already held, a message with two fenced blocks numbers them 3 and 4, and
		// addAll appends them at exactly those positions.
		HtmlRenderer.Html rendered = HtmlRenderer.markdown(markdown, codeBlocks.size());
		codeBlocks.addAll(rendered.codeBlocks());
		run("msfMessage(" + js(kind(speaker)) + "," + js(Transcript.label(speaker)) + ","
				+ js(rendered.html()) + ",null)");
	}

	@Override public void step(String text) {
		run("msfStep(" + js(text) + ")");
	}

	@Override public void thought(String summary, String body) {
		// A null body is sent as an empty string, while a null summary arrives as JavaScript null.
		run("msfThought(" + js(summary) + "," + js(body == null ? "" : body) + ")");
	}

	@Override public void live(String status, String preview) {
		// A null status is sent as JavaScript null and a null preview as an empty string.
		run("msfLive(" + (status == null ? "null" : js(status)) + "," + js(preview == null ? "" : preview) + ")");
	}

	@Override public void action(String label, String command) {
		run("msfAction(" + js(label) + "," + js(command) + ")");
	}

	@Override public void offer(String offerId, List<String> items, boolean suggestOnly) {
		// Items go as a JSON array, the button label is fixed here, and suggestOnly is written as
		// a bare true or false.
		run("msfOffer(" + js(offerId) + "," + jsValue(items) + ","
				+ js("Draft selected changes for review") + "," + suggestOnly + ")");
	}

	@Override public void ignoreOffer(String offerId, int index) {
		run("msfIgnoreOffer(" + js(offerId) + "," + index + ")");
	}

	@Override public void ask(String askId, String question, List<String> options) {
		run("msfAsk(" + js(askId) + "," + js(question) + "," + jsValue(options) + ")");
	}

	@Override public void todos(List<TodoItem> todos) {
		// Each item is flattened to a map of id, content and the status wire form; Map.of throws
		// if any of these is null.
		List<Map<String, String>> list = new ArrayList<>();
		for (TodoItem t : todos) {
			list.add(Map.of("id", t.id(), "content", t.content(), "status", t.status().wire()));
		}
		run("msfTodos(" + jsValue(list) + ")");
	}

	@Override public void raw(String title, List<Transcript.RawCall> calls, String logCommand) {
		run("msfRaw(" + js(title) + "," + jsValue(calls) + "," + js(logCommand) + ")");
	}

	@Override public void showRaw(boolean show) {
		run("msfShowRaw(" + show + ")");
	}

	/**
	 * Maps You, AI and Error to the page's kinds, and any other speaker becomes a note; a null
	 * speaker makes the switch throw.
	 */
	private static String kind(String speaker) {
		return switch (speaker) {
			case "You" -> "you";
			case "AI" -> "ai";
			case "Error" -> "error";
			default -> "note";
		};
	}

	/**
	 * Every page update passes through here, so scripts keep their order whether or not the page
	 * has loaded.
	 */
	private void run(String script) {
		if (loaded) {
			browser.execute(script);
		} else {
			queued.add(script);
		}
	}

	/** Converts a Java string into a JavaScript string literal, or {@code null} for a null value. */
	private static String js(String value) {
		return value == null ? "null" : jsValue(value);
	}

	/**
	 * Serialises any value as a JavaScript literal: {@code ["a","b"]} for a list, a JSON string for a
	 * string. The mapper quotes and escapes entries, so they cannot break the script.
	 */
	private static String jsValue(Object value) {
		try {
			// U+2028 and U+2029 are valid in JSON but are line terminators in JavaScript, so a raw one
			// inside a string literal breaks its parsing; escape them so the literal stays on one line.
			return JSON.writeValueAsString(value)
					.replace("\u2028", "\\u2028")
					.replace("\u2029", "\\u2029");
		} catch (JsonProcessingException e) {
			// Rethrows Jackson's checked failure as an unchecked one, so callers need no throws
			// clause.
			throw new IllegalStateException(e);
		}
	}

}
