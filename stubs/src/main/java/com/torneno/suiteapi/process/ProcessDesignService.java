// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.type.TypedValue;

/** The host's process design service (process models, expressions). */
public interface ProcessDesignService {
	TypedValue evaluateExpression(String expression);
}
