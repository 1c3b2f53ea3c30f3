/*
 * Wraps an SWT Browser that shows one HTML page and receives calls from it through a single
 * two-string BrowserFunction. Each bridged call is posted to the UI thread and dropped if the
 * browser has been disposed by then; otherwise it either resizes the control through fitHeight or
 * goes to the Handler. run queues scripts until the progress listener sees the first load complete
 * and then flushes them in order, and after that every navigation is cancelled. The static helpers
 * theme and js supply the theme values and the JSON literal encoding that callers use to build the
 * page and its scripts.
 */
package com.syrara.studio.ai.ui;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.render.HtmlPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * A {@link Browser} hosting one self-contained HTML page, with one bridge function the page calls as
 * {@code (kind, value)}. A {@code "height"} call reports the page's natural height, which sizes the
 * control through its {@code GridData.heightHint}; every other call goes to the {@link Handler}.
 * Scripts run before the page has loaded are queued until it has.
 */
final class PageBrowser {

	/** The call kind the page uses to report its natural height. */
	static final String HEIGHT = "height";

	/**
	 * Shared encoder used only by js.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/** Handles a bridged call other than the height report. */
	interface Handler {
		/**
		 * @param fn      the call kind (the first argument of the bridged call)
		 * @param payload the string value the page passed
		 */
		void handle(String fn, String payload);
	}

	private final Composite root;
	private final Browser browser;
	/**
	 * The control's GridData, kept so that heightHint and exclude can be changed later.
	 */
	private final GridData layout;
	private final int minHeight;
	private final int maxHeight;
	/**
	 * Scripts submitted before the first load completes, run in order once it has.
	 */
	private final List<String> queued = new ArrayList<>();
	/**
	 * Becomes true on the first completed load and stays true; it gates both run and navigation.
	 */
	private boolean loaded;

	/**
	 * @param root         the composite the browser is created in and relaid out
	 * @param bridge       the name of the bridge function the page calls
	 * @param minHeight    the smallest height to adopt; also the initial height
	 * @param maxHeight    the largest height to adopt, so a long page scrolls instead of taking
	 *                     over the view
	 * @param handler      receives every other bridged call
	 */
	PageBrowser(Composite root, String bridge, int minHeight, int maxHeight, Handler handler) {
		this.root = root;
		this.minHeight = minHeight;
		this.maxHeight = maxHeight;
		// Windows uses the Edge engine; other platforms take SWT's default browser.
		boolean windows = SWT.getPlatform().startsWith("win");
		browser = new Browser(root, windows ? SWT.EDGE : SWT.NONE);
		// Fills horizontally, sits at the bottom and takes no extra vertical space, so heightHint
		// alone sets the height.
		layout = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		layout.heightHint = minHeight;
		browser.setLayoutData(layout);

		new BrowserFunction(browser, bridge) {
			@Override
			public Object function(Object[] args) {
				// Only a call with exactly two string arguments is handled; anything else is
				// ignored, and the page always receives null.
				if (args.length == 2 && args[0] instanceof String fn && args[1] instanceof String payload) {
					// Runs after the callback has returned, and the disposed check covers a
					// browser torn down in between.
					browser.getDisplay().asyncExec(() -> {
						if (browser.isDisposed()) {
							return;
						}
						if (HEIGHT.equals(fn)) {
							fitHeight(parse(payload));
						} else {
							handler.handle(fn, payload);
						}
					});
				}
				return null;
			}
		};

		browser.addProgressListener(new ProgressAdapter() {
			@Override
			public void completed(ProgressEvent event) {
				// Flushes the queue in issue order and clears it, so no queued script runs twice.
				loaded = true;
				queued.forEach(browser::execute);
				queued.clear();
			}
		});
		browser.addLocationListener(new LocationAdapter() {
			@Override
			public void changing(LocationEvent event) {
				// Cancels every navigation once the page has loaded, which keeps the page in
				// place.
				if (loaded) {
					event.doit = false;
				}
			}
		});
	}

	Browser browser() {
		return browser;
	}

	/** Loads the page. */
	void load(String html) {
		// Until this load completes, run only queues.
		browser.setText(html);
	}

	/** Runs page-defined JavaScript (queued until the page has loaded). */
	void run(String call) {
		// A disposed browser drops the call instead of queuing it.
		if (browser.isDisposed()) {
			return;
		}
		if (loaded) {
			browser.execute(call);
		} else {
			queued.add(call);
		}
	}

	/** Hides or shows the control, excluding it from the layout so no empty slot is left. */
	void setShown(boolean shown) {
		// Setting exclude stops the hidden control from holding space, and the root is then laid
		// out again with all its descendants.
		layout.exclude = !shown;
		browser.setVisible(shown);
		root.layout(true, true);
	}

	/**
	 * Converts an "x,y" position inside the browser into display coordinates, or {@code null} when
	 * the value is not a pair.
	 */
	Point toDisplay(String payload) {
		// For example, "12,40" becomes the display point of browser-relative 12,40, while "12" or
		// "1,2,3" give null; a coordinate that does not parse becomes -1 instead of throwing.
		String[] xy = payload.split(",");
		return xy.length == 2 ? browser.toDisplay(parse(xy[0]), parse(xy[1])) : null;
	}

	/**
	 * Sizes the control to the page's natural height, clamped to the bounds, and relays out only when
	 * the height actually changed. A non-positive height is ignored.
	 */
	private void fitHeight(int height) {
		// For example, with bounds 80 and 400, a height of 1200 gives 400, 30 gives 80 and 250
		// stays 250; the -1 from a bad payload is then skipped by the check below.
		int fitted = Math.max(minHeight, Math.min(maxHeight, height));
		// Skipping an unchanged height avoids a layout pass on every repeated report.
		if (height > 0 && fitted != layout.heightHint) {
			layout.heightHint = fitted;
			root.layout(true, true);
		}
	}

	/** Parses a page-serialised number; a malformed value gives -1 rather than throwing. */
	static int parse(String s) {
		try {
			// Trimming lets padded parts such as the " 40" of "12, 40" parse.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The Studio theme and platform fonts, ready to inject into a page as CSS custom properties. */
	static HtmlPage.Theme theme() {
		// Uses the first FontData of the JFace default font and text font as the sans and mono
		// families.
		FontData sans = JFaceResources.getDefaultFont().getFontData()[0];
		FontData mono = JFaceResources.getTextFont().getFontData()[0];
		return new HtmlPage.Theme(ThemeStyles.palette(), ThemeStyles.background(), ThemeStyles.foreground(),
				sans.getName(), sans.getHeight(), mono.getName(), mono.getHeight());
	}

	/** Converts a Java value into a JavaScript literal via JSON. */
	static String js(Object value) {
		try {
			// U+2028 and U+2029 are JSON-legal but are line terminators in JavaScript: raw, they would
			// break a string literal mid-line.
			return JSON.writeValueAsString(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
		} catch (JsonProcessingException e) {
			// Rethrows Jackson's checked failure as an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}
