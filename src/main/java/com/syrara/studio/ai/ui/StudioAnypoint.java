/*
 * Reads the active sign-in from the org.mule.tooling.core bundle entirely through reflection, so
 * this code needs no compile-time dependency on that bundle. login walks from CoreUtils to the
 * login manager, then to the active user with its token and base URL, then to the user's
 * organization. It returns null at the first missing piece.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.exchange.ExchangeSearch;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Reads Anypoint credentials through Studio's own sign-in rather than asking for them a second
 * time. The login is read on demand and never persisted here.
 */
final class StudioAnypoint {
	private static final String BUNDLE = "org.mule.tooling.core";

	private StudioAnypoint() {}

	/**
	 * The active login, or {@code null} when Studio is not signed in or {@code org.mule.tooling.core}
	 * is not installed.
	 */
	static ExchangeSearch.Login login() {
		// Any reflective failure, bad cast or class-linking problem below ends in null rather than
		// an exception reaching the caller.
		try {
			Bundle bundle = Platform.getBundle(BUNDLE);
			// A missing bundle is the cheap case, checked before any reflection.
			if(bundle == null) {
				return null;
			}
			// Studio's login classes are reached by reflection.
			Class<?> utils = bundle.loadClass("org.mule.tooling.core.utils.CoreUtils");
			Object manager = utils.getMethod("getLoginManager").invoke(null);
			Object user = manager == null ? null
					: manager.getClass().getMethod("retrieveActiveAuthUser").invoke(manager);
			// Covers both a missing login manager and a manager with no signed-in user.
			if(user == null) {
				return null;
			}
			String token = (String) user.getClass().getMethod("getToken").invoke(user);
			// A blank token counts as signed out.
			if(token == null || token.isBlank()) {
				return null;
			}
			String baseUrl = (String) user.getClass().getMethod("getBaseUrl").invoke(user);
			Object organization = user.getClass().getMethod("getOrganization").invoke(user);
			// A user with no organization still yields a login, with a null id and name.
			String id = organization == null ? null
					: (String) organization.getClass().getMethod("getId").invoke(organization);
			String name = organization == null ? null
					: (String) organization.getClass().getMethod("getName").invoke(organization);
			return new ExchangeSearch.Login(baseUrl, token, id, name);
		} catch(ReflectiveOperationException | RuntimeException | LinkageError e) {
			// Any mismatch with Studio's classes means there is no login to read.
			return null;
		}
	}
}
