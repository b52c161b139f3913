// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class ContentExpiredException extends AppianException {
	private static final long serialVersionUID = 1L;

	public ContentExpiredException() {
	}

	public ContentExpiredException(String message) {
		super(message);
	}

	public ContentExpiredException(Throwable cause) {
		super(cause);
	}

	public ContentExpiredException(String message, Throwable cause) {
		super(message, cause);
	}
}
