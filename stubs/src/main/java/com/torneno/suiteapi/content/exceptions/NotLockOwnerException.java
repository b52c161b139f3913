// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class NotLockOwnerException extends AppianException {
	private static final long serialVersionUID = 1L;

	public NotLockOwnerException() {
	}

	public NotLockOwnerException(String message) {
		super(message);
	}

	public NotLockOwnerException(Throwable cause) {
		super(cause);
	}

	public NotLockOwnerException(String message, Throwable cause) {
		super(message, cause);
	}
}
