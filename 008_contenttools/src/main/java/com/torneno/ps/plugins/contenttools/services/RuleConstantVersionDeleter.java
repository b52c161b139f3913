/*
 * Deletes older versions of rule content in the given folders. run lists the rule children of each
 * folder, sorted by version id descending. For each rule it picks the version numbers between
 * version 1 and the newest keepVersions versions, optionally narrows them to versions created
 * before oldestAge, and calls deleteVersions. validate rejects keepVersions below 3. A failed
 * deletion is logged and the loop goes on. Any other exception is logged and ends run without
 * throwing.
 */
package com.torneno.ps.plugins.contenttools.services;

import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Deletes old versions of the rules and constants in the given folders
 */
@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Management")
public class RuleConstantVersionDeleter extends AppianSmartService {
	private static final Logger LOG = Logger.getLogger(RuleConstantVersionDeleter.class);
	private final ContentService cs;
	private Long[] folderIds;
	/**
	 * Optional cutoff. When null, versions are chosen by count alone.
	 */
	private Date oldestAge;
	/**
	 * Number of newest versions to leave in place, at least 3 per validate.
	 */
	private Long keepVersions;

	@Override
	public void validate(MessageContainer messages) {

		// For example, keepVersions 2 records error.versionNum against the keepVersions input and
		// keeps run from being reached.
		if (keepVersions < 3){
			messages.addError("keepVersions", "error.versionNum");
		}
	}

	@Override
	public void run() throws SmartServiceException {

		// Restricts the children listed in every folder to ContentConstants.TYPE_RULE.
		ContentFilter cf = new ContentFilter(ContentConstants.TYPE_RULE);

		try{
			for (int i = 0; i < folderIds.length; i++){
				Content[] contents = (Content[]) cs.getAllChildrenPaging(folderIds[i],
																		 cf, 0, 0, -1, ContentConstants.COLUMN_VERSION_ID,
																		 Constants.SORT_ORDER_DESCENDING).getResults();
				LOG.debug("number of rules found = " + contents.length );

				for (Content content : contents){
					Long availableVersions = content.getNumberOfVersions();
					Long contentId = content.getId();

					LOG.debug("number of versions found = " + availableVersions + " for rule or constant " + content.getName());
					LOG.debug("latest version id = " + content.getLatestVersionId());

					// The extra minus 1 spares version 1. With 10 versions and keepVersions 3, the
					// count is 10 - 3 - 1 = 6 and the array below holds 2 to 7. With 4 versions
					// and keepVersions 3, the count is 0 and the rule is skipped.
					int countVersionsToDeleteByAmount = availableVersions.intValue() - keepVersions.intValue() - 1;
					if ( countVersionsToDeleteByAmount > 0 ){
						// Skip first version.
						Integer[] versionsToDeleteByAmount = new Integer[countVersionsToDeleteByAmount];
						for (int j=0; j < countVersionsToDeleteByAmount; j++){
							versionsToDeleteByAmount[j] = j+2; // versions from 2, instead of 1
						}

						if (oldestAge != null){
							// filter by oldest age and # of versions to keep
							Long[] contentIdList = {contentId};

							ArrayList<Integer> versionsToDeleteByAge = new ArrayList<Integer>();

							for (int j=0; j < versionsToDeleteByAmount.length; j++){
								// Looks up one version at a time by number, visiting the
								// candidates from 2 upward.
								ResultPage rpSingleVersion =
									    										cs.getVersionsPaging(contentIdList,
									    															 versionsToDeleteByAmount[j], 0,-1,
									    															 ContentConstants.COLUMN_VERSION_ID,
									    															 Constants.SORT_ORDER_ASCENDING);
									Content version = (Content) rpSingleVersion.getResults()[0];

									// Only versions created strictly before oldestAge qualify. The
									// first one that does not ends the scan, so only an unbroken
									// run starting at version 2 is collected. For example, if 2
									// and 3 are old but 4 is not, 5 onward are never checked.
									if(oldestAge.after(version.getCreatedTimestamp())){

										// Stores the version id read from the fetched content, not
										// the loop's version number.
										versionsToDeleteByAge.add(version.getVersionId());
										} else {
											break;
										}
								}

							if (versionsToDeleteByAge.size() == 0){
								// No version passed the age test, so this rule is left alone and
								// the next one is processed.
								continue; // no versions to delete
							} else {
									Integer[] versionsToDeleteByAgeInt = new Integer[versionsToDeleteByAge.size()];
									versionsToDeleteByAgeInt = versionsToDeleteByAge.toArray(versionsToDeleteByAgeInt);
									try {
										// A failure here is only logged, and the remaining rules
										// and folders are still processed.
										cs.deleteVersions(contentId, versionsToDeleteByAgeInt, false);
										LOG.debug("Will delete versions: " + Arrays.toString(versionsToDeleteByAgeInt));
									} catch (Exception e){
										LOG.error(e, e);
									}
							}

						} else {
							try{
								// Without an age cutoff, every candidate from the count rule is
								// deleted at once.
								cs.deleteVersions(contentId,  versionsToDeleteByAmount, false);
								LOG.debug("Will delete versions: " + Arrays.toString(versionsToDeleteByAmount));
							} catch (Exception e){
								LOG.error(e, e);
							}
						}
					}
				}
			}
		} catch (Exception e){
			// Catches whatever the inner handlers do not, such as a failure while listing a
			// folder's children. It is logged, and run returns normally, skipping any folders not
			// yet reached.
			LOG.error(e, e);
		}

	}

	public RuleConstantVersionDeleter(ContentService cs){
		super();
		this.cs = cs;
	}

	@Input (required = Required.ALWAYS)
	@Name("folderIds")
	public void setFolderIds(Long[] val) {
        this.folderIds = val;
    }

	@Input (required = Required.OPTIONAL)
	@Name("oldestAge")
	public void setOldestAge(Date val) {
        this.oldestAge = val;
    }

	@Input (required = Required.ALWAYS)
	@Name("keepVersions")
	public void setKeepVersions(Long val) {
        this.keepVersions = val;
    }
}
