/*
 * Lists the ids of constants in a folder, either its direct children or everything below it,
 * optionally in a chosen sort order. Without sortBy it asks the content service for ids directly;
 * with sortBy it fetches a sorted result page of content objects and copies their ids out in page
 * order. Content-service errors are printed and the method returns null.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.ps.plugins.contenttools.ContentToolsCategory;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.rules.ConstantDataType;

import org.apache.log4j.Logger;

@ContentToolsCategory
public class GetConstantsFromFolder {
  private static final Logger LOG = Logger.getLogger(GetConstantsFromFolder.class);

  @Function
  @ConstantDataType
    public Long[] getconstantsfromfolder(ServiceContext sc, ContentService cs,  @Parameter @FolderDataType Long rootFolder,  @Parameter Boolean recursiveSearch, @Parameter(required=false) String sortBy, @Parameter(required=false) Boolean sortAsc){
      
      // Stays null if the content service throws before any assignment.
      Long [] documentIds = null;

      LOG.debug("Fetching a list of all constants for folder ID " + rootFolder);      

      try {
    	  
    	  // A null or empty sortBy takes the unsorted path that fetches ids directly.
    	  if(sortBy == null || "".equalsIgnoreCase(sortBy)) {
	        // recursiveSearch must be non-null to unbox; true searches every level below the
	        // folder, false only its direct children.
	        if(recursiveSearch)
          	  documentIds = cs.getAllChildrenIds(rootFolder, new ContentFilter(ContentConstants.TYPE_RULE, ContentConstants.SUBTYPE_RULE_CONSTANT), 4);
	      	else {
		        documentIds = cs.getChildrenIds(rootFolder, new ContentFilter(ContentConstants.TYPE_RULE, ContentConstants.SUBTYPE_RULE_CONSTANT), 4);
	      	}
    	  } else {
      		
      		// Name ascending is the default, and a sortBy value not listed below, such as "title",
      		// keeps the name sort.
      		Integer SORT_BY = ContentConstants.COLUMN_NAME; // default sort by document name
      		Integer SORT_ORDER = Constants.SORT_ORDER_ASCENDING; // defaul sort order ascending
    	    // Only an explicit false gives descending order; a null sortAsc stays ascending.
    	    if(sortAsc != null && (sortAsc == false)) SORT_ORDER = Constants.SORT_ORDER_DESCENDING;
	    
      	    ResultPage rp = null;

	    	// Keywords ignore case, so "Updated" and "updated" both sort by update time.
	    	if("updated".equalsIgnoreCase(sortBy)) {
	    		
	    	  SORT_BY = ContentConstants.COLUMN_UPDATED_TIMESTAMP;
	    	  
	    	} else if("created".equalsIgnoreCase(sortBy)) {
	    		
	    	  SORT_BY = ContentConstants.COLUMN_CREATED_TIMESTAMP;
	    	  
	    	} else if("size".equalsIgnoreCase(sortBy)) {
	    		
	    	  SORT_BY = ContentConstants.COLUMN_SIZE;
	    	  
	    	} else if("type".equalsIgnoreCase(sortBy)) {
		    		
	    	  SORT_BY = ContentConstants.COLUMN_TYPE;
		    	  
	    	} else if("creator".equalsIgnoreCase(sortBy)) {
		    	
	    	  SORT_BY = ContentConstants.COLUMN_CREATOR;
	    	  
	    	} else if("version".equalsIgnoreCase(sortBy)) {
		    	
	    	  SORT_BY = ContentConstants.COLUMN_VERSION_ID;
	    	  
	    	} 
	    	
	        // The same recursive choice as the unsorted path, using the paging variants so a sort
	        // column and order can be passed.
	        if(recursiveSearch)
	      	  rp = cs.getAllChildrenPaging(rootFolder, new ContentFilter(ContentConstants.TYPE_RULE, ContentConstants.SUBTYPE_RULE_CONSTANT), 4,  0, -1, SORT_BY, SORT_ORDER);
	      	else {
		        rp = cs.getChildrenPaging(rootFolder, new ContentFilter(ContentConstants.TYPE_RULE, ContentConstants.SUBTYPE_RULE_CONSTANT), 4,  0, -1, SORT_BY, SORT_ORDER);
	      	}
	        Content[] docsReturned = (Content[])rp.getResults();
	        documentIds = new Long[docsReturned.length];
	        // Ids are copied in the page's order, so the chosen sort carries into the result.
	        for(int i = 0; i < docsReturned.length; ++i) {
	        	documentIds[i] = docsReturned[i].getId();
	        }      	
    	  }
      } catch (InvalidContentException e) {

        // The error goes to standard error rather than LOG, and documentIds stays null.
        e.printStackTrace();
      } catch (InvalidTypeMaskException e) {

        e.printStackTrace();
      }
      

	  // A null result is logged as 0 constants.
	  LOG.debug("Found number of constants: " + ((documentIds == null) ? 0 : documentIds.length));

      return documentIds;
    }   
}
