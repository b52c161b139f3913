/*
 * Runs a SQL query through a JNDI data source and stores the delimited text result as a document.
 * run() first checks the target. The target is either an existing document to version, whose
 * extension must match, or a folder plus a name. It then opens a connection, has DatabaseUtils
 * turn the query result into text and closes the connection. The text goes to registerDocument,
 * which writes a new version or a new document and returns the id that getOutputDocument exposes.
 * The annotated setters supply every value run() reads.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.DatabaseUtils;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.Approval;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.naming.Context;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory="Integration Services", palette="Excel Tools")
public class ExportSqlToFlatFile extends AppianSmartService
{
    private static final Logger LOG = Logger.getLogger(ExportSqlToExcel.class);

    private String jndiName;
    private String sql;
    private String documentNameToCreate;
    private Long documentSaveDirectory;
    private Boolean includeHeaderRow;
    private String delimiter;
    private String extension;
    /**
     * Null or 0 selects the create path in both run() and registerDocument; any other value names
     * the document that gets a new version.
     */
    private Long documentToOverwrite;
    /**
     * Stays null until the export produces contents and storing them succeeds.
     */
    private Long outputDocument;
    private String endOfLine;
    private Context ctx;
    private ContentService cs;

    /**
     * Holds the content service used for every document read and write, and the naming context
     * used only to resolve jndiName.
     */
    public ExportSqlToFlatFile(ContentService cs, Context ctx)
    {
        this.cs = cs;
        this.ctx = ctx;
    }

    @Override
    public void run() throws SmartServiceException
    {
        /*
         * If documentToOverwrite is not null we want to overwrite, if it is null we want to create new.
         */
        if (documentToOverwrite == null || documentToOverwrite.intValue() == 0)
        {
            // Create path: both folder and name must be present, since registerDocument searches
            // and uploads into that folder by name; a missing one stops the service before any
            // database work.
            if (documentSaveDirectory == null)
            {
                String msg = "Attempt to export to a CSV with an invalid folder or document id.  " + 
                             "Either the 'Folder' or 'Document_To_Override' parameters are required. ";
                throw new SmartServiceException.Builder(getClass(), new Exception(msg)).build();
            }
            // An empty name is rejected the same way as a null one.
            if (documentNameToCreate == null || "".equals(documentNameToCreate))
            {
                String msg = "Attempt to export to a CSV with an invalid document name.  " + 
                             "When the 'Folder' parameter is specified, the 'Document_Name' parameter is required. ";
                throw new SmartServiceException.Builder(getClass(), new Exception(msg)).build();
            }
        }
        else
        {
            // Get the document
            if (documentToOverwrite != null)
            {
                try
                {
                    // Overwrite path: the current version is loaded only to compare extensions;
                    // Objects.equals treats two nulls as equal, so a null extension passes only
                    // when the stored document's extension is null too.
                    Document overwriteDoc = (Document) this.cs.getVersion(documentToOverwrite, ContentConstants.VERSION_CURRENT);
                    if (!Objects.equals(extension, overwriteDoc.getExtension()))
                    {
                        String msg = "Attempt to export to an existing file with a different extension. ";
                        throw new SmartServiceException.Builder(getClass(), new Exception(msg)).build();
                    }
                }
                catch (Exception e)
                {
                    // The mismatch exception thrown just above is also caught here, so it is
                    // logged and wrapped again like any lookup failure.
                    LOG.error(e, e);
                    throw new SmartServiceException.Builder(getClass(), e).build();
                }
            }
        }
        Connection conn = null;
        StringBuffer contents = null;
        try
        {
            // A connection failure is logged and rethrown before the query block, so the finally
            // below only runs after getConnection has returned.
            conn = DatabaseUtils.getConnection(jndiName, ctx);
        }
        catch (Exception e)
        {
            LOG.error(e, e);
            throw new SmartServiceException.Builder(getClass(), e).build();
        }
        try
        {
            // A query failure stops the service with a SmartServiceException before anything is
            // written.
            contents = DatabaseUtils.exportData(conn, sql, delimiter, includeHeaderRow, endOfLine);
        }
        catch (Exception e)
        {
            LOG.error(e, e);
            throw new SmartServiceException.Builder(getClass(), e).build();
        }
        finally
        {
            try
            {
                // Runs whether the export succeeded or not; a failure to close is only logged and
                // does not replace an exception from the export.
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error(e, e);
            }
        }
        // If exportData returned null, nothing is stored and outputDocument is left unchanged.
        if (contents != null)
        {
            try
            {
                // A failure to store the document stops the service with a SmartServiceException.
                this.outputDocument = registerDocument(cs, this.documentToOverwrite, this.documentSaveDirectory, 
                        this.documentNameToCreate, this.extension, contents.toString());
            }
            catch (Exception e)
            {
                LOG.error(e, e);
                throw new SmartServiceException.Builder(getClass(), e).build();
            }
        }
    }

    /**
     * Three paths: a given docId (other than 0) gets a new version; otherwise a document in the
     * folder with the same name and extension gets a new version; otherwise a new document is
     * uploaded. Returns the new id; an exception in any step is logged and passed on.
     */
    private static Long registerDocument(ContentService cs, Long docId, Long folder, String name, 
            String extension, String contents) throws Exception
    {
        Long newDocID = null;
        boolean isDebug = LOG.isDebugEnabled();
        // The filter is used only on the folder path; it matches by name and extension together,
        // so a same-named document with another extension does not match and the upload branch
        // runs instead.
        ContentFilter cf = new ContentFilter(ContentConstants.TYPE_DOCUMENT);
        cf.setName(name);
        cf.setExtension(new String[] { extension });
        Document d = new Document();
        try
        {
            // Check to see if we are overwriting a document
            if (docId != null && docId.intValue() != 0)
            {
                if (isDebug)
                    LOG.debug("Overwriting document");
                // Get the document
                d = (Document)cs.getVersion(docId, ContentConstants.VERSION_CURRENT);
                // Create a new version
                Approval a = cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);
                // Save the internal filename to allow updates
                newDocID = a.getId()[0];
                String nvFilePath = cs.getInternalFilename(newDocID);
                // Writes straight to the version's file on disk; an OutputStreamWriter built
                // without a charset uses the platform default encoding, and closing it flushes the
                // text before the size is recorded below.
                try (
                        FileOutputStream fos = new FileOutputStream(nvFilePath);
                        OutputStreamWriter writer = new OutputStreamWriter(fos);
                    ) 
                {
                    writer.write(contents);
                }
            }
            else
            {
                if (isDebug)
                    LOG.debug("Creating a new document");
                // When several children match, only the first one returned gets a new version.
                Content[] children = cs.getChildren(folder, cf, 0);
                if (children != null && children.length != 0)
                {
                    if (isDebug)
                        LOG.debug("Found existing document");
                    d = (Document) children[0];
                    // Create a new version
                    Approval a = cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);
                    // Save the internal filename to allow updates
                    newDocID = a.getId()[0];
                    String nvFilePath = cs.getInternalFilename(newDocID);
                    try (
                            FileOutputStream fos = new FileOutputStream(nvFilePath);
                            OutputStreamWriter writer = new OutputStreamWriter(fos);
                        ) 
                    {
                        writer.write(contents);
                    }
                }
                else
                {
                    if (isDebug)
                        LOG.debug("Creating a new document");
                    // No match in the folder: a new document is uploaded under it, with a file
                    // system id allocated by the content service.
                    d.setParent(folder);
                    d.setName(name);
                    d.setExtension(extension);
                    d.setFileSystemId(ContentConstants.ALLOCATE_FSID);
                    try (
                            ContentOutputStream cos = cs.upload(d, ContentConstants.UNIQUE_FOR_PARENT);
                            OutputStreamWriter writer = new OutputStreamWriter(cos); 
                        ) 
                    {
                        writer.write(contents);
                        // The content id is read from the upload stream while it is still open
                        // inside the try block.
                        newDocID = cos.getContentId();
                        d.setId(newDocID);
                    }
                }
            }
            // Runs after every writer has been closed, so the recorded size covers the full text
            // on all three paths.
            cs.setSizeOfDocumentVersion(newDocID);
        }
        catch(Exception e)
        {
            // Logs and rethrows the original exception; run() logs it again when it wraps it.
            LOG.error(e, e);
            throw e;
        }
        return newDocID;
    }

    @Input(required = Required.ALWAYS)
    @Name("jndiName")
    public void setJndiName(String val)
    {
        jndiName = val;
    }

    @Input(required = Required.ALWAYS)
    @Name("sql")
    public void setSql(String val)
    {
        sql = val;
    }

    /**
     * Read only on the create path, together with document_save_directory.
     */
    @Input(required = Required.OPTIONAL)
    @Name("document_name_to_create")
    public void setDocumentNameToCreate(String val)
    {
        documentNameToCreate = val;
    }

    @Input(required = Required.OPTIONAL)
    @Name("document_save_directory")
    @FolderDataType
    public void setDocumentSaveDirectory(Long val)
    {
        documentSaveDirectory = val;
    }

    @Input(required = Required.ALWAYS)
    @Name("delimiter")
    public void setDelimiter(String val)
    {
        delimiter = val;
    }

    @Input(required = Required.ALWAYS)
    @Name("extension")
    public void setExtension(String val)
    {
        extension = val;
    }

    @Input(required = Required.ALWAYS)
    @Name("end_of_line")
    public void setEndOfLine(String val)
    {
        endOfLine = val;
    }

    /**
     * Passed to exportData as given, so it is null when the input is not supplied.
     */
    @Input(required = Required.OPTIONAL)
    @Name("include_header_row")
    public void setIncludeHeaderRow(Boolean val)
    {
        includeHeaderRow = val;
    }

    /**
     * A value of 0 is handled like null.
     */
    @Input(required = Required.OPTIONAL)
    @Name("document_to_overwrite")
    @DocumentDataType
    public void setDocumentToOverwrite(Long val)
    {
        documentToOverwrite = val;
    }

    /**
     * Id of the version or document written.
     */
    @Name("output_document")
    @DocumentDataType
    public Long getOutputDocument()
    {
        return this.outputDocument;
    }
}
