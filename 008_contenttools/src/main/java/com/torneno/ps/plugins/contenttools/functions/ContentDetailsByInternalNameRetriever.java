package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.ps.plugins.contenttools.ContentToolsCategory;
import com.torneno.ps.plugins.contenttools.ContentUtilities;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeCenterDataType;

import org.apache.log4j.Logger;

/**
 * GetContentDetailsByInternalName Function
 * This function will search through all available content and return the document details and uuid's of the specified
 * 'Internal File Name'. This is particularly useful for the situation where a content object is stored in a different KC and has a
 * duplicate file name.
 * GetContentDetailsByInternalName(internalName: "2add0469-de26-40cf-8091-0c4726431a5b_1-xlsx", knowledgeCenter : 2000001)
 *
 */
@ContentToolsCategory
public class ContentDetailsByInternalNameRetriever {
  private static final Logger LOG = Logger.getLogger(ContentDetailsByInternalNameRetriever.class);

  /**
   * Looks in the inactive documents of the container first, then in the active documents and their
   * versions. Returns the details string of the first match, or a "No object" message. It never
   * returns null, so callers can only tell the outcomes apart by the text.
   */
  @Function
  public String getContentDetailsByInternalName(ServiceContext sc, ContentService cs,
          @Parameter(required = true) String internalName,
          @Parameter(required = false) @KnowledgeCenterDataType Long knowledgeCenter) {
    // If knowledgeCenter parameter is not null then assign it to containerId else set it to root container ie
    // "SYSTEM_COMMUNITY_ROOT"
    Long containerId = (knowledgeCenter != null) ? knowledgeCenter : cs.getIdByUuid("SYSTEM_COMMUNITY_ROOT");

    // Stays null until a document version matches; null at the end becomes the "No object"
    // message.
    String contentObjectWithGivenInternalName = null;
    /**
     * Getting list of all objects from provided container (KC or document folder)
     */

    try {
      /**
       * The below method will return a result page containing all inactive objects from provided container Note the
       * object type filter is set to DOCUMENTS
       */
      Content[] inactiveDocuments = (Content[]) cs
              .getInactivePaging(containerId, ContentFilter.DOCUMENTS, 0, -1, ContentConstants.COLUMN_NAME,
                      Constants.SORT_ORDER_DESCENDING).getResults();

      // Inactive documents are searched first. Each one is reactivated while it is read and
      // deactivated again afterwards.
      contentObjectWithGivenInternalName = isInternalNameInDocumentsList(cs, inactiveDocuments, internalName, true);

      // Active documents are searched only when no inactive document matched.
      if (contentObjectWithGivenInternalName == null) {
        /**
         * Actual search of active objects The below method will fetch all active document type objects and their
         * versions from provided container, including its folders and subfolders. Note the object type filter is set
         * to DOCUMENTS
         */
        Content[] activeDocuments = (Content[]) cs
                .getAllChildrenAndVersionsPaging(containerId, ContentFilter.DOCUMENTS, 0, -1,
                        ContentConstants.COLUMN_NAME, Constants.SORT_ORDER_DESCENDING).getResults();

        contentObjectWithGivenInternalName = isInternalNameInDocumentsList(cs, activeDocuments, internalName, false);
      }

    } catch (InvalidContentException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(e.getMessage());
      }
      // Unlike the other handlers, this message does not name the exception, so it reads the same
      // as an ordinary miss.
      return "No object with this INTERNAL FILE NAME has been found";
    } catch (InvalidTypeMaskException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(e.getMessage());
      }
      return "No object with this INTERNAL FILE NAME has been found: InvalidTypeMaskException";
    } catch (InvalidVersionException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(e.getMessage());
      }
      return "No object with this INTERNAL FILE NAME has been found: InvalidVersionException";
    } catch (PrivilegeException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(e.getMessage());
      }
      return "No object with this INTERNAL FILE NAME has been found: PrivilegeException";
    } catch (HasChildrenException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(e.getMessage());
      }
      return "No object with this INTERNAL FILE NAME has been found: HasChildrenException";
    }

    return (contentObjectWithGivenInternalName == null) ?
        "No object with this INTERNAL FILE NAME has been found" :
        contentObjectWithGivenInternalName;
  }

  /**
   * Returns the details of the first version whose file system id and extension equal
   * internalName, or null if none does. With isInactiveDocsSearch set, every scanned object is
   * reactivated, not only the one that matches.
   */
  private String isInternalNameInDocumentsList(ContentService cs, Content[] contentObjectsArray, String internalName,
          boolean isInactiveDocsSearch)
          throws InvalidContentException, InvalidVersionException, PrivilegeException, HasChildrenException {
    for (Content contentObject : contentObjectsArray) {
      /**
       * If this method is used to search for inactive document matching specified 'internal file name' then content
       * object would have to be reactivated before trying to access it's content
       */
      if (isInactiveDocsSearch) {
        cs.reactivate(contentObject.getId());
      }

      /**
       * Individual object may have multiple versions, each one will be represented as a Document object on an array of
       * Document objects returned by download method
       */
      Document[] documents;
      try {
        documents = cs.download(contentObject.getId(), contentObject.getVersionId(), true);
      } catch (Exception e) {
        // A reactivated object is deactivated again before the failure goes on.
        if (isInactiveDocsSearch) {
          cs.deactivate(contentObject.getId(), false);
        }
        throw e;
      }

      for (Document document : documents) {

        // The key is the file system id and the extension joined by a dot: "abc_1" and "xlsx" give
        // "abc_1.xlsx". The comparison below is exact and case-sensitive.
        String fileSystemId = document.getFileSystemId() + "." + document.getExtension();

        if (fileSystemId.equals(internalName)) {

          /**
           * If this method is used to search for inactive document matching specified 'internal file name' then need to
           * deactivate content, after meta data details have been collected
           */
          if (isInactiveDocsSearch) {
            // The return below skips the deactivate at the end of the loop, so the inactive state
            // has to be restored here.
            cs.deactivate(contentObject.getId(), false);
          }

          // Details are built from the original version of the matched document, with both UUID
          // and ID requested.
          return ContentUtilities.getContentObjectDetails(cs, document,
                  cs.getVersion(document.getId(), ContentConstants.VERSION_ORIGINAL), ContentUtilities.RETURN_UUID_AND_ID);
        }
      }

      // restore the inactive state of an object that did not match
      if (isInactiveDocsSearch) {
        cs.deactivate(contentObject.getId(), false);
      }
    }
    return null;
  }

}
