// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.exceptions;

public class InvalidDocumentException extends AppianException {
	private static final long serialVersionUID = 1L;

	public InvalidDocumentException() {
	}

	public InvalidDocumentException(String message) {
		super(message);
	}

	public InvalidDocumentException(Throwable cause) {
		super(cause);
	}

	public InvalidDocumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
