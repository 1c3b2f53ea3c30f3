/*
 * Helpers for short-lived SWT menus: disposeOnHide frees a menu after it hides and leaves one that
 * is already disposed alone.
 */
package com.syrara.studio.ai.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

/** Small {@link Menu} lifecycle helpers. */
final class Menus {

	private Menus() {
	}

	/**
	 * Disposes the menu once it hides. The dispose is posted asynchronously so that any selection
	 * triggered by the menu runs first.
	 */
	static void disposeOnHide(Menu menu) {
		menu.addListener(SWT.Hide, event -> event.display.asyncExec(() -> {
			if (!menu.isDisposed()) {
				menu.dispose();
			}
		}));
	}
}
