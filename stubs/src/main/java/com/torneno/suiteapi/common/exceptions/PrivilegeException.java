// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends AppianException {
	private static final long serialVersionUID = 1L;

	public PrivilegeException() {
	}

	public PrivilegeException(String message) {
		super(message);
	}

	public PrivilegeException(Throwable cause) {
		super(cause);
	}

	public PrivilegeException(String message, Throwable cause) {
		super(message, cause);
	}
}
