/*
 * Makes each listed folder take its security from its parent. run rejects a null or empty folder
 * id array with the error.emptyArrayException message. Otherwise it hands the content service and
 * the full array to SecurityMemberEditor.setInheritSecurityFromParent. The ids arrive through the
 * Folder input setter and the content service through the constructor. Invalid content, version or
 * user, privilege, recursion, duplicate UUID and name uniqueness exceptions from the editor each
 * become a SmartServiceException with their own user message key.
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
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Management")
public class InheritedSecuritySetterForFolder extends AppianSmartService {
    private static final Logger LOG = Logger.getLogger(InheritedSecuritySetterForFolder.class);

    private final ContentService cs;

    /**
     * Ids of the folders to update, set by setFolder before run.
     */
    private Long[] folders;

    @Override
    public void run() throws SmartServiceException {

        SecurityMemberEditor securityMemberEditor = new SecurityMemberEditor();

        try {
            // Because length cannot be negative, this catches only null and a zero-length array.
            // For example, {} fails here while {7, 8} is passed on unchanged.
            if ( folders == null || folders.length <= 0 ){
                LOG.error("An empty array of content objects have been passed");
                // The InvalidContentException serves only as the cause. The message shown uses the
                // empty-array key.
                throw createException (new InvalidContentException("No content objects have been passed"), "error.emptyArrayException");
            }
            else {
                // All folder ids are handled in this single editor call.
                securityMemberEditor.setInheritSecurityFromParent(cs, folders);
                LOG.debug("Inherited the security from the parent for given folders");
            }
        } catch (InvalidContentException e) {
            // Each handler prints the stack trace and then rethrows a SmartServiceException whose
            // key names the caught exception type.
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
     * The content service kept here is the one run passes to the editor.
     */
    public InheritedSecuritySetterForFolder(ContentService cs) {
        super();
        this.cs = cs;
    }

    @Input (required = Required.ALWAYS)
    @Name ("Folder")
    @FolderDataType
    public void setFolder(Long[] val) {
        this.folders = val;
    }

    /**
     * Wraps the cause with this class and the given key. The args are always empty, because every
     * caller passes only a key.
     */
    private SmartServiceException createException (Throwable t, String key, Object... args) {
        return new SmartServiceException.Builder (getClass() ,t).userMessage (key, args).build();
    }
}
