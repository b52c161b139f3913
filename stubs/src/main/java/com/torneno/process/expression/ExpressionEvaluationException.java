// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.process.expression;

import com.torneno.suiteapi.common.exceptions.AppianException;

/** Failure while the host evaluates an expression. */
public class ExpressionEvaluationException extends AppianException {
	private static final long serialVersionUID = 1L;

	public ExpressionEvaluationException(String message) {
		super(message);
	}

	public ExpressionEvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
