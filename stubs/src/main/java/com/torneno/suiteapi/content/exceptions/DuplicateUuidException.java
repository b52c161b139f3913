// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class DuplicateUuidException extends AppianException {
	private static final long serialVersionUID = 1L;

	public DuplicateUuidException() {
	}

	public DuplicateUuidException(String message) {
		super(message);
	}

	public DuplicateUuidException(Throwable cause) {
		super(cause);
	}

	public DuplicateUuidException(String message, Throwable cause) {
		super(message, cause);
	}
}
