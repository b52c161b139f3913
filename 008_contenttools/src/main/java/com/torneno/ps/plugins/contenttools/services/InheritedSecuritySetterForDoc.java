/*
 * Makes each listed document take its security from its parent. run first checks that the document
 * id array is neither null nor empty. It then passes the content service and the whole array to
 * SecurityMemberEditor.setInheritSecurityFromParent. The array comes from the documents input
 * setter and the content service from the constructor. A null or empty array fails with the
 * error.emptyArrayException message. Each checked exception the editor call can raise (invalid
 * content, version or user, privilege, recursion, duplicate UUID, name uniqueness) maps to its own
 * user message key in a SmartServiceException.
 */
package com.torneno.ps.plugins.contenttools.services;

import com.torneno.ps.plugins.contenttools.SecurityMemberEditor;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Management")
public class InheritedSecuritySetterForDoc extends AppianSmartService {
    private static final Logger LOG = Logger.getLogger(InheritedSecuritySetterForDoc.class);

    private final ContentService cs;

    /**
     * Ids of the documents to update, null until setDocuments has run.
     */
    private Long[] documents;

    @Override
    public void run() throws SmartServiceException {

        SecurityMemberEditor securityMemberEditor = new SecurityMemberEditor();

        try {
            // An array length is never negative, so this matches exactly null and the zero-length
            // array. For example, {} stops here while {42} goes on to the editor.
            if ( documents == null || documents.length <= 0 ){
                LOG.error("An empty array of content objects have been passed");
                // The InvalidContentException is only created to serve as the cause, so the user
                // sees the empty-array key rather than the invalid-content key.
                throw createException (new InvalidContentException("No content objects have been passed"), "error.emptyArrayException");
            }
            else {
                // The whole array goes to the editor in one call, not one document at a time.
                securityMemberEditor.setInheritSecurityFromParent(cs, documents);
                LOG.debug("Inherited the security from the parent for given documents");
            }
        } catch (InvalidContentException e) {
            // Every handler from here on prints the stack trace and rethrows with a key named
            // after the caught exception type.
            e.printStackTrace();
            throw createException (e, "error.invalidContentException");
        }
        catch (InvalidVersionException e) {
            e.printStackTrace();
            throw createException (e, "error.invalidVersionException");
        }
        catch (PrivilegeException e) {
            e.printStackTrace();
            throw createException (e, "error.privilegeException");
        }
        catch (InvalidUserException e) {
            e.printStackTrace();
            throw createException (e, "error.invalidUserException");
        }
        catch (IllegalRecursionException e) {
            e.printStackTrace();
            throw createException (e, "error.illegalRecursionException");
        }
        catch (DuplicateUuidException e) {
            e.printStackTrace();
            throw createException (e, "error.duplicateUuidException");
        }
        catch (InsufficientNameUniquenessException e) {
            e.printStackTrace();
            throw createException (e, "error.insufficientNameUniquenessException");
        }
    }


    /**
     * The service stored here is the one later handed to the editor in run.
     */
    public InheritedSecuritySetterForDoc(ContentService cs) {
        super();
        this.cs = cs;
    }

    @Input (required = Required.ALWAYS)
    @Name ("documents")
    @DocumentDataType
    public void setDocuments(Long[] val) {
        this.documents = val;
    }

    /**
     * Builds the SmartServiceException from this class, the cause and a message key. No caller
     * passes extra args.
     */
    private SmartServiceException createException (Throwable t, String key, Object... args) {
        return new SmartServiceException.Builder (getClass() ,t).userMessage (key, args).build();
    }
}
