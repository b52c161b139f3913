/*
 * Deletes one version of a document, using the current version when none is given. run records any
 * failure in errorOccurred and errorTxt. When FailOnError is true, it also turns the failure into
 * a SmartServiceException whose message key depends on the failure type. The four catch blocks run
 * from specific to general, and the finally block raises the exception only after the outputs are
 * set.
 */
package com.torneno.ps.plugins.contenttools.services;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Management")
@Order({"Document", "VersionNumber", "FailOnError"})
public class DeleteContentVersion extends AppianSmartService {
    private final SmartServiceContext smartServiceCtx;
    private final ContentService contentService;
    private static final Logger LOG = Logger.getLogger(DeleteContentVersion.class);
    // Inputs
    private Long document;
    private Long versionNumber;
    // This is a primitive that the setter fills by unboxing; the input's declared default is "1".
    private boolean failOnError;
    // Outputs
    private Boolean errorOccurred;
    private String errorTxt;

    public DeleteContentVersion(SmartServiceContext ssc_, ContentService cs_) {
        smartServiceCtx = ssc_;
        contentService = cs_;
    }

    public void run() throws SmartServiceException {
        // Each catch sets t and errorCode together; on success t stays null, and that is what the
        // finally block checks.
        Throwable t = null;
        String errorCode = "";
        try {
            if (versionNumber == null) {
                // A missing VersionNumber becomes VERSION_CURRENT and is written back to the
                // field, so omitting the input deletes the current version.
                versionNumber = Long.valueOf(ContentConstants.VERSION_CURRENT);
            }

            // intValue keeps only the low 32 bits of the Long version number.
            contentService.deleteVersion(document, versionNumber.intValue(), false);
        } catch (InvalidContentException ice) {
            LOG.error(ice.getMessage(), ice);
            errorOccurred = true;
            errorTxt = "The content provided is invalid: " + ice.getMessage();
            errorCode = "error.content";
            t = ice;
        } catch (InvalidVersionException ive) {
            LOG.error(ive.getMessage(), ive);
            errorOccurred = true;
            errorTxt = "The version provided is invalid: " + ive.getMessage();
            errorCode = "error.version";
            t = ive;
        } catch (PrivilegeException pe) {
            LOG.error(pe.getMessage(), pe);
            errorOccurred = true;
            errorTxt = "This process context does not have permission to delete this version: " + pe.getMessage();
            errorCode = "error.privilege";
            t = pe;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            errorOccurred = true;
            errorTxt = "An error occurred deleting this content: " + e.getMessage();
            errorCode = "error.general";
            t = e;
        } finally {
            // Because this throw comes from finally, the catch block has already set errorOccurred
            // and errorTxt. Example: with FailOnError true, a PrivilegeException produces a
            // SmartServiceException keyed error.privilege with the exception message as its
            // argument. With FailOnError false, run returns normally.
            if (t != null && failOnError) {
                throw createException(t, errorCode, new Object[]{t.getMessage()});
            }
        }
    }

    private SmartServiceException createException(Throwable t, String key, Object... args) {
        // The builder takes this class and the cause, and attaches the message key with its
        // arguments as the user message.
        return new SmartServiceException.Builder(getClass(), t).userMessage(key, args).build();
    }

    public void validate(MessageContainer messages) {
    }

    // Inputs
    @Input(required = Required.ALWAYS)
    @Name("Document")
    @DocumentDataType
    public void setDocument(Long val) {
        document = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("VersionNumber")
    public void setVersionNumber(Long val) {
        versionNumber = val;
    }

    // The default "1" applies when the process supplies no value, which makes failures throw.
    @Input(required = Required.OPTIONAL, defaultValue = "1")
    @Name("FailOnError")
    public void setFailOnError(Boolean val) {
        failOnError = val;
    }

    // Outputs
    @Name("errorOccurred")
    public Boolean getErrorOccurred() {
        return errorOccurred;
    }

    @Name("errorTxt")
    public String getErrorTxt() {
        return errorTxt;
    }
}
