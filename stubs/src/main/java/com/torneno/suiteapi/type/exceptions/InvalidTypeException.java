// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.type.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

/**
 * Unchecked: 004's ExcelHelperUtils lets it pass through a method that does not declare it.
 */
public class InvalidTypeException extends AppianRuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidTypeException() {
		super((String) null);
	}

	public InvalidTypeException(String message) {
		super(message);
	}

	public InvalidTypeException(Throwable cause) {
		this(cause == null ? null : cause.toString(), cause);
	}

	public InvalidTypeException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
