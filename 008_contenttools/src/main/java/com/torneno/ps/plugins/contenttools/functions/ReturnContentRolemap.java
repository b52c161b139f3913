/*
 * Expression function that reads the security role map of a document or folder and copies it into
 * the ContentSecurityRoleMap type returned to the caller. When the lookup succeeds, viewer, editor
 * and admin users and groups are copied from the directly assigned roles. The inherited fields are
 * filled only when includeInheritance is true, and otherwise keep whatever values the new object
 * starts with.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.ps.plugins.contenttools.ContentToolsCategory;
import com.torneno.ps.plugins.contenttools.pojos.ContentSecurityRoleMap;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentOrFolderDataType;
import com.torneno.suiteapi.type.Type;

import org.apache.log4j.Logger;

@ContentToolsCategory
public class ReturnContentRolemap {

	private static final Logger LOG 		= Logger.getLogger(ReturnContentRolemap.class);

	@Function
	@Type(
			name = "ContentSecurityRoleMap",
			namespace = "com:torneno:ps:plugins:contenttools"
			)
	public ContentSecurityRoleMap returnContentRoleMap(ServiceContext sc, ContentService cs,
			@Parameter @DocumentOrFolderDataType Long docOrFolder,
			@Parameter boolean includeInheritance) {

		ContentSecurityRoleMap rmCdt = null;

		// Any exception is logged and swallowed rather than thrown: a failure before the object is
		// built returns null, and a failure after it returns the object with only the fields set
		// so far.
		try {
			// initialize CDT attribute fields
			rmCdt = new ContentSecurityRoleMap();

			// define role map object to get the role map of content
			ContentRoleMap secMap = cs.getRoleMap(docOrFolder, includeInheritance);

			// Readers, authors and administrators in the role map become viewers, editors and
			// admins in the returned type.
			rmCdt.setViewerUsers(secMap.getReaders());
			rmCdt.setViewerGroups(secMap.getReaderGroups());
			rmCdt.setEditorUsers(secMap.getAuthors());
			rmCdt.setEditorGroups(secMap.getAuthorGroups());
			rmCdt.setAdminUsers(secMap.getAdministrators());
			rmCdt.setAdminGroups(secMap.getAdministratorGroups());

			// when includeInheritance is true, also
			// return combination of the assigned roles and the ones
			// inherited from parent folders
			if(includeInheritance) {
				// The aggregate getters supply the assigned roles combined with those inherited
				// from parent folders; the same includeInheritance flag was passed to getRoleMap
				// above.
				rmCdt.setViewerInheritedUsers(secMap.getAggregateReaders());
				rmCdt.setViewerInheritedGroups(secMap.getAggregateReaderGroups());
				rmCdt.setEditorInheritedUsers(secMap.getAggregateAuthors());
				rmCdt.setEditorInheritedGroups(secMap.getAggregateAuthorGroups());
				rmCdt.setAdminInheritedUsers(secMap.getAggregateAdministrators());
				rmCdt.setAdminInheritedGroups(secMap.getAggregateAdministratorGroups());
			}
		} catch (Exception e) {
			LOG.error("Unable to get user security role map for content ID: " + docOrFolder, e);
		}
		return rmCdt;
	}
}
