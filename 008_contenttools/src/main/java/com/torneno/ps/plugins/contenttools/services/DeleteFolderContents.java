/*
 * Deletes everything a folder query returns, in pages of up to 1000, and reports the total in
 * NumDeletedDocuments. DeleteType chooses between all descendant content, all descendant
 * documents, or only direct child documents, sorted newest first. Each pass queries from offset 0
 * again and deletes the whole page, with no date or UUID check. It repeats while the page reported
 * more items than it held.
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
import com.torneno.suiteapi.process.palette.DocumentManagement;

import org.apache.log4j.Logger;

@DocumentManagement
@Order({"Folder", "DeleteType", "NumDeletedDocuments"})
public class DeleteFolderContents extends AppianSmartService {
	private static final Logger LOG = Logger.getLogger(DeleteFolderContents.class);
	
	// DeleteType values: 1 is every descendant item, 2 is every descendant document, 3 is direct
	// child documents only.
	private static final int DELETE_TYPE_ALL = 1;
	private static final int DELETE_TYPE_ALL_DOCS = 2;
	private static final int DELETE_TYPE_ROOT_DOCS = 3;
	
	private static final int BATCH_SIZE = 1000;
	
	private static final ContentFilter DOCUMENT_FILTER = new ContentFilter(ContentConstants.TYPE_DOCUMENT);	
	// Bit mask covering all content types
	private static final ContentFilter ALL_FILTER = new ContentFilter(ContentConstants.TYPE_ALL);
	
	private final ContentService cs;
	private long folder;
	private int deleteType;
	private long numDeleted;
	
	public DeleteFolderContents(ContentService cs) {
		this.cs=cs;
	}

	@Override
	public void run() throws SmartServiceException {
		try {
			ResultPage rp = null;
			do {
				switch(deleteType) {
					case DELETE_TYPE_ALL:
						// Offset stays 0 on each pass because the previous pass removed the items
						// at the head of the list.
						rp = cs.getAllChildrenPaging(folder, ALL_FILTER, 0, 0, BATCH_SIZE, ContentConstants.COLUMN_CREATED_TIMESTAMP, Constants.SORT_ORDER_DESCENDING);
						break;
					case DELETE_TYPE_ALL_DOCS:
						rp = cs.getAllChildrenPaging(folder, DOCUMENT_FILTER, 0, 0, BATCH_SIZE, ContentConstants.COLUMN_CREATED_TIMESTAMP, Constants.SORT_ORDER_DESCENDING);
						break;
					case DELETE_TYPE_ROOT_DOCS:
						rp = cs.getChildrenPaging(folder, DOCUMENT_FILTER, 0, 0, BATCH_SIZE, ContentConstants.COLUMN_CREATED_TIMESTAMP, Constants.SORT_ORDER_DESCENDING);
						break;
				}
				Content[] results = (Content[])rp.getResults();
				// Every returned item is deleted; an empty page still reaches the delete call,
				// with a zero-length array.
				Long[] docIds = new Long[results.length];
				for(int i=0;i<results.length;i++) {
					docIds[i] = results[i].getId();
				}
				cs.delete(docIds, true);
				// Counts the whole page, so the total is the number of ids sent over all passes;
				// another pass runs only when this query's getAvailableItems was above 1000.
				numDeleted+=results.length;
			} while(rp.getAvailableItems() > BATCH_SIZE);
		} catch(Exception e){
			LOG.error("Error deleting folder contents", e);
			throw new SmartServiceException.Builder(DeleteFolderContents.class, e).build();
		}
	}
	
	@Input (required=Required.ALWAYS)
	@Name ("Folder")
	@FolderDataType
	public void setFolder(Long val) { this.folder = val; }
	
	@Input (required=Required.ALWAYS, enumeration="delete-type")
	@Name ("DeleteType")
	public void setDeleteType(Integer val) { this.deleteType = val; }
	
	@Name("NumDeletedDocuments")
	public long getNumDeletedDocuments() {
		return numDeleted;
	}
}
