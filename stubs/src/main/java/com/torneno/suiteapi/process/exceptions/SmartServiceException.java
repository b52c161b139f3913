// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/** What a smart service throws to the host; made through {@link Builder}. */
public class SmartServiceException extends AppianException {
	private static final long serialVersionUID = 1L;
	private final Class<?> source;
	private final String userMessageKey;
	private final Object[] userMessageArgs;
	private final boolean causeInAlertArgs;

	private SmartServiceException(Builder b) {
		super(b.userMessageKey != null ? b.userMessageKey : String.valueOf(b.cause), b.cause);
		this.source = b.source;
		this.userMessageKey = b.userMessageKey;
		this.userMessageArgs = b.userMessageArgs;
		this.causeInAlertArgs = b.causeInAlertArgs;
	}

	public Class<?> getSource() {
		return source;
	}

	/** The user message key, or null when none was given. */
	public String getUserMessageKey() {
		return userMessageKey;
	}

	public Object[] getUserMessageArgs() {
		return userMessageArgs;
	}

	public boolean isCauseInAlertArgs() {
		return causeInAlertArgs;
	}

	public static class Builder {
		private final Class<?> source;
		private final Throwable cause;
		private String userMessageKey;
		private Object[] userMessageArgs = new Object[0];
		private boolean causeInAlertArgs;

		public Builder(Class<?> source, Throwable cause) {
			this.source = source;
			this.cause = cause;
		}

		public Builder userMessage(String key, Object... args) {
			this.userMessageKey = key;
			this.userMessageArgs = args;
			return this;
		}

		public Builder addCauseToAlertMessageArgs() {
			this.causeInAlertArgs = true;
			return this;
		}

		public SmartServiceException build() {
			return new SmartServiceException(this);
		}
	}
}
