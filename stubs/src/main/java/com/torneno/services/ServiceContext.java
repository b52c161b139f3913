// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.services;

import java.util.Locale;

/** Who calls a host service or expression function, and in which locale. */
public class ServiceContext {
	private final UserIdentity identity;
	private final Locale locale;

	public ServiceContext(String username, Locale locale) {
		this.identity = new UserIdentity(username);
		this.locale = locale;
	}

	public UserIdentity getIdentity() {
		return identity;
	}

	public Locale getLocale() {
		return locale;
	}

	/** The calling user. */
	public static class UserIdentity {
		private final String identity;

		public UserIdentity(String identity) {
			this.identity = identity;
		}

		/** The user name. */
		public String getIdentity() {
			return identity;
		}
	}
}
