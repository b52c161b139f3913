// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class ReportComplexityException extends AppianException {
	private static final long serialVersionUID = 1L;

	public ReportComplexityException() {
	}

	public ReportComplexityException(String message) {
		super(message);
	}

	public ReportComplexityException(Throwable cause) {
		super(cause);
	}

	public ReportComplexityException(String message, Throwable cause) {
		super(message, cause);
	}
}
