/*
 * Finds content items of one kind under a root and returns their ids, matching on name,
 * description, extension or author. A content type keyword picks a ContentFilter, the search root
 * comes from searchAllContent, rootFolder or rootKC, and the attribute either adds a condition to
 * the filter or, for author, becomes a query string. Content-service failures and a missing root
 * are logged and give a null result instead of an exception.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.ps.plugins.contenttools.ContentToolsCategory;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ExpressionException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.knowledge.KnowledgeCenterDataType;
import com.torneno.suiteapi.type.Type;

import org.apache.log4j.Logger;

@ContentToolsCategory
public class FindContentByAttribute {
    private static final Logger LOG = Logger.getLogger(FindContentByAttribute.class);

    @Function
    @Type(namespace="http://www.appian.com/ae/types/2009", name="ContentItem")
    public Long[] findcontentbyattribute(ServiceContext sc, ContentService cs,
                                         @Parameter Boolean searchAllContent,
                                         @Parameter String contentType, 
                                         @Parameter String attributeName,
                                         @Parameter String searchCriteria, 
                                         @Parameter(required=false) @FolderDataType Long rootFolder,
                                         @Parameter(required=false) @KnowledgeCenterDataType Long rootKC){

		// cf stays null only on the unknown-type path, and that path returns early, so later code
		// always has a filter.
		ContentFilter cf = null;
	    Long []searchResults = null;
	    Long objectToSearchWithin = null;

        // Matching ignores case, so "Folder" and "FOLDER" both select knowledge folders;
        // contentType must be non-null because it receives every comparison.
        if(contentType.equalsIgnoreCase("folder")) {
            cf = new ContentFilter(ContentConstants.TYPE_FOLDER, ContentConstants.SUBTYPE_FOLDER_KNOWLEDGE);        	
        } else if(contentType.equalsIgnoreCase("document")) {
            cf = new ContentFilter(ContentConstants.TYPE_DOCUMENT);        	        
        } else if(contentType.equalsIgnoreCase("ruleFolder")) {
            cf = new ContentFilter(ContentConstants.TYPE_FOLDER, ContentConstants.SUBTYPE_FOLDER_RULES);        	
        } else if(contentType.equalsIgnoreCase("rule")) {
            cf = new ContentFilter(ContentConstants.TYPE_RULE);        	        
        } else if(contentType.equalsIgnoreCase("expression")) {
            // These keywords narrow TYPE_RULE to one subtype, while "rule" alone keeps every rule
            // subtype.
            cf = new ContentFilter(ContentConstants.TYPE_RULE, ContentConstants.SUBTYPE_RULE_FREEFORM);        	        
        } else if(contentType.equalsIgnoreCase("constant")) {
            cf = new ContentFilter(ContentConstants.TYPE_RULE, ContentConstants.SUBTYPE_RULE_CONSTANT);        	                    
        } else if(contentType.equalsIgnoreCase("decision")) {
            cf = new ContentFilter(ContentConstants.TYPE_RULE, ContentConstants.SUBTYPE_RULE_DECISION);        	        
        } else if(contentType.equalsIgnoreCase("interface")) {
            cf = new ContentFilter(ContentConstants.TYPE_RULE, ContentConstants.SUBTYPE_RULE_INTERFACE);        	                    
        } else {
        	LOG.error("Incorrect content type passed");
        	// An unknown keyword returns null without searching anything.
        	return null;
        }

        try {

        	// This flag decides which system root is used and whether rootKC counts as a root.
        	boolean isDocumentOrFolder = contentType.equalsIgnoreCase("document") || contentType.equalsIgnoreCase("folder");
        	// When searchAllContent is true, rootFolder and rootKC are ignored; a null value here
        	// cannot be unboxed.
        	if(searchAllContent) {
        		if(isDocumentOrFolder) {
        			objectToSearchWithin = cs.getIdByUuid("SYSTEM_COMMUNITY_ROOT");
        			LOG.debug("Searching for documents/folders named `" + searchCriteria + "' within all content");
        		} else {
        			objectToSearchWithin = cs.getIdByUuid("SYSTEM_RULES_ROOT");
        			LOG.debug("Searching for rules named `" + searchCriteria + "' within all content");
        		}
        	} else if( (((rootKC == null || rootKC == 0L) && isDocumentOrFolder) || 
        			(!isDocumentOrFolder)) && (rootFolder == null || rootFolder == 0L)) {
        		// This is caught below, logged, and the method returns null.
        		throw new ExpressionException("No root folder has been specified. If searchAllContent is set to false, "
        				+ "either rootKC (for documents and folders) or rootFolder must be given a value.");        		
        	} else if (rootFolder != null && rootFolder != 0L) {
        		objectToSearchWithin = rootFolder;
            	LOG.debug("Searching for folders for attribute '" + attributeName + "' with value '" + searchCriteria + "' within specified folder ID " + objectToSearchWithin);
        	} else {
        		// Reached only for documents or folders with a non-zero rootKC and no rootFolder.
        		objectToSearchWithin = rootKC;
           	    LOG.debug("Searching for folders for attribute '" + attributeName + "' with value '" + searchCriteria + "' within specified KC ID " + objectToSearchWithin);
        	}
            // filter where the name is like a string
            if (attributeName.equalsIgnoreCase("name")) {
            	cf.setName(searchCriteria);
            } else if (attributeName.equalsIgnoreCase("description")) {
            	cf.setDescription(searchCriteria);
            } else if (attributeName.equalsIgnoreCase("extension")) {
            	// The extension filter takes an array, so the single value is wrapped in a
            	// one-element array.
            	cf.setExtension(new String[] {searchCriteria});
            } else if (attributeName.equalsIgnoreCase("author")) {
    		   // The query keeps the caller's spelling of attributeName, so "Author" with "jdoe"
    		   // becomes "Author:jdoe".
    		   searchResults = cs.queryIdsByRoot(objectToSearchWithin, attributeName + ":" + searchCriteria, cf);
        	   LOG.debug("Found number of " + contentType + "(s) matching search query: " + ((searchResults == null) ? (0) : (searchResults.length)));
        	   return searchResults;            	
            }
       	    // An attributeName outside the four handled ones adds no condition, so every item of
       	    // the chosen type under the root is returned.
       	    searchResults = cs.getAllChildrenIds(objectToSearchWithin, cf, 0);
     	    LOG.debug("Found number of " + contentType + "(s) matching search query: " + ((searchResults == null) ? (0) : (searchResults.length)));

        } catch (InvalidTypeMaskException e) {
        	LOG.error("InvalidTypeMaskException", e);
        } catch (ExpressionException e) {
        	LOG.error("ExpressionException", e);
        } catch (InvalidContentException e) {
        	LOG.error("InvalidContentException", e);
		}
        // Stays null after any caught exception, since each search assignment is the last step
        // that could throw.
        return searchResults;

    }


}
