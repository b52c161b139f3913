// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class UnsupportedReportSpecificationException extends AppianException {
	private static final long serialVersionUID = 1L;

	public UnsupportedReportSpecificationException() {
	}

	public UnsupportedReportSpecificationException(String message) {
		super(message);
	}

	public UnsupportedReportSpecificationException(Throwable cause) {
		super(cause);
	}

	public UnsupportedReportSpecificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
