/*
 * Expression function that evaluates a rule reference built from a rule name and returns the
 * resulting typed value, or null when the name is null, empty or not made only of letters, digits
 * and underscores.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.process.expression.ExpressionEvaluationException;
import com.torneno.ps.plugins.contenttools.ContentUtilities;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypedValue;

@AppianScriptingFunctionsCategory
public class GetRuleReferenceByName {

	@Function
	public TypedValue getRuleReferenceByName(ProcessDesignService pds, @Parameter String ruleName) throws ExpressionEvaluationException {
		
		if (ruleName != null && !ruleName.isEmpty()){
			ContentUtilities.performLengthValidation(ruleName);

			// only a plain rule name may be appended to the expression
			if (!ruleName.matches("[A-Za-z0-9_]+")) {
				return null;
			}
		
			// For example, ruleName "calc_total" is evaluated as the expression rule!calc_total
			// through the process design service.
			return pds.evaluateExpression("rule!" + ruleName);
		}
		return null;
	}
}
