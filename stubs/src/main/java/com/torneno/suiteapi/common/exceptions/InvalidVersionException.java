// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.exceptions;

public class InvalidVersionException extends AppianException {
	private static final long serialVersionUID = 1L;

	public InvalidVersionException() {
	}

	public InvalidVersionException(String message) {
		super(message);
	}

	public InvalidVersionException(Throwable cause) {
		super(cause);
	}

	public InvalidVersionException(String message, Throwable cause) {
		super(message, cause);
	}
}
