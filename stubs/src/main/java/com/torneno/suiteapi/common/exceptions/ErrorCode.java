// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.exceptions;

/** Error codes the plug-ins pass to AppianException / AppianRuntimeException. */
public enum ErrorCode {
	GENERIC_ERROR, INVALID_VALUE, INVALID_DOCUMENT, INSUFFICIENT_PRIVILEGES, EE_SYNTAX_ERROR
}
