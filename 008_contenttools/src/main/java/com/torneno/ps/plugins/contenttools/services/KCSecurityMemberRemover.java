/*
 * Removes users or groups from the role map of one knowledge center. run reads the knowledge
 * center's role map with RM_EXPLICIT and has
 * SecurityMemberEditor.generateRoleMapWithoutGivenMembers produce a new map from it and the
 * configured members. It then stores that map on the same knowledge center with setRoleMap. The
 * knowledge center id and members come from the input setters. Privilege, content and user
 * exceptions become a SmartServiceException with a matching user message key.
 */
package com.torneno.ps.plugins.contenttools.services;

import com.torneno.ps.plugins.contenttools.SecurityMemberEditor;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.KnowledgeCenterDataType;
import com.torneno.suiteapi.personalization.UserOrGroupDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import org.apache.log4j.Logger;

/**
 * Smart Service to remove users or groups from the security of a knowledge center
 * @see SecurityMemberEditor
 *
 */
@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Management")
public class KCSecurityMemberRemover extends AppianSmartService {
    private static final Logger LOG = Logger.getLogger(KCSecurityMemberRemover.class);
    /**
     * Content service for reading and writing the role map, set once by the constructor.
     */
    private final ContentService  cs;
    private Long knowledgeCenter;
    /**
     * Users or groups handed to the editor, set through the MemberToRemove input.
     */
    private LocalObject[] membersToRemove;

    @Override
    public void run () throws SmartServiceException {
        // Reading, editing and writing sit in one try block, so if getRoleMap fails nothing is
        // written.
        try {
            ContentRoleMap roleMap = cs.getRoleMap (knowledgeCenter, ContentConstants.RM_EXPLICIT);
            SecurityMemberEditor securityMemberRemover = new SecurityMemberEditor();

            LOG.debug("Setting the new role map");
            cs.setRoleMap (knowledgeCenter,
                    securityMemberRemover.generateRoleMapWithoutGivenMembers(roleMap, membersToRemove), true);
            LOG.debug("New role map set");
        } catch (PrivilegeException e) {
            // Each handler prints the stack trace before rethrowing as a SmartServiceException
            // whose key matches the caught type, so the process sees a user message rather than
            // the checked exception.
            e.printStackTrace();
            throw createException (e, "error.privilegeException");
        } catch (InvalidContentException e) {
            e.printStackTrace();
            throw createException (e, "error.invalidContentException");
        } catch (InvalidUserException e) {
            e.printStackTrace();
            throw createException (e, "error.invalidUserException");
        }
    }

    public KCSecurityMemberRemover (SmartServiceContext smartServiceCtx, ContentService cs) {
        this.cs = cs;
    }

    @Input (required = Required.ALWAYS)
    @Name ("KnowledgeCenter")
    @KnowledgeCenterDataType
    public void setKnowledgeCenter (Long val) {
        this.knowledgeCenter = val;
    }

    @Input (required = Required.ALWAYS)
    @Name ("MemberToRemove")
    @UserOrGroupDataType
    public void setMemberToRemove (LocalObject[] val) {
        this.membersToRemove = val;
    }

    /**
     * Builds the exception from this class, the cause and a user message key. Callers here never
     * pass args.
     */
    private SmartServiceException createException (Throwable t, String key, Object... args) {
        return new SmartServiceException.Builder (getClass() ,t).userMessage (key, args).build();
    }
}
