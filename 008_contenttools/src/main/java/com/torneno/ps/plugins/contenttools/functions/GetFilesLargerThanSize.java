/*
 * Expression function that collects the IDs of every document under a knowledge center whose size
 * exceeds a threshold. One service call fetches all document children under the knowledge center,
 * and a stream then filters them by size and maps them to IDs.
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

import java.util.Arrays;

import org.apache.log4j.Logger;

@ContentToolsCategory
public class GetFilesLargerThanSize {

	private static final Logger LOG 		= Logger.getLogger(GetFilesLargerThanSize.class);

	@Function
	@DocumentDataType
	public Long[] getFilesLargerThanSize( ServiceContext sc, ContentService cs,
			@Parameter @KnowledgeCenterDataType Long kc,
			@Parameter Long largerThanSize)
					throws AppianException {

		Content[] contentArray = null;
		ContentFilter cf = new ContentFilter(ContentConstants.TYPE_DOCUMENT);
		try {

			// Both inputs are checked before the service call, so a null knowledge center or a
			// null threshold yields an INVALID_VALUE error and no lookup is made.
			if(kc== null || largerThanSize==null) {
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
		// Keeps documents whose size, narrowed to an int, is strictly greater than the threshold:
		// a size of 500 with a threshold of 500 is excluded. Only the IDs are returned, in the
		// name-descending order the service produced.
		return Arrays.stream(contentArray)
				.filter(c -> c.getSize().intValue() > largerThanSize)
				.map(Identity::getId)
				.toArray(Long[]::new);
	}
}
