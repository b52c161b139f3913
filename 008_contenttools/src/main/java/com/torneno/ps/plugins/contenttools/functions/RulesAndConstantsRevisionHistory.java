/*
 * Expression function that looks up a rule or constant by UUID and returns its revision history as
 * text built by ContentUtilities. Failures are reported through the returned string rather than
 * thrown, so callers get a message in every error case.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.ps.plugins.contenttools.ContentToolsCategory;
import com.torneno.ps.plugins.contenttools.ContentUtilities;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@ContentToolsCategory
public class RulesAndConstantsRevisionHistory {

	private static final Logger LOG 		= Logger.getLogger(RulesAndConstantsRevisionHistory.class);

	@Function
	public String getContentObjectRevisionHistoryDetails( ContentService cs, @Parameter(required = true) String objectUUID) {

		String objectInformation = "";

		try {
			// trimToEmpty turns a null UUID into an empty string and strips surrounding whitespace
			// before the lookup.
			String uuid = StringUtils.trimToEmpty(objectUUID);

			// retrieve the ID of the object
			Long id = cs.getIdByUuid(uuid);

			// A UUID that the service maps to no ID gets a fixed message instead of a history.
			if (id == null ) {
				return "This UUID does not belong to an existing rule or constant";
			}

			// retrieve the revision history of the object
			objectInformation = ContentUtilities.getRevisionHistory(cs, id);
		} catch (Exception e) {
			LOG.error("Error retrieving the revision history of the object: " + objectUUID, e);
			objectInformation = "Error retrieving the revision history of the object: " + objectUUID;
		} 
		return objectInformation;
	}	
}
