/*
 * Stands in for the Mule IDE's core bundle (org.mule.tooling.core) as far as the AI plug-in reads it: the
 * Anypoint Platform sign-in, reached through CoreUtils.getLoginManager().retrieveActiveAuthUser().
 *
 * Who is signed in follows one rule, read at every call from system properties (bin/start may set them):
 *   stubs.anypoint.token     the user's access token; default "stand-in-anypoint-token", the token the web
 *                            stand-in (stubs/web, --anypoint-token) accepts by default; set it empty to sign out
 *   stubs.anypoint.baseUrl   the control plane the user signed in to; default https://anypoint.mulesoft.com,
 *                            which the web stand-in answers for on this machine
 *   stubs.anypoint.orgId     the user's organization id; default "stand-in-org"
 *   stubs.anypoint.orgName   the organization's name; default "Stand-in Organization"
 */
package org.mule.tooling.core.utils;

/** Entry point to the IDE's shared services; here only the login manager. */
public final class CoreUtils {

	private static final LoginManager LOGIN = new LoginManager();

	private CoreUtils() {}

	public static LoginManager getLoginManager() {
		return LOGIN;
	}

	/** Keeps track of who is signed in to Anypoint Platform. */
	public static final class LoginManager {

		/** The signed-in user, or null when no token is set. */
		public AuthUser retrieveActiveAuthUser() {
			String token = System.getProperty("stubs.anypoint.token", "stand-in-anypoint-token");
			if (token.isBlank()) {
				return null;
			}
			return new AuthUser(token, System.getProperty("stubs.anypoint.baseUrl", "https://anypoint.mulesoft.com"),
					new Organization(System.getProperty("stubs.anypoint.orgId", "stand-in-org"),
							System.getProperty("stubs.anypoint.orgName", "Stand-in Organization")));
		}
	}

	/** A signed-in user: the access token, the control plane it belongs to and the user's organization. */
	public static final class AuthUser {
		private final String token;
		private final String baseUrl;
		private final Organization organization;

		AuthUser(String token, String baseUrl, Organization organization) {
			this.token = token;
			this.baseUrl = baseUrl;
			this.organization = organization;
		}

		public String getToken() {
			return token;
		}

		public String getBaseUrl() {
			return baseUrl;
		}

		public Organization getOrganization() {
			return organization;
		}
	}

	/** An Anypoint organization (business group). */
	public static final class Organization {
		private final String id;
		private final String name;

		Organization(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}
}
