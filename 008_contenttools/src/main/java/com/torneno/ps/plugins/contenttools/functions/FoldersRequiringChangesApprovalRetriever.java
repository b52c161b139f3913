/*
 * Returns the ids of folders under a knowledge center whose changes require approval. It fetches
 * folders under that root as one result page sorted by name descending, keeps those flagged by
 * getChangesRequireApproval, and maps them to ids in the same order. Content-service errors are
 * logged and rethrown wrapped in AppianException.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.ps.plugins.contenttools.ContentToolsCategory;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.Identity;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.knowledge.KnowledgeCenterDataType;

import java.util.Arrays;

import org.apache.log4j.Logger;

@ContentToolsCategory
public class FoldersRequiringChangesApprovalRetriever {
	private static final Logger LOG = Logger.getLogger(FoldersRequiringChangesApprovalRetriever.class);
	
	@Function
	@FolderDataType
	public Long[] GetFoldersRequiringChangesApproval(ServiceContext sc, ContentService cs, 
			@Parameter @KnowledgeCenterDataType Long knowledgeCenter) throws AppianException {
		// The filter gives only a type with no subtype, so every folder subtype is included.
		ContentFilter cf = new ContentFilter(ContentConstants.TYPE_FOLDER);
		try {
			Content[] allFolders = (Content[]) cs.getAllChildrenPaging(knowledgeCenter, cf,
																		0,
																		0,
																		-1,
																	    ContentConstants.COLUMN_NAME,
																	    Constants.SORT_ORDER_DESCENDING
					                                                    ).getResults();
			// Ids keep the page's name-descending order; if no folder is flagged the result is an
			// empty array.
			return Arrays.stream(allFolders)
					.filter(Content::getChangesRequireApproval)
					.map(Identity::getId)
					.toArray(Long[]::new);
		} catch (InvalidContentException e) {
			// Only the message is logged, while the wrapped exception keeps the full cause.
			LOG.error( e.getMessage());
			throw new AppianException(e);
		} catch (InvalidTypeMaskException e) {
			LOG.error( e.getMessage());
			throw new AppianException(e);
		}

	}
}
