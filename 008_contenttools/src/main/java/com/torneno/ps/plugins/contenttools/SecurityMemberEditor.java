package com.torneno.ps.plugins.contenttools;

import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Edits content role maps: removes members from explicit roles, or resets objects so they inherit
 * security from their parent.
 */
public class SecurityMemberEditor {

	/* [Logging] */
	private static final Logger LOG = Logger.getLogger(SecurityMemberEditor.class);

	/**
	 * Changes the given roleMap in place and returns it. Users are matched by string id and groups
	 * by id. Each remove drops only the first matching entry in a role.
	 */
	public ContentRoleMap generateRoleMapWithoutGivenMembers(ContentRoleMap roleMap, LocalObject[] membersToRemove) {

		List<String> newAdministratorsRoleMap = new ArrayList<String>(Arrays.asList(roleMap.getAdministrators()));
		List<String> newReadersRoleMap = new ArrayList<String>(Arrays.asList(roleMap.getReaders()));
		List<String> newAuthorsRoleMap = new ArrayList<String>(Arrays.asList(roleMap.getAuthors()));

		List<Long> newAdministratorGroups = new ArrayList<Long>(Arrays.asList(roleMap.getAdministratorGroups()));
		List<Long> newReaderGroups = new ArrayList<Long>(Arrays.asList(roleMap.getReaderGroups()));
		List<Long> newAuthorGroups = new ArrayList<Long>(Arrays.asList(roleMap.getAuthorGroups()));

		/* If all roles are empty, then the object is inheriting from the parent */
		if (isEmptyRoleMap(newAdministratorsRoleMap.size(), newReadersRoleMap.size(), newAuthorsRoleMap.size(), newAdministratorGroups.size(),
				newReaderGroups.size(), newAuthorGroups.size())) {
			LOG.debug("This object is inheriting the security from the parent. No changes will be done");
			return roleMap;
		}

		/*
		 * Remove each given user or group from every role of the role map
		 */

		for (LocalObject userOrGroup : membersToRemove) {
			LOG.debug("User Or Group LocalObject To Remove: " + userOrGroup);

			// Members that are neither users nor groups are skipped.
			if (userOrGroup.getType().equals(ObjectTypeMapping.TYPE_USER)) {

				LOG.debug("Removing user: " + userOrGroup.getStringId() + " from object role map");

				/* Remove user from administrators */
				newAdministratorsRoleMap.remove(userOrGroup.getStringId());

				/* Remove user from readers */
				newReadersRoleMap.remove(userOrGroup.getStringId());

				/* Remove user from authors */
				newAuthorsRoleMap.remove(userOrGroup.getStringId());

				LOG.debug("Removed user: " + userOrGroup.getStringId() + " from object role map");
			} else if (userOrGroup.getType().equals(ObjectTypeMapping.TYPE_GROUP)) {

				LOG.debug("Removing group: " + userOrGroup.getId() + " from object role map");

				newAdministratorGroups.remove(userOrGroup.getId());
				newReaderGroups.remove(userOrGroup.getId());
				newAuthorGroups.remove(userOrGroup.getId());

				LOG.debug("Removed group: " + userOrGroup.getId() + " from object role map");
			}
		}

		/* Disable "inherit from parent object" */
		ContentRole[] contentRoles = roleMap.getRoles();
		for (int i = 0; i < contentRoles.length; i++) {
			contentRoles[i].setInherit(false);
		}
		roleMap.setRoles(contentRoles);

		/* Update role map with removed users and groups */
		roleMap.setActorsInRole("administrators", "users", newAdministratorsRoleMap.toArray(new String[0]));
		roleMap.setActorsInRole("readers", "users", newReadersRoleMap.toArray(new String[0]));
		roleMap.setActorsInRole("authors", "users", newAuthorsRoleMap.toArray(new String[0]));

		roleMap.setActorsInRole("administrators", "groups", newAdministratorGroups.toArray(new Long[0]));
		roleMap.setActorsInRole("readers", "groups", newReaderGroups.toArray(new Long[0]));
		roleMap.setActorsInRole("authors", "groups", newAuthorGroups.toArray(new Long[0]));

		return roleMap;

	}

	/**
	 * For each id: writes a fresh role map, resets the security column and, if approval is
	 * required, re-applies that flag. A failure stops the loop, and ids already processed keep
	 * their changes.
	 */
	public void setInheritSecurityFromParent(ContentService cs, Long[] contentIds) throws InvalidContentException, InvalidVersionException,
			PrivilegeException, InvalidUserException, IllegalRecursionException, DuplicateUuidException, InsufficientNameUniquenessException {

		// Unboxing means a null element in contentIds throws.
		for (long contentId : contentIds) {

            Content content = cs.getVersion(contentId, ContentConstants.VERSION_CURRENT);

			/* Reset the security type of the object */
			content.setSecurity(14);

			cs.setRoleMap(contentId, resetContentSecurityRoleMap(), true);
			// The role map is fetched only when debug is on, so no extra service call is made
			// otherwise.
			if (LOG.isDebugEnabled()) {
				LOG.debug("Original role map for document: " + contentId + "\n"
						+ cs.getRoleMap(Long.valueOf(contentId), ContentConstants.RM_EXPLICIT));
			}

			cs.updateFields(content, new Integer[] { ContentConstants.COLUMN_SECURITY }, ContentConstants.UNIQUE_NONE);

			/*
			 * The following lines or logic is used to set the object "requires approval changes (optional)" switch to re-apply the current value so that
			 * any object with the previously mentioned setting enabled does not automatically inherit the parent's security settings when the
			 * folder/object's is not explicitly "explicitly inherit from parent" by using "Set Document Security" or "Set Folder Security" OOTB functions
			 */
			if (content.getChangesRequireApproval()) {

				LOG.debug("Currently the content object " + content.getDisplayName() + " has approval required set to: "
						+ content.getChangesRequireApproval() + ". Same value will be re-applied");

				/* Re-apply the approval requirement flag */
				content.addSecurity(1);

				cs.updateFields(content, new Integer[] { ContentConstants.COLUMN_CHANGES_REQUIRE_APPROVAL, ContentConstants.COLUMN_SECURITY },
						ContentConstants.UNIQUE_NONE);

			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("New role map (inherited) for document: " + contentId + "\n"
						+ cs.getRoleMap(Long.valueOf(contentId), ContentConstants.RM_EXPLICIT));
			}
		}

	}

	/**
	 * Only the user "Administrator" is an administrator; authors and readers are empty.
	 */
	private ContentRoleMap resetContentSecurityRoleMap() {
		ContentRoleMap contentRoleMap = new ContentRoleMap();
		contentRoleMap.addAdministrators(new String[] { "Administrator" });
		contentRoleMap.addAuthors(new String[0]);
		contentRoleMap.addReaders(new String[0]);

		return contentRoleMap;
	}

	/**
	 * True when every count is zero, and also when no counts are passed.
	 */
	private static boolean isEmptyRoleMap(Integer... membersInRole) {
		for (int role : membersInRole) {
			if (role > 0)
				return false;
		}
		return true;
	}

}
