// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.exceptions;

import java.util.Arrays;

/** Base of the host's checked exceptions. */
public class AppianException extends Exception {
	private static final long serialVersionUID = 1L;
	private final ErrorCode errorCode;

	public AppianException() {
		this.errorCode = ErrorCode.GENERIC_ERROR;
	}

	public AppianException(String message) {
		super(message);
		this.errorCode = ErrorCode.GENERIC_ERROR;
	}

	public AppianException(Throwable cause) {
		super(cause);
		this.errorCode = ErrorCode.GENERIC_ERROR;
	}

	public AppianException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = ErrorCode.GENERIC_ERROR;
	}

	/** Arguments are the message parts; a Throwable among them becomes the cause. */
	public AppianException(ErrorCode errorCode, Object... args) {
		super(errorCode + ": " + Arrays.toString(args), firstThrowable(args));
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	static Throwable firstThrowable(Object[] args) {
		if (args != null) {
			for (Object a : args) {
				if (a instanceof Throwable) {
					return (Throwable) a;
				}
			}
		}
		return null;
	}
}
