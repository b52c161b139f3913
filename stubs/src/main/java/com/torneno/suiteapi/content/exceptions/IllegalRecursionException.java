// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class IllegalRecursionException extends AppianException {
	private static final long serialVersionUID = 1L;

	public IllegalRecursionException() {
	}

	public IllegalRecursionException(String message) {
		super(message);
	}

	public IllegalRecursionException(Throwable cause) {
		super(cause);
	}

	public IllegalRecursionException(String message, Throwable cause) {
		super(message, cause);
	}
}
