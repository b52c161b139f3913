// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidTypeMaskException extends AppianException {
	private static final long serialVersionUID = 1L;

	public InvalidTypeMaskException() {
	}

	public InvalidTypeMaskException(String message) {
		super(message);
	}

	public InvalidTypeMaskException(Throwable cause) {
		super(cause);
	}

	public InvalidTypeMaskException(String message, Throwable cause) {
		super(message, cause);
	}
}
