// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.exceptions;

import java.util.Arrays;

/** Unchecked counterpart of AppianException. */
public class AppianRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ErrorCode errorCode;

	public AppianRuntimeException(String message) {
		super(message);
		this.errorCode = ErrorCode.GENERIC_ERROR;
	}

	public AppianRuntimeException(ErrorCode errorCode, Object... args) {
		super(errorCode + ": " + Arrays.toString(args), AppianException.firstThrowable(args));
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
