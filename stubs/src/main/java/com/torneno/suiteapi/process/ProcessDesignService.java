// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process;

import com.torneno.process.expression.ExpressionEvaluationException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.exceptions.InvalidNodeDataTypeReferenceException;
import com.torneno.suiteapi.type.TypedValue;

/** The host's process design service (process models, expressions). */
public interface ProcessDesignService {
	/** Stand-in: evaluates a constant reference cons!NAME or a rule reference rule!NAME. */
	TypedValue evaluateExpression(String expression) throws ExpressionEvaluationException;

	ProcessModel getProcessModelByUuid(String uuid) throws InvalidProcessModelException, PrivilegeException,
			InvalidNodeDataTypeReferenceException;
}
