/*
 * Static helpers that create, version, download and locate documents through the content service
 * passed into each call. The two creation helpers each either add a new version to an existing
 * document or create a new document record. The version or record they make is what callers get
 * back: an id from one, a document object from the other. The download helper returns the current
 * version's document or null. The path helper turns a document into the internal file name used to
 * reach its stored bytes. The logger is the only state the class keeps.
 */
package com.torneno.ps.exceltools.util;

import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Methods to enable interaction between connector and Appian Content Services.
 *
 */
public class ContentHelperUtils {

	private static final Logger LOG = Logger.getLogger(ContentHelperUtils.class);
	
	/**
	 * Returns the id of the version or document it makes. With documentToOverwrite it versions
	 * that document. Otherwise it searches documentSaveDirectory by name and extension: it
	 * versions the first match, or creates a new document when nothing matches.
	 */
	public static long registerDocument(String documentNameToCreate, String documentExtension, Long documentToOverwrite, Long documentSaveDirectory, ContentService cs) throws Exception {
		 
		long docId = 0;
		// The filter is used only in the search branch below, so name and extension must both
		// match for an existing document to be reused.
		ContentFilter cf = new ContentFilter(ContentConstants.TYPE_DOCUMENT);
		cf.setName(documentNameToCreate);
		cf.setExtension(new String[] {documentExtension});
			
		 // Overwrite destination document
		 if (documentToOverwrite != null) {
			 // The current version is fetched so the new version starts from that document's
			 // existing metadata.
			 Document d = (Document) cs.getVersion(documentToOverwrite, ContentConstants.VERSION_CURRENT);
			 d.setFileSystemId(ContentConstants.ALLOCATE_FSID);
			 // createVersion yields an array of ids; the first one is taken as the id of the new
			 // version.
			 docId = cs.createVersion(d, ContentConstants.UNIQUE_NONE).getId()[0];

		 } else {
			// If the destination document is not provided, check for existing with same name
			ResultPage children = cs.getChildrenPaging(documentSaveDirectory, cf, 0, 0,1, ContentConstants.COLUMN_NONE,com.torneno.suiteapi.common.Constants.SORT_ORDER_ASCENDING);
			
		    // A null page and a page with zero available items are handled the same way: a
		    // brand-new document is created.
		    if (children == null || children.getAvailableItems() == 0) {
				 	Document d = new Document();					
					d.setName(documentNameToCreate);
					d.setExtension(documentExtension);
					d.setSize(1);
					d.setParent(documentSaveDirectory);
					d.setState(255);
				 	docId = cs.create(d, ContentConstants.UNIQUE_NONE);				 	
			} else {
				 // Matching document found - create a new version of it.
				 Document d = (Document) children.getResults()[0]; 
				 d.setFileSystemId(ContentConstants.ALLOCATE_FSID);
				 docId = cs.createVersion(d, ContentConstants.UNIQUE_NONE).getId()[0];
			 }
		}
					
		LOG.info(" Document Version Created ");
		return docId;
	}
	
	
	/**
	 * Downloads the current version and returns the first document in the result, or null when the
	 * array is empty; callers must be ready for null.
	 */
	public static Document getDocumentFromAppian(ContentService cs, Long documentId) throws Exception {

	        // Download document
		    Document[] docs = cs.download(documentId, ContentConstants.VERSION_CURRENT, false);
		
	        if (docs.length > 0) {
	            LOG.debug("Document size in k : " + docs[0].getSizeInKB());
	            LOG.debug("Document : " + docs[0]);
	            LOG.debug("Document Id : " + documentId);
	            return docs[0];
				
	        } else {
	            return null;
	        }
	    }
		 
	/**
	 * Returns a document whose id is already set. With destinationDocument, the existing document
	 * is renamed, re-described and versioned. Otherwise a new record is created in
	 * destinationFolder with the given file name and extension.
	 */
	public static Document createDocumentInAppian(ContentService cs, String fileName, String fileExtension,
			Long destinationFolder, Long destinationDocument, String documentName, String documentDescription) throws Exception {

			LOG.debug("File Name : " + fileName);
			LOG.debug("File Extension : " + fileExtension);

			Document d = null;

			Long documentId = null;

			// Overwrite Destination Document
			if (destinationDocument != null) {
				documentId = destinationDocument;

				d = ContentHelperUtils.getDocumentFromAppian(cs, documentId);
				d.setName(fileName);
				d.setExtension(fileExtension);
				d.setDescription(documentDescription);
				d.setFileSystemId(ContentConstants.ALLOCATE_FSID);
				// After this line the returned document carries the id of the new version, not the
				// value of destinationDocument.
				d.setId(cs.createVersion(d, ContentConstants.UNIQUE_NONE).getId()[0]);
		 
			} else {
				// Create the corresponding metadata record in Appian
				d = new Document(destinationFolder, fileName, fileExtension);

				d.setDescription(documentDescription);
				d.setState(127);

				documentId = cs.create(d, ContentConstants.UNIQUE_NONE);
				// The id returned by create is copied onto d so the caller gets it with the
				// document.
				d.setId(documentId);

			}

			return d;
		}
	 
	/**
	 * Asks the service for the internal file name by id. If that is null, empty or only
	 * whitespace, it falls back to the internal file name held on the document object itself.
	 */
	public static String getInternalFilePath(ContentService cs, Document d) throws Exception {
		String path = cs.getInternalFilename(d.getId());
		if (StringUtils.isBlank(path)) {
			path = d.getInternalFilename();
		}
		return path;
	}

}
