// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.exceptions.ContentExpiredException;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.content.exceptions.NotLockOwnerException;
import com.torneno.suiteapi.content.exceptions.PendingApprovalException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.InputStream;

/**
 * The host's content store: folders, documents (each version a file of its own), rules.
 * Version numbers: 1 (the original, VERSION_ORIGINAL) to n (the current one, also VERSION_CURRENT = -1).
 * Stand-in implementation: standin.StandInContentService.
 */
public interface ContentService {
	/** Creates the item (a document gets an empty file for its first version); returns its id. */
	Long create(Content content, Integer uniqueness) throws InvalidContentException, StorageLimitException,
			PrivilegeException, InsufficientNameUniquenessException, DuplicateUuidException;

	/** Adds a version to the existing item content.getId(), with an empty file for a document. */
	Approval createVersion(Content content, Integer uniqueness) throws InvalidContentException,
			StorageLimitException, PrivilegeException, InsufficientNameUniquenessException,
			DuplicateUuidException, InvalidVersionException, NotLockOwnerException, PendingApprovalException,
			ContentExpiredException;

	/** Creates the document and returns a stream into its file. */
	ContentOutputStream upload(Document document, Integer uniqueness) throws InvalidContentException,
			StorageLimitException, PrivilegeException, InsufficientNameUniquenessException, DuplicateUuidException;

	/**
	 * The version of a document (one element); for a folder, its documents' current versions. With
	 * recordDownload the download counts for the statistics (StatisticsService).
	 */
	Document[] download(Long id, Integer version, Boolean recordDownload) throws InvalidContentException,
			InvalidVersionException, PrivilegeException;

	Content getVersion(Long id, Integer version) throws InvalidContentException, InvalidVersionException,
			PrivilegeException;

	/** The id of the given version (document versions have ids of their own). */
	Long getVersionId(Long id, Integer version) throws InvalidContentException, InvalidVersionException,
			PrivilegeException;

	/** Path of the file of the document (or document version) id. */
	String getInternalFilename(Long id) throws InvalidContentException;

	String getExternalFilename(Long id) throws InvalidContentException;

	InputStream getDocumentInputStream(Long id) throws InvalidContentException;

	/** Reads the size of the document version's file and records it. */
	void setSizeOfDocumentVersion(Long id) throws InvalidContentException;

	Long getParentId(Long id) throws InvalidContentException;

	/** Id of the item with that uuid, or null. */
	Long getIdByUuid(String uuid);

	Long[] getDatatypeIds(Long[] ids) throws InvalidContentException;

	/** Direct children of a folder. */
	Content[] getChildren(Long id, ContentFilter filter, Integer inheritance) throws InvalidContentException;

	Long[] getChildrenIds(Long id, ContentFilter filter, Integer inheritance) throws InvalidContentException;

	/** All descendants of a folder. */
	Long[] getAllChildrenIds(Long id, ContentFilter filter, Integer inheritance) throws InvalidContentException;

	ResultPage getChildrenPaging(Long id, ContentFilter filter, Integer inheritance, int startIndex, int batchSize,
			Integer sortColumn, Integer sortOrder) throws InvalidContentException, InvalidTypeMaskException;

	ResultPage getAllChildrenPaging(Long id, ContentFilter filter, Integer inheritance, int startIndex,
			int batchSize, Integer sortColumn, Integer sortOrder) throws InvalidContentException, InvalidTypeMaskException;

	/** Inactive (deactivated) items under a folder, a page of them. */
	ResultPage getInactivePaging(Long id, ContentFilter filter, int startIndex, int batchSize, Integer sortColumn,
			Integer sortOrder) throws InvalidContentException, InvalidTypeMaskException;

	/** Every version of every item under a folder, a page of them. */
	ResultPage getAllChildrenAndVersionsPaging(Long id, ContentFilter filter, int startIndex, int batchSize,
			Integer sortColumn, Integer sortOrder) throws InvalidContentException, InvalidTypeMaskException;

	/** The given version of each of the items, a page of them. */
	ResultPage getVersionsPaging(Long[] ids, Integer version, int startIndex, int batchSize, Integer sortColumn, Integer sortOrder)
			throws InvalidContentException, InvalidVersionException, PrivilegeException;

	/** All versions of one item, a page of them. */
	ResultPage getAllVersionsPaging(Long id, int startIndex, int batchSize, Integer sortColumn, Integer sortOrder)
			throws InvalidContentException;

	/** Items under root whose attribute matches "attribute:value". */
	Long[] queryIdsByRoot(Long root, String query, ContentFilter filter) throws InvalidContentException,
			InvalidTypeMaskException;

	/** Saves the listed columns of content onto the stored item. */
	void updateFields(Content content, Integer[] columns, Integer uniqueness) throws InvalidContentException,
			PrivilegeException, InsufficientNameUniquenessException;

	void delete(Long id, Boolean archive) throws InvalidContentException, PrivilegeException, HasChildrenException;

	void delete(Long[] ids, Boolean archive) throws InvalidContentException, PrivilegeException,
			HasChildrenException;

	void deleteVersion(Long id, Integer version, Boolean archive) throws InvalidContentException,
			InvalidVersionException, PrivilegeException;

	void deleteVersions(Long id, Integer[] versions, Boolean archive) throws InvalidContentException,
			InvalidVersionException, PrivilegeException;

	void deactivate(Long id, Boolean archive) throws InvalidContentException, PrivilegeException;

	void reactivate(Long id) throws InvalidContentException, PrivilegeException;

	/**
	 * The item's role map: its own actors (RM_EXPLICIT), or with RM_AGGREGATE also each role's actors
	 * with what it inherits from the parent (the aggregate* actor types).
	 */
	ContentRoleMap getRoleMap(Long id, Boolean aggregate) throws InvalidContentException;

	/** Replaces the item's role map; users who do not exist are refused. */
	void setRoleMap(Long id, ContentRoleMap roleMap, Boolean replace) throws InvalidContentException,
			InvalidUserException, PrivilegeException;
}
