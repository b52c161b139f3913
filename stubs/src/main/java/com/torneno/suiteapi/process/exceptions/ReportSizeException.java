// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class ReportSizeException extends AppianException {
	private static final long serialVersionUID = 1L;

	public ReportSizeException() {
	}

	public ReportSizeException(String message) {
		super(message);
	}

	public ReportSizeException(Throwable cause) {
		super(cause);
	}

	public ReportSizeException(String message, Throwable cause) {
		super(message, cause);
	}
}
