// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidContentException extends AppianException {
	private static final long serialVersionUID = 1L;

	public InvalidContentException() {
	}

	public InvalidContentException(String message) {
		super(message);
	}

	public InvalidContentException(Throwable cause) {
		super(cause);
	}

	public InvalidContentException(String message, Throwable cause) {
		super(message, cause);
	}
}
