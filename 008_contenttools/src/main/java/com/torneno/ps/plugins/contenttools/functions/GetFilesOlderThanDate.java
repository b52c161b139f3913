/*
 * Expression function that returns the IDs of every document under a knowledge center last updated
 * before a given date. One service call fetches all document children, and a stream filters them
 * by update timestamp and maps them to IDs.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.ps.plugins.contenttools.ContentToolsCategory;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.Identity;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.KnowledgeCenterDataType;

import java.sql.Date;
import java.util.Arrays;

import org.apache.log4j.Logger;

@ContentToolsCategory
public class GetFilesOlderThanDate {

	private static final Logger LOG 		= Logger.getLogger(GetFilesOlderThanDate.class);

	@Function
	@DocumentDataType
	public Long[] getFilesOlderThanDate( ServiceContext sc, ContentService cs,
			@Parameter @KnowledgeCenterDataType Long kc,
			@Parameter Date olderThanDate)
					throws AppianException {

		Content[] contentArray = null;
		ContentFilter cf = new ContentFilter(ContentConstants.TYPE_DOCUMENT);
		try {

			// Only the knowledge center is checked for null here; a missing one is reported as
			// INVALID_VALUE before any service call is made.
			if(kc==null) {
				throw new AppianException(ErrorCode.INVALID_VALUE, new IllegalArgumentException("Invalid function parameter: Parameter Cannot be Null "));
			}
			
			contentArray=(Content[]) cs.getAllChildrenPaging(kc,
					cf,
					0,
					0,
					-1,
					ContentConstants.COLUMN_NAME,
					Constants.SORT_ORDER_DESCENDING
					).getResults();
		}catch (InvalidContentException e) {
			throw e;
		} catch (InvalidTypeMaskException e) {
			throw e;
		}
		// before() is strict, so a document updated exactly at olderThanDate is left out; the
		// resulting IDs keep the service's name-descending order.
		return Arrays.stream(contentArray)
				.filter(c -> c.getUpdatedTimestamp().before(olderThanDate))
				.map(Identity::getId)
				.toArray(Long[]::new);
	}
}
