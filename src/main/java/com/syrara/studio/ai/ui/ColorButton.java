/*
 * A custom-drawn button. Mouse, key and focus listeners update the hover and pressed flags and
 * call redraw, and paint derives the fill from the tone, the enabled state and those flags. Mouse
 * clicks and keys both go through select, which fires SWT.Selection only while the button is
 * enabled, so callers listen for Selection as they would on a normal button.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.render.Palette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Colored-fill Send/Stop button, drawn on a Canvas as a solid rounded fill with a
 * centred label.
 *
 * <p>Accessibility: exposed as a push button via the SWT Accessible API, with a visible
 * focus ring and keyboard support (Space/Enter fire {@link SWT#Selection}).
 */
final class ColorButton extends Canvas {

	/**
	 * Selects the base fill: GO uses the go colour and STOP uses the stop colour.
	 */
	enum Tone {
		GO,
		STOP
	}

	private static final int PAD_X = 16;

	private static final int PAD_Y = 6;

	private String text = "";
	private Tone tone = Tone.GO;
	private boolean hover;
	private boolean pressed;

	ColorButton(Composite parent) {
		super(parent, SWT.DOUBLE_BUFFERED);
		setFont(TranscriptStyles.bold());

		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.MouseEnter, e -> setHover(true));
		// Leaving the button cancels a press, so a release outside it never fires.
		addListener(SWT.MouseExit, e -> {
			pressed = false;
			setHover(false);
		});
		// Click = press then release over the button.
		addListener(SWT.MouseDown, e -> {
			if (e.button == 1 && isEnabled()) {
				pressed = true;
				redraw();
			}
		});
		addListener(SWT.MouseUp, e -> {
			// Fires only when a left-button press that started here is released inside the client
			// area.
			boolean fire = pressed && e.button == 1 && getClientArea().contains(e.x, e.y);
			pressed = false;
			redraw();
			if (fire) {
				select();
			}
		});
		addListener(SWT.KeyDown, e -> {
			if (e.character == ' ' || e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
				select();
			}
		});
		// Setting doit lets Tab and Shift+Tab move focus away instead of the canvas keeping it.
		addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
				e.doit = true;
			}
		});
		// The focus ring is drawn in paint only while focused, so a focus change needs a redraw.
		addListener(SWT.FocusIn, e -> redraw());
		addListener(SWT.FocusOut, e -> redraw());

		// Accessibility: announce as a button (role push-button) with its label as the name.
		getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent e) {
				e.result = text;
			}
		});
		getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
			@Override
			public void getRole(AccessibleControlEvent e) {
				e.detail = ACC.ROLE_PUSHBUTTON;
			}
		});
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}

	void setText(String label) {
		text = label;
		redraw();
	}

	void setTone(Tone newTone) {
		tone = newTone;
		redraw();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		redraw();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		try {
			gc.setFont(getFont());
			// At least as wide as the "Cancelling…" label, so label changes do not shrink the button.
			Point a = gc.textExtent("Cancelling\u2026");
			Point b = gc.textExtent(text);
			// If "Cancelling…" measures 80px and the label 40px, the width is 80 + 16*2 = 112.
			int w = Math.max(a.x, b.x) + PAD_X * 2;
			int h = b.y + PAD_Y * 2;
			// An explicit hint from the layout always overrides the measured size.
			return new Point(wHint == SWT.DEFAULT ? w : wHint, hHint == SWT.DEFAULT ? h : hHint);
		} finally {
			gc.dispose();
		}
	}

	private void setHover(boolean value) {
		hover = value;
		redraw();
	}

	private void select() {
		if (isEnabled()) {
			notifyListeners(SWT.Selection, new Event());
		}
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		gc.setAntialias(SWT.ON);
		gc.setBackground(getParent().getBackground());
		// The parent's background is painted first so the corners outside the rounded fill match
		// the surroundings.
		gc.fillRectangle(area);
		Color fill = isEnabled() ? shade() : ThemeStyles.swt("com.syrara.studio.ai.buttonDisabled");
		// Enabled uses the theme's button text colour; disabled a fixed dark grey.
		Color textColor = isEnabled() ? ThemeStyles.swt("com.syrara.studio.ai.buttonText") : ThemeStyles.swt(Palette.rgb(40, 40, 40));
		gc.setBackground(fill);
		// The -1 keeps the right and bottom edges inside the area, and 10 is the corner arc.
		gc.fillRoundRectangle(0, 0, area.width - 1, area.height - 1, 10, 10);
		if (isFocusControl()) {
			gc.setForeground(textColor);
			gc.setLineStyle(SWT.LINE_DOT);
			// An inset dotted ring in the text colour, drawn only while the button has focus.
			gc.drawRoundRectangle(2, 2, area.width - 5, area.height - 5, 8, 8);
		}
		gc.setForeground(textColor);
		gc.setFont(getFont());
		Point size = gc.textExtent(text);
		// The label is centred, and the final true draws it transparently so the fill shows
		// through.
		gc.drawText(text, (area.width - size.x) / 2, (area.height - size.y) / 2, true);
	}

	/** Base tone adjusted for hover (lighter) / press (darker) via {@link Palette}. */
	private Color shade() {
		Palette.Rgb base = tone == Tone.STOP ? colorOr("com.syrara.studio.ai.stop", Palette.rgb(198, 40, 40)) : colorOr("com.syrara.studio.ai.go", Palette.rgb(46, 125, 50));
		// Pressed darkens by 20% and hover lightens by 12%, with pressed winning when both are
		// set; a red channel of 198 becomes 158 when pressed (158.4 rounded).
		double factor = pressed ? 0.80 : hover ? 1.12 : 1.0;
		Palette.Rgb shaded = Palette.rgb(clamp(base.red() * factor), clamp(base.green() * factor), clamp(base.blue() * factor));
		return ThemeStyles.swt(shaded);
	}

	/** A registered theme colour as a {@link Palette.Rgb}, falling back to {@code fallback} if absent. */
	private static Palette.Rgb colorOr(String id, Palette.Rgb fallback) {
		Color color = ThemeStyles.colors().get(id);
		// The fallback is used when the theme registers no colour under the id.
		return color == null ? fallback : ThemeStyles.rgb(color.getRGB());
	}

	private static int clamp(double value) {
		// Keeps a scaled channel within 0–255; 240 × 1.12 = 268.8 clamps to 255.
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}

}
