// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.exceptions;

public class StorageLimitException extends AppianException {
	private static final long serialVersionUID = 1L;

	public StorageLimitException() {
	}

	public StorageLimitException(String message) {
		super(message);
	}

	public StorageLimitException(Throwable cause) {
		super(cause);
	}

	public StorageLimitException(String message, Throwable cause) {
		super(message, cause);
	}
}
