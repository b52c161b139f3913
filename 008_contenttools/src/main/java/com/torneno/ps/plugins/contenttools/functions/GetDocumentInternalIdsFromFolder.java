/*
 * Platform expression function that lists the documents in a folder, either only its direct
 * children or every descendant, and returns them as content objects. The chosen child-ID lookup
 * feeds straight into a versioned fetch of original versions, sorted by name in descending order,
 * so the result order comes from the service, not from this code. Privilege failures during the
 * fetch become an insufficient-privileges error, while invalid version, content and type-mask
 * errors are rethrown unchanged.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.ps.plugins.contenttools.ContentToolsCategory;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;

import org.apache.log4j.Logger;

@ContentToolsCategory
public class GetDocumentInternalIdsFromFolder {

	private static final Logger LOG 		= Logger.getLogger(GetDocumentInternalIdsFromFolder.class);

	@Function
	@DocumentDataType
	public Content[] getDocumentInternalIdsFromFolder(
			ServiceContext sc,
			ContentService cs,
			@Parameter @FolderDataType Long rootFolder,
			@Parameter Boolean recursiveSearch)
					throws AppianException {

		Content[] contentArray = null;

		LOG.debug("Fetching a list of all documents for folder ID " + rootFolder);

		try {

			// Auto-unboxing means recursiveSearch must be non-null; true walks every descendant
			// through getAllChildrenIds, false only the folder's direct children through
			// getChildrenIds.
			if (recursiveSearch) {
				try {
					contentArray = (Content[]) cs.getVersionsPaging(cs.getAllChildrenIds(rootFolder,
							ContentFilter.DOCUMENTS,
							4)
							,ContentConstants.VERSION_ORIGINAL
							,0
							,-1
							,ContentConstants.COLUMN_NAME
							,Constants.SORT_ORDER_DESCENDING
							).getResults();
				} catch (InvalidVersionException e) {
					throw e;
				} catch (PrivilegeException e) {
					// A privilege failure is rethrown as INSUFFICIENT_PRIVILEGES with the original
					// exception attached.
					throw new AppianException(ErrorCode.INSUFFICIENT_PRIVILEGES,
							new Object[] {"User does not have permissions to access this document or version", e });
				}
			}
			else {
				try {
					// Same versioned fetch as the recursive branch, with only the ID lookup
					// different, so a change to the fetch arguments has to be made in both
					// branches to keep them in step.
					contentArray = (Content[]) cs.getVersionsPaging(cs.getChildrenIds(rootFolder,
							ContentFilter.DOCUMENTS,
							4)
							,ContentConstants.VERSION_ORIGINAL
							,0
							,-1
							,ContentConstants.COLUMN_NAME
							,Constants.SORT_ORDER_DESCENDING
							).getResults();
				} catch (InvalidVersionException e) {
					throw e;
				} catch (PrivilegeException e) {
					throw new AppianException(ErrorCode.INSUFFICIENT_PRIVILEGES,
							new Object[] {"User does not have permissions to access this document or version", e });
				}
			}
		} catch (InvalidContentException e) {
			// Content and type-mask errors reach the caller as they are.
			throw e;
		} catch (InvalidTypeMaskException e) {
			throw e;
		}

		// Reaching this line means one of the two fetches returned without throwing, so
		// contentArray holds the service result; its length is logged only at debug level.
		LOG.debug("Found number of documents: " + contentArray.length);

		return contentArray;
	}
}
