// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.type.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidTypeException extends AppianException {
	private static final long serialVersionUID = 1L;

	public InvalidTypeException() {
	}

	public InvalidTypeException(String message) {
		super(message);
	}

	public InvalidTypeException(Throwable cause) {
		super(cause);
	}

	public InvalidTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
