// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.exceptions;

public class InvalidProcessModelException extends AppianException {
	private static final long serialVersionUID = 1L;

	public InvalidProcessModelException() {
	}

	public InvalidProcessModelException(String message) {
		super(message);
	}

	public InvalidProcessModelException(Throwable cause) {
		super(cause);
	}

	public InvalidProcessModelException(String message, Throwable cause) {
		super(message, cause);
	}
}
