/*
 * Replaces the body of an expression rule by loading its current version, setting the new
 * definition text and saving the result as a new version. Failures are not thrown: they are
 * logged, and the message is exposed through the errorMessage output while success stays false.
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

import org.apache.log4j.Logger;

/**
 * This smart service swaps out the definition of an 
 * expression rule by saving a new version of the rule.
 *
 */
@RuleManagement
@Order({ "ruleId", "definition" })
public class UpdateExpressionRuleDefinition extends AppianSmartService {

    private static final Logger LOG = Logger.getLogger(UpdateExpressionRuleDefinition.class);

    private final ContentService contentService;
    private Long ruleId;
    private String definition;
    private String errorMessage;
    // Starts false and becomes true only after the new version is created.
    private Boolean success = false;

    public UpdateExpressionRuleDefinition(ContentService cs) {
        contentService = cs;
    }

    @Override
    public void run() throws SmartServiceException {

        try {
            // If the id does not name a FreeformRule, the cast throws, and the catch below reports
            // it.
            FreeformRule newRule = (FreeformRule) contentService.getVersion(ruleId, ContentConstants.VERSION_CURRENT);
            newRule.setDefinition(definition);
            // The definition is changed only on the in-memory copy; nothing is stored until this
            // call succeeds.
            contentService.createVersion(newRule, ContentConstants.UNIQUE_FOR_ALL);
            success = true;
        } catch (Exception e) {
            LOG.error(e);
            errorMessage = e.getMessage();
        }
    }

    @Input(required = Required.ALWAYS)
    @Name("ruleId")
    @RuleDataType
    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    @Input(required = Required.ALWAYS)
    @Name("definition")
    public void setDefinition(String definition) {
        this.definition = definition;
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
