/*
 * Copies one document into a folder as a new document, letting the caller override its name,
 * extension and description. The platform passes inputs through the annotated setters, calls run,
 * then reads the three outputs through the getters. run reads the source, creates the new document
 * from the resolved values, fetches it again by id and streams the old content into it. Failures
 * never leave run: both catch blocks log the exception and record a message, and newDocument stays
 * null.
 */
package com.torneno.ps.plugins.contenttools.services;

import com.torneno.ps.plugins.contenttools.ContentUtilities;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "Appian Smart Services",
             palette = "Document Management")
@Order( { "Document", "DocumentName", "DocumentDescription", "DocumentExtension","Folder" })
public class CopyDocument extends AppianSmartService {
    private final SmartServiceContext smartServiceCtx;
    private final ContentService contentService;
    private static final Logger LOG = Logger.getLogger(CopyDocument.class);
    // Inputs
    private Long document;
    private String documentName;
    private String documentDescription;
    private String documentExtension;
    private Long folder;

    // Outputs
    private Long newDocument;
    // Only the catch blocks assign this field, always to true; on success it and errorTxt are
    // never assigned and stay null.
    private Boolean errorOccurred;
    private String errorTxt;

    public CopyDocument(SmartServiceContext ssc_, ContentService cs_) {
        smartServiceCtx = ssc_;
        contentService = cs_;
    }

    public void run() throws SmartServiceException {
        try {
            // Resolves the input id to the source document; any exception thrown here skips
            // creation and goes straight to the catch blocks.
            Document oldDoc = ContentUtilities.getDocumentFromAppian(contentService, document);

            // Each blank override falls back to the source's value, and isBlank treats null, empty
            // and whitespace-only input alike: DocumentName "  " with a null DocumentExtension
            // yields the old name and the old extension. The resolved name is passed twice, as the
            // second and fifth arguments.
            Document newDoc = ContentUtilities.createDocumentInAppian(contentService, 
                                                                      StringUtils.isBlank(documentName)?
                                                                      oldDoc.getName():
                                                                      documentName,
                                                                      StringUtils.isBlank(documentExtension)?
                                                                      oldDoc.getExtension():
                                                                      documentExtension,
                                                                      folder,
                                                                      StringUtils.isBlank(documentName)?
                                                                      oldDoc.getName():
                                                                      documentName,
                                                                      StringUtils.isBlank(documentDescription)?
                                                                      oldDoc.getDescription():
                                                                      documentDescription);
            
            // Re-fetch the new document, then copy the old content into it
            newDoc = ContentUtilities.getDocumentFromAppian(contentService, newDoc.getId());
            // try-with-resources closes the source stream even when write throws; that exception
            // then reaches the catch blocks, after the new document has already been created.
            try ( InputStream oldDocumentStream = oldDoc.getInputStream() ) {
                newDoc.write( oldDocumentStream );
            }
            
            // This is set only after the write finishes, so a failed copy leaves newDocument null.
            newDocument = newDoc.getId();
        } catch (InvalidContentException ice) {
            // InvalidContentException is caught before the general handler, so its message gets
            // the content-specific prefix.
            LOG.error(ice.getMessage(), ice);
            errorOccurred = true;
            errorTxt = "The content provided is invalid: " + ice.getMessage();
        } catch (Exception e) {
            // Every other failure, including stream errors from the copy, gets the general prefix;
            // in both cases the exception text is appended.
            LOG.error(e.getMessage(), e);
            errorOccurred = true;
            errorTxt = "An error occurred copying this content: " + e.getMessage();
        }
    }

    // No checks are made here, so a missing or wrong id only shows up when run fails.
    public void validate(MessageContainer messages) {}

    // Inputs
    @Input(required = Required.ALWAYS)
    @Name("Document")
    @DocumentDataType()
    public void setDocument(Long val) {
        document = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("DocumentName")
    public void setDocumentName(String val) {
        documentName = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("DocumentDescription")
    public void setDocumentDescription(String val) {
        documentDescription = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("DocumentExtension")
    public void setDocumentExtension(String val) {
        documentExtension = val;
    }
        
    @Input(required = Required.ALWAYS)
    @Name("Folder")
    public void setFolder(Long val) {
        // The destination folder id is passed unchanged to the create call.
        folder = val;
    }

    // Outputs
    @Name("newDocument")
    @DocumentDataType
    public Long getNewDocument() {
        return newDocument;
    }

    @Name("errorOccurred")
    public Boolean getErrorOccurred() {
        return errorOccurred;
    }

    @Name("errorTxt")
    public String getErrorTxt() {
        return errorTxt;
    }
}
