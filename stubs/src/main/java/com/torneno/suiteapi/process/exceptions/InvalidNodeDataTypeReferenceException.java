// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidNodeDataTypeReferenceException extends AppianException {
	private static final long serialVersionUID = 1L;

	public InvalidNodeDataTypeReferenceException() {
	}

	public InvalidNodeDataTypeReferenceException(String message) {
		super(message);
	}

	public InvalidNodeDataTypeReferenceException(Throwable cause) {
		super(cause);
	}

	public InvalidNodeDataTypeReferenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
