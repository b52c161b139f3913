/*
 * Replaces the parameter list of an expression rule by pairing the names input with the types
 * input by index, setting them on the rule's current version and saving it as a new version.
 * Arrays of different lengths are rejected before the rule is read. Other failures are logged and
 * returned through errorMessage instead of being thrown, and success becomes true only after the
 * new version is saved.
 */
package com.torneno.ps.plugins.contenttools.services;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.RuleManagement;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RuleDataType;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * This smart service swaps out the parameters of an 
 * expression rule by saving a new version of the rule.
 * Parameter names and types are matched by position.
 *
 */
@RuleManagement
@Order({ "ruleId", "paramNames", "paramTypes" })
public class UpdateExpressionRuleParams extends AppianSmartService {

    private static final Logger LOG = Logger.getLogger(UpdateExpressionRuleParams.class);

    private final ContentService contentService;
    private Long ruleId;
    private String[] paramNames;
    private Integer[] paramTypes;
    private String errorMessage;
    private Boolean success = false;

    public UpdateExpressionRuleParams (ContentService cs) {
        contentService = cs;
    }

    public void run() throws SmartServiceException {
        // The lengths are compared first because the pairing below indexes both arrays by the same
        // position.
        if(paramNames.length != paramTypes.length) {
            errorMessage = "Param types and length must be the same size";
            success = false;
        } else {
            try {
                // The loaded rule is a copy whose parameters are replaced and then saved as a new
                // version.
                FreeformRule newRule = (FreeformRule) contentService.getVersion(ruleId, ContentConstants.VERSION_CURRENT);

                // Builds one NamedTypedValue for each index, widening the type to long: names
                // ["a","b"] with types [3,1] give (a,3) and (b,1). A null type entry fails during
                // unboxing and is caught below.
                NamedTypedValue[] params = IntStream.range(0, paramNames.length)
                     .mapToObj(i -> new NamedTypedValue(paramNames[i], (long) paramTypes[i]))
                     .toArray(NamedTypedValue[]::new); 

                // The whole parameter list is replaced, so any parameter left out of the inputs is
                // dropped from the new version.
                newRule.setParams(params);
                contentService.createVersion(newRule, ContentConstants.UNIQUE_FOR_ALL);
                success = true;
            } catch (Exception e) {
                LOG.error(e);
                errorMessage = e.getMessage();        
            }
        }
    }

    @Input(required = Required.ALWAYS)
    @Name("ruleId")
    @RuleDataType
    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    @Input(required = Required.ALWAYS)
    @Name("paramNames")
    public void setParamNames(String names[]) {
        paramNames = names;
    }

    @Input(required = Required.ALWAYS)
    @Name("paramTypes")
    public void setParamTypes(Integer types[]) {
        paramTypes = types;
    }

    /**
     * @return the errorMessage
     */
    @Name("errorMessage")
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return the success
     */
    @Name("success")
    public Boolean getSuccess() {
        return success;
    }
}
