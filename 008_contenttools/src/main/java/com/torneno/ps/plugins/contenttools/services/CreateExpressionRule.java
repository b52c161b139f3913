/*
 * Creates an expression rule inside a folder and registers it with an application. run builds the
 * rule from the inputs, stores it, reads its UUID back from the current version and adds that UUID
 * to the application before saving it. Success becomes true only when every step finishes. Any
 * exception is logged and its message returned instead.
 */
package com.torneno.ps.plugins.contenttools.services;

import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.ApplicationDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.RuleManagement;
import com.torneno.suiteapi.rules.FreeformRule;

import org.apache.log4j.Logger;

@RuleManagement
@Order({ "folderId", "application", "name", "description", "definition" })
public class CreateExpressionRule extends AppianSmartService {
    private static final Logger LOG = Logger.getLogger(CreateExpressionRule.class);

    // Appian Services
    private final ContentService contentService;
    private final ApplicationService applicationService;

    // Inputs
    private Long folderId;
    private Long applicationId;
    private String name;
    private String description;
    private String definition;

    // Outputs
    private String errorMessage;
    // This starts false and is set to true only by the final line of the try block.
    private Boolean success = false;


    public CreateExpressionRule(ApplicationService as, ContentService cs) {
        applicationService = as;
        contentService = cs;
    }

    @Override
    public void run() throws SmartServiceException {
        try {
            //First lets create the Rule
            FreeformRule newRule = new FreeformRule();
            newRule.setName(name);
            newRule.setDescription(description);
            newRule.setDefinition(definition);
            newRule.setParent(folderId);

            // The application step needs a UUID, so the id returned by create is used to read back
            // the current version.
            Long ruleId = contentService.create(newRule, ContentConstants.UNIQUE_FOR_ALL);
            String ruleUuid = contentService.getVersion(ruleId, ContentConstants.VERSION_CURRENT).getUuid();
            
            //Lets add the rule to our Application
            Application application = applicationService.getApplication(applicationId);
            // The rule's UUID is added under type code 39, passed as a single-element array.
            application.addObjectsByType(39L, new String[]{ruleUuid});
            // If saving the application throws, the rule created above remains and success stays
            // false.
            applicationService.save(application);

            // Nothing bad happened along the way, so we're good!
            success = true;
        } catch (Exception e) {
            // Only the exception object is logged; errorMessage carries its message, which may be
            // null for exceptions that have none.
            LOG.error(e);
            errorMessage = e.getMessage();
        }
    }

    @Input(required = Required.ALWAYS)
    @Name("folderId")
    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    @Input(required = Required.ALWAYS)
    @Name("application")
    @ApplicationDataType
    public void setApplicationId(Long applicationId) {
        this.applicationId = applicationId;
    }

    @Input(required = Required.ALWAYS)
    @Name("name")
    public void setName(String name) {
        this.name = name;
    }

    @Input(required = Required.OPTIONAL)
    @Name("description")
    public void setDescription(String description) {
        // This is the only optional input, and a null value is passed through to the rule
        // unchanged.
        this.description = description;
    }

    @Input(required = Required.ALWAYS)
    @Name("definition")
    public void setDefinition(String definition) {
        this.definition = definition;
    }
    
    @Name("errorMessage")
    public String getErrorMessage() {
        return errorMessage;
    }

    @Name("success")
    public Boolean getSuccess() {
        return success;
    }
}
