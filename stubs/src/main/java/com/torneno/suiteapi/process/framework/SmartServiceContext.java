// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.framework;

import java.util.Locale;

/** Who runs the smart service, and the locales in effect. */
public class SmartServiceContext {
	private final String username;
	private final Locale userLocale;
	private final Locale primaryLocale;

	public SmartServiceContext(String username, Locale userLocale, Locale primaryLocale) {
		this.username = username;
		this.userLocale = userLocale;
		this.primaryLocale = primaryLocale;
	}

	public String getUsername() {
		return username;
	}

	public Locale getUserLocale() {
		return userLocale;
	}

	public Locale getPrimaryLocale() {
		return primaryLocale;
	}
}
