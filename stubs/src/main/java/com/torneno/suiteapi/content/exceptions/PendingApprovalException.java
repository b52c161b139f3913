// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class PendingApprovalException extends AppianException {
	private static final long serialVersionUID = 1L;

	public PendingApprovalException() {
	}

	public PendingApprovalException(String message) {
		super(message);
	}

	public PendingApprovalException(Throwable cause) {
		super(cause);
	}

	public PendingApprovalException(String message, Throwable cause) {
		super(message, cause);
	}
}
