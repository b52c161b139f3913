/*
 * Adds a new version to a target document and fills it with content copied from the current
 * version of a source document. The new version can optionally get a new name or description. run
 * loads the target's current version, edits its metadata, creates the version, downloads it and
 * writes the source stream into it. If the copy fails after the version exists, that version is
 * deleted. Errors are logged and returned through ErrorMessage, and Success stays false.
 */
package com.torneno.ps.plugins.contenttools.services;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.DocumentGeneration;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@DocumentGeneration
@Order({"SourceDocument","TargetDocument","DocumentName","DocumentDesc"})
public class CreateDocVersion extends AppianSmartService {
    private static final Logger LOG = Logger.getLogger(CreateDocVersion.class);

    private final ContentService contentService;

    //Smart Service Inputs
    private Long targetDocument;
    private Long sourceDocument;
    
    private String documentName;
    private String documentDesc;
    
    //Smart Service Outputs
    private Long newDocumentVersion;
    private String errorMessage;
    // This starts false and becomes true only after the content write completes, so every
    // exception path reports false.
    private Boolean success = false;

    public CreateDocVersion(ContentService cs) {
        contentService = cs;
    }

    public void run() throws SmartServiceException {
        try {
            Document targetDoc = (Document)contentService.getVersion(targetDocument,ContentConstants.VERSION_CURRENT);
            // Resolves the source to the id of its current version; the content is later read by
            // this id, not by the document id.
            Long sourceDocId = contentService.getVersionId(sourceDocument, ContentConstants.VERSION_CURRENT);
            
            LOG.debug("Received call with targetDocument: "+ targetDocument + " sourceDoc: " + sourceDocument);
            //allocate a new file system id for the new version
            targetDoc.setFileSystemId(ContentConstants.ALLOCATE_FSID);
            
            //Document name
            if(!StringUtils.isEmpty(documentName)) {
                // isEmpty, unlike isBlank, lets a whitespace-only value through, so a name of "  "
                // replaces the target's name.
                targetDoc.setName(this.documentName);
            }
            
            //description
            if(!StringUtils.isEmpty(documentDesc)) {
                targetDoc.setDescription(this.documentDesc);
            }
            try {
                // Only the first id returned by createVersion is kept; the rollback below deletes
                // that same id.
                newDocumentVersion = contentService.createVersion(targetDoc,ContentConstants.UNIQUE_NONE).getId()[0];
               
                // The first element of the download result is the new version that receives the
                // source content.
                Document newVersion = contentService.download(newDocumentVersion, ContentConstants.VERSION_CURRENT, false)[0];
             
                // The stream is closed even when write throws, and that exception then reaches the
                // rollback below.
                try ( InputStream sourceDocStream = contentService.getDocumentInputStream(sourceDocId) ) {
                    newVersion.write(sourceDocStream);
                }

                success = true;
            } catch (Exception e1) {
                // If we fail to copy the input stream, then delete the version we created.
                contentService.deleteVersion(newDocumentVersion, ContentConstants.VERSION_CURRENT, false);
                // This runs only if the rollback delete succeeds. If deleteVersion throws, this
                // line is skipped and the outer catch records that exception's message instead.
                errorMessage = e1.getMessage();
                LOG.error("Error while creating document version",e1);
            }
        } catch (Exception e) {
            // This catches failures loading the target or the source, as well as a failing
            // rollback delete.
            errorMessage = e.getMessage();
            LOG.error("Error while fetching source document and target document. ",e);
        }   
    }
    
    @Input(required=Required.OPTIONAL)
    @Name("DocumentName")
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    @Input(required=Required.OPTIONAL)
    @Name("DocumentDesc")
    public void setDocumentDesc(String documentDesc) {
        this.documentDesc = documentDesc;
    }

    @Input(required=Required.ALWAYS)
    @Name("SourceDocument")
    @DocumentDataType
    public void setSourceDocument(Long val) {
        this.sourceDocument = val;
    }
    
    @Input(required=Required.ALWAYS)
    @Name("TargetDocument")
    @DocumentDataType
    public void setTargetDocument(Long val){
        this.targetDocument = val;
    }
    
    @Name("ErrorMessage")
    public String getErrorMessage() {
        return errorMessage;
    }
    
    @Name("Success")
    public Boolean getSuccess() {
        return success;
    }
}
