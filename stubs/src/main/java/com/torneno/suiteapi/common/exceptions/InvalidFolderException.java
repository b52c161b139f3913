// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.exceptions;

public class InvalidFolderException extends AppianException {
	private static final long serialVersionUID = 1L;

	public InvalidFolderException() {
	}

	public InvalidFolderException(String message) {
		super(message);
	}

	public InvalidFolderException(Throwable cause) {
		super(cause);
	}

	public InvalidFolderException(String message, Throwable cause) {
		super(message, cause);
	}
}
