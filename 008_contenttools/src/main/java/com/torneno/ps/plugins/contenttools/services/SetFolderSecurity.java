/*
 * Rebuilds a folder's security role map from per-role user and group inputs and saves it back
 * through the content service. run() validates the folder id, fills one map for users and one for
 * groups from the input people, merges in entries from the folder's current aggregate role map
 * unless overwrite is set, then builds and stores the new ContentRoleMap. These steps share the
 * groupRoles and userRoles fields, so they must run in that order. Each content-service failure
 * becomes a SmartServiceException carrying a message key, the folder id and the running user's
 * name.
 */
package com.torneno.ps.plugins.contenttools.services;

import com.torneno.ps.plugins.contenttools.SetFolderSecurityUtils;
import com.torneno.ps.plugins.contenttools.SingleTypeRoleMap;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.personalization.UserOrGroupDataType;
import com.torneno.suiteapi.process.TypedVariableUtils;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.DocumentManagement;

import java.util.ArrayList;

/**
 * This smart service allows the user to set the security of a folder in Appian.
 * 
 * Users and groups are given per role; unless overwrite is set, the people already in the
 * folder's role map who are not named in any of the inputs keep their current roles.
 * People given in the remove input are left out of the new role map.
 *
 */
@DocumentManagement
public class SetFolderSecurity extends AppianSmartService {
    private final SmartServiceContext smartServiceCtx;
    private final ContentService cs;
    /**
     * Id of the folder to update; it is used both to read the current role map and to write the
     * new one.
     */
    private Long folder;
    /**
     * Decoded user and group lists for each role input; instantiateMaps reads them, so they must
     * be set before run().
     */
    private TypedVariableUtils.People administratorPeople;
    private TypedVariableUtils.People authorPeople;
    private TypedVariableUtils.People readerPeople;
    private TypedVariableUtils.People denyPeople;
    private TypedVariableUtils.People removePeople;
    /**
     * When true, the old role map is ignored and only the people given in the inputs end up on the
     * folder.
     */
    private Boolean overwrite;
    /**
     * Working role maps for groups (Long ids) and users (String names); instantiateMaps rebuilds
     * them on each run and createNewRoleMap may add old entries to them.
     */
    private SingleTypeRoleMap<Long> groupRoles;
    private SingleTypeRoleMap<String> userRoles;
    /**
     * Pseudo-role holding people to exclude; it is filled like the real roles so those people
     * count as named when old entries are filtered.
     */
    private final static String ROLE_REMOVE = "remove";
    /**
     * Message keys passed to SmartServiceException.Builder.userMessage.
     */
    private final static String ERROR_INVALID_FOLDER_ID = "error.invalidfolderid";
    private final static String ERROR_INVALID_ROLEMAP = "error.invalidrolemap";
    private final static String ERROR_INSUFFICIENT_PRIVILEGES = "error.insufficientprivileges";

    public SetFolderSecurity(SmartServiceContext smartServiceCtx, ContentService cs) {
        this.smartServiceCtx = smartServiceCtx;
        this.cs = cs;
    }

    @Override
    public void run() throws SmartServiceException {
        // Validation comes first so a bad id fails before any role map is read or written.
        validateFolderId(folder);
        instantiateMaps();
        ContentRoleMap newRoleMap = createNewRoleMap();
        replaceFolderRoleMap(newRoleMap);
    }

    protected void validateFolderId(Long folderId) throws SmartServiceException {
        try {
            // The current version is fetched only to check that the id exists and names a folder.
            Content contentToCheck = cs.getVersion(folderId, ContentConstants.VERSION_CURRENT);
            // The type check throws inside the try so that its catch below turns a non-folder into
            // the same invalid-folder error as an unknown id.
            if (contentToCheck.getType() != ContentConstants.TYPE_FOLDER){
                throw new InvalidFolderException();
            }
        } catch (PrivilegeException e) {
            // Each failure is reported with the folder id and the running user's name as message
            // arguments.
            throw createException(e, ERROR_INSUFFICIENT_PRIVILEGES, folderId, smartServiceCtx.getUsername());
        } catch (InvalidContentException e) {
            throw createException(e, ERROR_INVALID_FOLDER_ID, folderId, smartServiceCtx.getUsername());
        } catch (InvalidVersionException e) {
            throw createException(e, ERROR_INVALID_FOLDER_ID, folderId, smartServiceCtx.getUsername());
        } catch (InvalidFolderException e) {
            throw createException(e, ERROR_INVALID_FOLDER_ID, folderId, smartServiceCtx.getUsername());
        }
    }

