// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InsufficientNameUniquenessException extends AppianException {
	private static final long serialVersionUID = 1L;

	public InsufficientNameUniquenessException() {
	}

	public InsufficientNameUniquenessException(String message) {
		super(message);
	}

	public InsufficientNameUniquenessException(Throwable cause) {
		super(cause);
	}

	public InsufficientNameUniquenessException(String message, Throwable cause) {
		super(message, cause);
	}
}
