/*
 * Deletes a caller-supplied list of content ids after checking that each one is a document. It
 * reports which ids were deleted, which were skipped and why, and an overall Success flag. run
 * drops null entries, rejects lists over 5000 ids, then looks up each id's datatype and sorts the
 * id into the deleted or skipped outputs. The accepted ids are removed in a single delete call,
 * and three listed exceptions from that call become user-message SmartServiceExceptions keyed by
 * the exception's name. Success is true when ids were deleted with none skipped, or when the input
 * was null or held no non-null ids.
 */
package com.torneno.ps.plugins.contenttools.services;

import com.torneno.ps.plugins.contenttools.ContentUtilities;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.DocumentManagement;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

@DocumentManagement
@Order({ "Documents" })
public class DeleteMultipleDocuments extends AppianSmartService {
  private static final Logger LOG = Logger.getLogger(DeleteMultipleDocuments.class);
  private final ContentService cs;
  // Raw input, which may be null or contain nulls; run handles both.
  private Long[] documentsIds;
  // Stays false unless run reaches one of its success assignments, so a list where every id is
  // skipped reports false.
  private Boolean success = false;
  // Outputs start as empty arrays so the getters never return null; ArrayUtils.add returns a new,
  // longer array each time, which is why these fields are reassigned.
  private Long[] deletedDocumentIds = new Long[0];
  private Long[] skippedDocumentIds = new Long[0];
  // Kept index-aligned with skippedDocumentIds, since each skip appends one id and one reason
  // together.
  private String[] skippedReasons = new String[0];

  // Datatype ids accepted as documents; an id passes if any of its datatype ids appears in this
  // array.
  private static final Long[] documentTypeValueArray = {13L, 37L, 38L, 60L};

  public DeleteMultipleDocuments(ContentService cs) {
    this.cs = cs;
  }

  @Override
  public void run() throws SmartServiceException {
    if (documentsIds != null) {
      // Remove any null values from the array
      Long[] cleanedDocumentIds = Arrays.stream(documentsIds).filter(Objects::nonNull).toArray(Long[]::new);
      int cleanedDocumentsLength = cleanedDocumentIds.length;

        if (cleanedDocumentsLength == 0) {
            success = true;
            return;
        }

      // The limit is checked on the cleaned count, so nulls do not count toward it, and exactly
      // 5000 is allowed.
      if (cleanedDocumentsLength > 5000) {
        LOG.error("Cannot delete more than 5,000 documents at one time");
        throw createException(new Exception(), "error.DeletingMoreThan5000Documents");
      }

      for (Long currentContentId : cleanedDocumentIds) {
        boolean isValidDataTypeId;

          try {
            // Looking up one id at a time means a failing id does not affect the others: its
            // exception is caught below and recorded as a skip.
            Long[] currentContentDataTypeId = cs.getDatatypeIds(new Long[]{currentContentId});
            isValidDataTypeId = ContentUtilities.containsCommonElements(currentContentDataTypeId, documentTypeValueArray);
            if (!isValidDataTypeId) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Skipping document of type " + Arrays.toString(currentContentDataTypeId));
                }
                skippedDocumentIds = (Long[]) ArrayUtils.add(skippedDocumentIds, currentContentId);
                skippedReasons = (String[]) ArrayUtils.add(skippedReasons, "The object specified is not a document");
            } else {
                // An id is added here before the delete call runs, so until that call returns the
                // array lists ids to delete, not ids confirmed removed.
                deletedDocumentIds = (Long[]) ArrayUtils.add(deletedDocumentIds, currentContentId);
            }
          } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            skippedDocumentIds = (Long[]) ArrayUtils.add(skippedDocumentIds, currentContentId);
            skippedReasons = (String[]) ArrayUtils.add(skippedReasons, "The document does not exist or you do not have permission to delete it");
          }
      }

      int deletedDocumentsLength = deletedDocumentIds.length;
      if (deletedDocumentsLength > 0){
          try {
              if (LOG.isDebugEnabled()) {
                  LOG.debug("Sending delete call to K engine with " + deletedDocumentsLength + " documents to delete");
              }
              // All accepted ids go in one call, and any of the three caught exceptions ends run
              // with a message keyed by its type.
              cs.delete(deletedDocumentIds, false);
              if (LOG.isDebugEnabled()) {
                  LOG.debug("Finished delete call to K engine with " + deletedDocumentsLength + " documents to delete");
              }
              // Example: with 4 ids of which 1 is skipped, 3 are deleted and success stays false.
              success = skippedDocumentIds.length == 0;
          } catch (InvalidContentException e) {
              LOG.error("InvalidContentException");
              throw createException(e, "error.InvalidContentException");
          } catch (PrivilegeException e) {
              LOG.error("PrivilegeException");
              throw createException(e, "error.PrivilegeException");
          } catch (HasChildrenException e) {
              LOG.error("HasChildrenException");
              throw createException(e, "error.HasChildrenException");
          }
      }
    } else {
      // A null input counts as success, with nothing deleted and nothing skipped.
      success = true;
    }
  }

  @Input(required = Required.ALWAYS)
  @Name("Documents")
  @DocumentDataType
  public void setDocumentIds(Long[] val) {
    documentsIds = val;
  }

  @Name("Success")
  public Boolean getSuccess() {
    return success;
  }

  @Name("SkippedDocumentIds")
  public Long[] getSkippedDocumentIds() {
    return skippedDocumentIds;
  }

  @Name("SkippedReasons")
  public String[] getSkippedReasons() {
    return skippedReasons;
  }

  @Name("DeletedDocumentIds")
  public Long[] getDeletedDocumentIds() {
    return deletedDocumentIds;
  }

  // Builds a SmartServiceException whose user message comes from the given key and arguments, with
  // t kept as the cause.
  private SmartServiceException createException(Throwable t, String key, Object... args) {
    return new SmartServiceException.Builder(getClass(), t).userMessage(key, args).build();
  }
}