    /**
     * The empty arrays give addToRoleWithoutDupl the element type of the arrays it builds.
     */
    protected void instantiateMaps() {
        groupRoles = new SingleTypeRoleMap<Long>();
        userRoles = new SingleTypeRoleMap<String>();
        groupRoles.addToRoleWithoutDupl("administrators", administratorPeople.getGroups(), new Long[0]);
        userRoles.addToRoleWithoutDupl("administrators", administratorPeople.getUsers(), new String[0]);
        groupRoles.addToRoleWithoutDupl("authors", authorPeople.getGroups(), new Long[0]);
        userRoles.addToRoleWithoutDupl("authors", authorPeople.getUsers(), new String[0]);
        groupRoles.addToRoleWithoutDupl("readers", readerPeople.getGroups(), new Long[0]);
        userRoles.addToRoleWithoutDupl("readers", readerPeople.getUsers(), new String[0]);
        groupRoles.addToRoleWithoutDupl("denyAdministrators", denyPeople.getGroups(), new Long[0]);
        userRoles.addToRoleWithoutDupl("denyAdministrators", denyPeople.getUsers(), new String[0]);
        // People to remove are recorded so they are included in getAllPeople() and are therefore
        // never carried over from the old map.
        groupRoles.addToRoleWithoutDupl(ROLE_REMOVE, removePeople.getGroups(), new Long[0]);
        userRoles.addToRoleWithoutDupl(ROLE_REMOVE, removePeople.getUsers(), new String[0]);
    }

    protected ContentRoleMap createNewRoleMap() throws SmartServiceException {
        ContentRoleMap oldRoleMap = null;
        ContentRoleMap newRoleMap = null;
        try {
            // The aggregate role map is read, and it also supplies the security flags that
            // generateNewContentRoleMap keeps.
            oldRoleMap = cs.getRoleMap(folder, ContentConstants.RM_AGGREGATE);
            
            // Carries over old entries for anyone not named in any input: if readers held users u1
            // and u2 and the authors input names u1, then u2 stays a reader while u1 ends up as an
            // author only.
            if (!overwrite) {
                SingleTypeRoleMap<String> copyUsers = this.getCopyMap(oldRoleMap, userRoles.getAllPeople(), "users", new String[0]);
                // Both the direct and the aggregate actor lists are merged into one copy map, for
                // users and for groups.
                copyUsers = this.appendCopyMap(copyUsers, oldRoleMap, userRoles.getAllPeople(), "aggregateUsers", new String[0]);
                SingleTypeRoleMap<Long> copyGroups = this.getCopyMap(oldRoleMap, groupRoles.getAllPeople(), "groups", new Long[0]);
                copyGroups = this.appendCopyMap(copyGroups, oldRoleMap, groupRoles.getAllPeople(), "aggregateGroups", new Long[0]);
                // Old entries are merged into the input maps only after all filtering, so the
                // input roles take precedence.
                userRoles.copyAllRoles(copyUsers);
                groupRoles.copyAllRoles(copyGroups);
            }

            newRoleMap = generateNewContentRoleMap(oldRoleMap);
        } catch (InvalidContentException e) {
            throw createException(e, ERROR_INVALID_FOLDER_ID, folder, smartServiceCtx.getUsername());
        }

        return newRoleMap;
    }

    /**
     * Starts from an empty map and delegates to appendCopyMap.
     */
    protected <T> SingleTypeRoleMap<T> getCopyMap(ContentRoleMap oldRoleMap, ArrayList<T> currentPeople, String actorType, T[] typeArray) {
        SingleTypeRoleMap<T> copyPeople = new SingleTypeRoleMap<T>();
        return appendCopyMap(copyPeople, oldRoleMap, currentPeople, actorType, typeArray);
    }

