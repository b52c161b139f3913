/*
 * Returns the value of a constant by evaluating an expression built from its name, giving null for
 * an empty name or one with characters outside letters, digits and underscore.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.process.expression.ExpressionEvaluationException;
import com.torneno.ps.plugins.contenttools.ContentUtilities;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypedValue;

/**
*Function to retrieve Constant value by Constant name.*/
@AppianScriptingFunctionsCategory
public class GetConstantValueByName {
    @Function
    public TypedValue getConstantValueByName(   ProcessDesignService pds,
                                                @Parameter String consName) throws ExpressionEvaluationException{
        // Null or empty input returns null before any validation is run.
        if (consName==null || consName.isEmpty()) {
            return null;
        }
        ContentUtilities.performLengthValidation(consName);
        // only a plain constant name may be placed into the evaluated expression
        if (!consName.matches("[A-Za-z0-9_]+")) {
            // A name such as "MY-CONST" or "a b" yields null rather than an error.
            return null;
        }
        // For example "MAX_SIZE" is evaluated as the expression "cons!MAX_SIZE".
        return pds.evaluateExpression("cons!" + consName);
    }
}
