// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class HasChildrenException extends AppianException {
	private static final long serialVersionUID = 1L;

	public HasChildrenException() {
	}

	public HasChildrenException(String message) {
		super(message);
	}

	public HasChildrenException(Throwable cause) {
		super(cause);
	}

	public HasChildrenException(String message, Throwable cause) {
		super(message, cause);
	}
}