    /**
     * For every standard role, adds the old role members who are not in currentPeople to
     * copyPeople and returns that same map.
     */
    protected <T> SingleTypeRoleMap<T> appendCopyMap(SingleTypeRoleMap<T> copyPeople, ContentRoleMap oldRoleMap, ArrayList<T> currentPeople, String actorType, T[] typeArray) {
        for (String roleName : ContentConstants.ROLE_MAP_ROLES) {
            // The cast is unchecked; the caller must pair actorType with the matching T (String
            // for users, Long for groups).
            T[] peopleInRole = (T[]) oldRoleMap.getActorsInRole(roleName, actorType);
            // typeArray sets the element type of the array that difference returns.
            T[] peopleToCopy = SetFolderSecurityUtils.difference(peopleInRole, currentPeople, typeArray);
            copyPeople.addToRole(roleName, peopleToCopy);
        }
        return copyPeople;
    }

    protected ContentRoleMap generateNewContentRoleMap(ContentRoleMap oldRoleMap) {
        ContentRoleMap newRoleMap = new ContentRoleMap();
        // Keeps the old security flags except the bits with values 2 and 4, which the mask 0xF9
        // clears.
        newRoleMap.setSecurity(0xF9 & oldRoleMap.getSecurity());
        // Only the standard roles are written, so the remove pseudo-role never reaches the saved
        // map.
        for (String roleName : ContentConstants.ROLE_MAP_ROLES) {
            newRoleMap.setActorsInRole(roleName, "groups", groupRoles.getRole(roleName));
            newRoleMap.setActorsInRole(roleName, "users", userRoles.getRole(roleName));
        }
        return newRoleMap;
    }

    protected void replaceFolderRoleMap(ContentRoleMap newRoleMap) throws SmartServiceException {
        try {
            // Invalid users or groups in the new map raise a different message key than an invalid
            // folder id.
            cs.setRoleMap(folder, newRoleMap, false);
        } catch (InvalidContentException e) {
            throw createException(e, ERROR_INVALID_FOLDER_ID, folder, smartServiceCtx.getUsername());
        } catch (InvalidUserException e) {
            throw createException(e, ERROR_INVALID_ROLEMAP, folder, smartServiceCtx.getUsername());
        } catch (PrivilegeException e) {
            throw createException(e, ERROR_INSUFFICIENT_PRIVILEGES, folder, smartServiceCtx.getUsername());
        }
    }

    /**
     * Wraps the cause so the original exception stays attached to the error the process sees.
     */
    private SmartServiceException createException(Throwable t, String key, Object... args) {
        return new SmartServiceException.Builder(getClass(), t).userMessage(key, args).build();
    }

    @Input(required = Required.ALWAYS)
    @Name("Folder")
    @FolderDataType
    public void setFolder(Long val) {
        this.folder = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("AdministratorPeople")
    @UserOrGroupDataType
    public void setAdministratorPeople(LocalObject[] administratorPeople) {
        // Each people input is split into its users and groups once, when it is set.
        this.administratorPeople = SetFolderSecurityUtils.decodePeopleObjects(administratorPeople);
    }

    @Input(required = Required.OPTIONAL)
    @Name("AuthorPeople")
    @UserOrGroupDataType
    public void setAuthorPeople(LocalObject[] authorPeople) {
        this.authorPeople = SetFolderSecurityUtils.decodePeopleObjects(authorPeople);
    }

    @Input(required = Required.OPTIONAL)
    @Name("ReaderPeople")
    @UserOrGroupDataType
    public void setReaderPeople(LocalObject[] readerPeople) {
        this.readerPeople = SetFolderSecurityUtils.decodePeopleObjects(readerPeople);
    }

    @Input(required = Required.OPTIONAL)
    @Name("DenyPeople")
    @UserOrGroupDataType
    public void setDenyPeople(LocalObject[] denyPeople) {
        this.denyPeople = SetFolderSecurityUtils.decodePeopleObjects(denyPeople);
    }

    @Input(required = Required.OPTIONAL)
    @Name("RemovePeople")
    @UserOrGroupDataType
    public void setRemovePeople(LocalObject[] removePeople) {
        this.removePeople = SetFolderSecurityUtils.decodePeopleObjects(removePeople);
    }

    @Input(required = Required.ALWAYS)
    @Name("Overwrite")
    public void setOverwrite(Boolean val) {
        // A null value is stored as false, which means old entries are kept.
        this.overwrite = val != null ? val.booleanValue() : false;
    }
}
