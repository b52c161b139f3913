/*
 * Deletes, in one pass, the documents under a chosen folder whose creation time is before a cutoff
 * date, and reports how many were removed in NumDeletedDocuments. run first refuses any folder
 * whose UUID has the SYSTEM_ prefix, other than the temporary-documents folder. It then fetches a
 * single page of at most batchSize documents, sorted oldest first, taking either the direct
 * children or all descendants. findDeletionLastIndex binary-searches that sorted page for the last
 * document older than the cutoff, and run deletes the prefix up to that index. Only the first page
 * is examined per run, so removing more takes further runs.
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

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;

@DocumentManagement
@Order({"Folder", "DeleteBeforeDate", "ObjectsToDelete", "QuickMode", "BatchSize", "NumDeletedDocuments"})
public class DeleteDocumentsCreatedBeforeDate extends AppianSmartService {
    
    // Sentinel that findDeletionLastIndex returns when even the oldest document in the page is not
    // before the cutoff; run treats it as nothing to delete.
    static final int NO_OLDER_DOCS_FOUND = -1;
    
    private static final Logger LOG = Logger.getLogger(DeleteDocumentsCreatedBeforeDate.class);
    
    // Values of the ObjectsToDelete input: 1 queries only the folder's direct children, 2 queries
    // every descendant document.
    private static final int DELETE_ROOT_ONLY = 1;
    private static final int DELETE_RECURSIVELY = 2;
    
    private static final ContentFilter DOCUMENT_FILTER = ContentFilter.DOCUMENTS;
    
    // Content service used for the folder UUID lookup, the paged query and the delete call; it is
    // supplied through the constructor.
    private final ContentService cs;
    private long folder;
    private int objectsToDelete;
    // Page size passed to the query, which also caps how many documents a single run can delete.
    private int batchSize;
    // Output count: set to 0 on each early return and to the number of ids sent to delete on
    // success.
    private long numDeleted;
    
    private Date deleteBeforeDate;
    private boolean quickMode;
    
    public DeleteDocumentsCreatedBeforeDate(ContentService cs) {
        this.cs = cs;
    }
    
    @Override
    public void run() throws SmartServiceException {
        try {
            
            String folderUuid = cs.getVersion(folder, ContentConstants.VERSION_CURRENT).getUuid();
            // The UUID check blocks every SYSTEM_ folder except exactly
            // SYSTEM_FOLDER_TEMPORARY_DOCS; the exception thrown here is caught by the outer catch
            // and wrapped again.
            if(folderUuid.startsWith("SYSTEM_") && !folderUuid.equals("SYSTEM_FOLDER_TEMPORARY_DOCS")) {
                final IllegalArgumentException iae = new IllegalArgumentException("Deletion of content from non-temporary system folders not allowed.");
                LOG.error("Illegal attempt to remove content from system folder", iae);
                SmartServiceException.Builder errorBuilder = new SmartServiceException.Builder(getClass(), iae).addCauseToAlertMessageArgs();
                throw errorBuilder.build();
            }
            
            ResultPage rp = null;
            // java.sql.Date carries milliseconds, so the Timestamp marks the same instant and the
            // comparisons below can use before/after.
            Timestamp maxTimeStamp = new Timestamp(deleteBeforeDate.getTime());
            LOG.debug("Querying K content engine with max date " + deleteBeforeDate + " max timestamp is " + maxTimeStamp);
            // Both queries start at index 0 and sort by creation time ascending, and
            // findDeletionLastIndex depends on that order.
            switch(objectsToDelete) {
                case DELETE_ROOT_ONLY:
                    try {
                        rp = cs.getChildrenPaging(folder, DOCUMENT_FILTER, 0, 0, batchSize, ContentConstants.COLUMN_CREATED_TIMESTAMP, Constants.SORT_ORDER_ASCENDING);
                        LOG.debug("Successfully finished querying children from root only");
                    } catch (Exception e) {
                        LOG.error("Delete Documents Created Before Date: Error initializing query", e);
                        SmartServiceException.Builder errorBuilder = new SmartServiceException.Builder(getClass(), e).addCauseToAlertMessageArgs();
                        throw errorBuilder.build();
                    }
                    break;
                case DELETE_RECURSIVELY:
                    try {
                        rp = cs.getAllChildrenPaging(folder, DOCUMENT_FILTER, 0, 0, batchSize, ContentConstants.COLUMN_CREATED_TIMESTAMP, Constants.SORT_ORDER_ASCENDING);
                        LOG.debug("Successfully finished querying children recursively");
                    } catch (Exception e) {
                        LOG.error("Delete Documents Created Before Date: Error initializing query", e);
                        SmartServiceException.Builder errorBuilder = new SmartServiceException.Builder(getClass(), e).addCauseToAlertMessageArgs();
                        throw errorBuilder.build();
                    }
                    break;
            }
            Content[] results = (Content[]) rp.getResults();
            LOG.debug("Number of results found: " + results.length);
            // The empty check must come before findDeletionLastIndex, which reads results[0]
            // straight away.
            if(results.length==0) {
                LOG.debug("Query found no results, returning");
                numDeleted = 0;
                return;
            }
            
            // Because the page is sorted ascending, every document from index 0 through middle is
            // older than the cutoff.
            int middle = findDeletionLastIndex(results, maxTimeStamp);
            
            // Return -1 flags no old documents were found in the batch size we are working with.
            if(middle == NO_OLDER_DOCS_FOUND){
                numDeleted = 0L;
                return;
            }
            
            Long[] idsToDelete;
            // Quick mode takes every id in the prefix as it is, without the per-document SYSTEM_
            // UUID check that regular mode does.
            if(quickMode) {
                LOG.debug("Starting document deletion of " + (middle + 1) + " documents in Quick Mode");
                idsToDelete = new Long[middle + 1];
                for(int docIndex = 0; docIndex < middle + 1; docIndex++) {
                    idsToDelete[docIndex] = results[docIndex].getId();
                }
                LOG.debug("Finished document search with Quick Mode on");
                
            } else {
                
                LOG.debug("Starting document deletion of " + (middle + 1) + " documents in Regular Mode");
                // Regular mode leaves out documents whose UUID has the SYSTEM_ prefix, so fewer
                // than middle + 1 ids may be sent.
                ArrayList<Long> nonSystemDocIds = new ArrayList<Long>(middle + 1);
                for(int docIndex = 0; docIndex < middle + 1; docIndex++) {
                    if(!results[docIndex].getUuid().startsWith("SYSTEM_")) {
                        nonSystemDocIds.add(results[docIndex].getId());
                    }
                }
                LOG.debug(nonSystemDocIds.size() + " non-system docs marked for deletion.");
                idsToDelete = nonSystemDocIds.toArray(new Long[nonSystemDocIds.size()]);
            }
            LOG.debug("Sending delete call to K engine with " + idsToDelete.length + " documents to delete");
            cs.delete(idsToDelete, true);
            LOG.debug("Finished delete call to K engine with " + idsToDelete.length + " documents to delete");
            // The reported count is the number of ids passed to delete, so in regular mode it
            // excludes the system documents that were skipped.
            numDeleted = idsToDelete.length;
        } catch(Exception e) {
            LOG.error("Error deleting folder contents", e);
            throw new SmartServiceException.Builder(DeleteDocumentsCreatedBeforeDate.class, e).build();
        }
    }
    
    /** 
     * Finds the last index in the result array that can be deleted.
     * Returns -1 if no objects are old enough. If the entire array is old enough to be deleted, then it will return the last index
     * Binary search method for finding where items begin to be new enough to keep
     * 
     * @param results Content sorted by creation time, oldest first
     * @param maxTimeStamp The time stamp you want to delete by.
     * @return Index of the last object old enough to delete
     */
    int findDeletionLastIndex(Content[] results, Timestamp maxTimeStamp){
        
        // Search Indices
        LOG.debug("Beginning document search");
        int start = 0;
        int middle = 0;
        int end = results.length - 1;
        
        // Check for beginning case of none of the batch fits criteria
        boolean wholePageNew = results[start].getCreatedTimestamp().after(maxTimeStamp);
        // A timestamp equal to the cutoff is neither before nor after it, so a first element equal
        // to the cutoff falls through to the search and is then treated as kept.
        if(wholePageNew) {
            LOG.debug("Entire batch is too new, returning");
            numDeleted = 0;
            return NO_OLDER_DOCS_FOUND;
        }
        
        // Check for ending case of whole batch being old
        boolean wholePageOld = results[end].getCreatedTimestamp().before(maxTimeStamp);
        // If even the newest document in the page is before the cutoff, the whole page is
        // deletable and middle becomes the last index.
        if(wholePageOld) {
            LOG.debug("Entire batch is old enough to delete, deleting all");
            middle = end;
        } else {
            // Alright, we have to find the middle, so we'll begin binary searching
            while(start <= end) {
                // start moves past old entries and end moves before new ones, so when the loop
                // ends the last probed middle is either the last old entry or the first new one.
                middle = (end + start) / 2;
                LOG.debug("Starting binary search with start=" + start + ", end=" + end + ", middle=" + middle);
                Timestamp middleCreated = results[middle].getCreatedTimestamp();
                // In the older half
                if(middleCreated.before(maxTimeStamp)) {
                    start = middle + 1; // all items up to and including middle can be deleted
                    LOG.debug("Completed search stage, start="+start);
                // None of first half should be deleted
                } else {
                    end = middle - 1;
                    LOG.debug("Completed search stage, end="+end);
                }
            }
        }
        
        // True search indice is in which half?
        if(results[middle].getCreatedTimestamp().before(maxTimeStamp)){
            return middle;
        } 
        
        // [middle] is too new, so the last deletable object is the one before it
        return middle -1;
    }
    
    // The folder id whose current version's UUID run checks before any query.
    @Input (required=Required.ALWAYS)
    @Name ("Folder")
    @FolderDataType
    public void setFolder(Long val) { this.folder = val; }
    
    @Input (required=Required.ALWAYS)
    @Name ("DeleteBeforeDate")
    public void setDeleteBeforeDate(Date val) { this.deleteBeforeDate = val; }
    
    @Input (required=Required.ALWAYS, enumeration="objects-to-delete", defaultValue="1")
    @Name ("ObjectsToDelete")
    public void setObjectsToDelete(Integer val) { this.objectsToDelete = val; }
    
    @Input (required=Required.ALWAYS, defaultValue="false")
    @Name ("QuickMode")
    public void setQuickMode(Boolean val) { this.quickMode = val; }
    
    // Defaults to 1000, which is also the largest number of documents one run can delete.
    @Input (required=Required.ALWAYS, defaultValue="1000")
    @Name ("BatchSize")
    public void setBatchSize(Integer val) { this.batchSize = val; }
    
    // The count set by run; it is 0 when nothing was old enough.
    @Name("NumDeletedDocuments")
    public long getNumDeletedDocuments() {
        return numDeleted;
    }
}
