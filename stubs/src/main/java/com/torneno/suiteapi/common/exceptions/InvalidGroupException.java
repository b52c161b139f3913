// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.exceptions;

public class InvalidGroupException extends AppianException {
	private static final long serialVersionUID = 1L;

	public InvalidGroupException() {
	}

	public InvalidGroupException(String message) {
		super(message);
	}

	public InvalidGroupException(Throwable cause) {
		super(cause);
	}

	public InvalidGroupException(String message, Throwable cause) {
		super(message, cause);
	}
}
