/*
 * Deletes content created before a cutoff date from a folder in repeated passes and sums the count
 * in NumDeletedDocuments. Each pass queries the first page again, up to 1000 items sorted oldest
 * first. DeleteType chooses between all descendant content of any type, all descendant documents,
 * or only direct child documents. Items older than the cutoff whose UUID lacks the SYSTEM_ prefix
 * are deleted, and the loop repeats while the page reported more items than one page holds.
 */
package com.torneno.ps.plugins.contenttools.services;

import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;

@PaletteInfo (paletteCategory="#Deprecated#", palette="#Deprecated#")
@Order({"Folder", "DeleteType", "DeleteBeforeDate", "NumDeletedDocuments"})
public class DeleteDocumentsOlderThanDate extends AppianSmartService {
	private static final Logger LOG = Logger.getLogger(DeleteDocumentsOlderThanDate.class);
	
	// DeleteType values: 1 is all descendant content, 2 is all descendant documents, 3 is direct
	// child documents only.
	private static final int DELETE_TYPE_ALL = 1;
	private static final int DELETE_TYPE_ALL_DOCS = 2;
	private static final int DELETE_TYPE_ROOT_DOCS = 3;
	
	private static final int BATCH_SIZE = 1000;
	
	private static final ContentFilter DOCUMENT_FILTER = ContentFilter.DOCUMENTS;	
	private static final ContentFilter ALL_FILTER = ContentFilter.ALL;
	
	private final ContentService cs;
	private long folder;
	private int deleteType;
	// Accumulates across loop passes and counts only the ids actually sent to delete.
	private long numDeleted;
	
	private Date deleteBeforeDate;
	
	public DeleteDocumentsOlderThanDate(ContentService cs) {
		this.cs=cs;
	}

	@Override
	public void run() throws SmartServiceException {
		try {
			ResultPage rp = null;
			do {
				switch(deleteType) {
					case DELETE_TYPE_ALL:
						// Each pass asks for offset 0, because the previous pass's deletions move
						// the remaining items to the front.
						rp = cs.getAllChildrenPaging(folder, ALL_FILTER, 0, 0, BATCH_SIZE, ContentConstants.COLUMN_CREATED_TIMESTAMP, Constants.SORT_ORDER_ASCENDING);
						break;
					case DELETE_TYPE_ALL_DOCS:
						rp = cs.getAllChildrenPaging(folder, DOCUMENT_FILTER, 0, 0, BATCH_SIZE, ContentConstants.COLUMN_CREATED_TIMESTAMP, Constants.SORT_ORDER_ASCENDING);
						break;
					case DELETE_TYPE_ROOT_DOCS:
						rp = cs.getChildrenPaging(folder, DOCUMENT_FILTER, 0, 0, BATCH_SIZE, ContentConstants.COLUMN_CREATED_TIMESTAMP, Constants.SORT_ORDER_ASCENDING);
						break;
				}
				Content[] results = (Content[])rp.getResults();
				ArrayList<Long> idsToDelete = new ArrayList<Long>();
				
				Timestamp maxTimeStamp = new Timestamp(deleteBeforeDate.getTime());
				for(Content document:results) {
					Timestamp contentTimeStamp = document.getCreatedTimestamp();
					if(contentTimeStamp.before(maxTimeStamp)){
						// System items are left in place even when they are old enough.
						if(!document.getUuid().startsWith("SYSTEM_")) {
							idsToDelete.add(document.getId());
						}
					}
				}
				// Nothing left to delete in this page; requerying would return the same page again
				if(idsToDelete.isEmpty()) {
					break;
				}
				Long[] docIds = new Long[idsToDelete.size()];
				docIds = idsToDelete.toArray(docIds);
				cs.delete(docIds, true);
				// The loop test uses the total from this pass's query, taken before this delete:
				// if all 2500 items are old enough, the passes see 2500, 1500 and 500 available,
				// so three pages are processed.
				numDeleted+=docIds.length;
			} while(rp.getAvailableItems() > BATCH_SIZE);
		} catch(Exception e){
			LOG.error("Error deleting folder contents", e);
			throw new SmartServiceException.Builder(DeleteDocumentsOlderThanDate.class, e).build();
		}
	}
	
	@Input (required=Required.ALWAYS)
	@Name ("Folder")
	@FolderDataType
	public void setFolder(Long val) { this.folder = val; }
	
	@Input (required=Required.ALWAYS, enumeration="delete-type")
	@Name ("DeleteType")
	public void setDeleteType(Integer val) { this.deleteType = val; }
	
	@Input (required=Required.ALWAYS)
	@Name ("DeleteBeforeDate")
	public void setDeleteBeforeDate(Date val) { this.deleteBeforeDate = val; }
	
	@Name("NumDeletedDocuments")
	public long getNumDeletedDocuments() {
		return numDeleted;
	}
}
