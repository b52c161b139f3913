/*
 * Runs one SQL query against a JNDI data source and saves the result as a delimited text document.
 * The platform sets the inputs through the annotated setters and then calls run. run checks the
 * target, opens a connection and builds the whole file in memory with DatabaseUtils.exportData. It
 * then closes the connection and writes the text to a document registered through
 * ContentHelperUtils. The saved document's id is then read back through getOutput_document.
 */
package com.torneno.ps.exceltools.deprecated;

import com.torneno.ps.exceltools.util.ContentHelperUtils;
import com.torneno.ps.exceltools.util.DatabaseUtils;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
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
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "Integration Services", palette = "Excel Tools")
@Deprecated
public class ExportSqlToFlatFile extends AppianSmartService
{
   private final static Logger LOG = Logger.getLogger(ExportSqlToFlatFile.class);  
   private String jndiName;
   private String sql;
   private String document_name_to_create;
   private Long document_save_directory;
   private Boolean include_header_row;
   private String delimiter;
   private String extension;
   private Long document_to_overwrite;
   private Long output_document;

   /**
    * Each exported row ends with a single line feed; no input changes this.
    */
   private String end_of_line = "\n";
   private Context ctx;
   private ContentService cs;

   /**
    * The context is used only to look up the connection by jndiName, and the content service
    * handles all document reads and writes.
    */
   public ExportSqlToFlatFile(ContentService cs, Context ctx) 
   {
      this.cs  = cs;
      this.ctx = ctx;
   }
   
   /**
    * Any failure in validating, connecting, exporting or saving is logged and raised as a
    * SmartServiceException. output_document is set only after both the file and its size have been
    * stored.
    */
   public void run() throws SmartServiceException
   {
      // Validation section
      if(document_to_overwrite == null || document_to_overwrite.intValue() == 0l) 
      {
         // When there is no id to overwrite, both a folder and a document name are required.
         if (document_save_directory == null) 
         {
            String msg = "Attempt to export to a CSV with an invalid folder or document id.  Either the 'Folder' or 'Document_To_Override' parameters are required. ";
            throw new SmartServiceException.Builder(getClass(), new Exception(msg)).build();   
         }
         if(document_name_to_create == null || "".equals(document_name_to_create)) 
         {
            String msg = "Attempt to export to a CSV with an invalid document name.  When the 'Folder' parameter is specified, the 'Document_Name' parameter is required. ";
            throw new SmartServiceException.Builder(getClass(), new Exception(msg)).build();   
         }
      }
      else if(document_to_overwrite != null) 
      {
         try 
         {
            Document doc = (Document)cs.getVersion(document_to_overwrite, ContentConstants.VERSION_CURRENT);  
            // The existing document must already have exactly the same extension as the extension
            // input, so a null extension always fails this check.
            if(extension == null || !extension.equals(doc.getExtension())) 
            {
               String msg = "Attempt to export to an existing file with a different extension. ";
               throw new SmartServiceException.Builder(getClass(), new Exception(msg)).build();   
            }
         }
         catch(Exception ex) 
         {
            // The mismatch exception thrown above is also caught here and wrapped again, as is any
            // failure reading the document.
            LOG.error(ex, ex);
            throw new SmartServiceException.Builder(getClass(), ex).build();
         }

      }
      StringBuffer contents = null;
      Connection conn = null;
      try 
      {
         conn = DatabaseUtils.getConnection(jndiName, ctx);
      } 
      catch (Exception ex)
      {
         LOG.error(ex, ex);
         throw new SmartServiceException.Builder(getClass(), ex).build();
      }
      try 
      {
         // Export errors stop the service with a SmartServiceException.
         contents = DatabaseUtils.exportData(conn, sql, delimiter, include_header_row, end_of_line);
      } 
      catch (Exception ex) 
      {
         LOG.error(ex, ex);
         throw new SmartServiceException.Builder(getClass(), ex).build();
      }
      finally
      {
         try 
         {
            // The connection is closed whether or not the export succeeded. A close error is only
            // logged, so it does not replace an export exception that is already on its way out.
            conn.close();
         } 
         catch (SQLException ex)
         {
            LOG.error(ex, ex);
         }
      }
      // If the export returns null, no document is registered and output_document stays null.
      if (contents != null)
      {
         // Stored as a new document in the folder, or a new version of the document to overwrite
         // (an id of 0 counts as none, as in the validation above); a failure stops the service.
         try
         {
            Long overwrite = document_to_overwrite == null || document_to_overwrite == 0L ? null : document_to_overwrite;
            Long docId = ContentHelperUtils.registerDocument(document_name_to_create, extension, overwrite, document_save_directory, cs);
            // The text is written straight to the version's file on disk with the platform default
            // charset, replacing whatever that file held.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(cs.getInternalFilename(docId))))
            {
               writer.write(contents.toString());
            }
            // The size is recorded after the writer has closed, so it covers the fully written
            // file.
            cs.setSizeOfDocumentVersion(docId);
            output_document = docId;
         }
         catch (Exception ex)
         {
            LOG.error(ex, ex);
            throw new SmartServiceException.Builder(getClass(), ex).build();
         }
      }
   }

   /**
    * jndiName, sql, delimiter and extension are always required. The other inputs are optional,
    * and run checks how they combine.
    */
   @Input(required = Required.ALWAYS)
   @Name("jndiName")
   public void setJndiName(String val) 
   { 
      this.jndiName = val; 
   }

   @Input(required = Required.ALWAYS)
   @Name("sql")
   public void setSql(String val)
   {
      this.sql = val;
   }

   @Input(required = Required.OPTIONAL)
   @Name("document_name_to_create")
   public void setDocument_name_to_create(String val)
   {
      this.document_name_to_create = val;
   }

   @Input(required = Required.OPTIONAL)
   @Name("document_save_directory")
   @FolderDataType 
   public void setDocument_save_directory(Long val)
   {
      this.document_save_directory = val;
   }

   @Input(required = Required.ALWAYS)
   @Name("delimiter")
   public void setDelimiter(String val)
   {
      this.delimiter = val;
   }


   @Input(required = Required.ALWAYS)
   @Name("extension")
   public void setExtension(String val)
   {
      this.extension = val;
   }

   @Input(required = Required.OPTIONAL)
   @Name("include_header_row")
   public void setInclude_header_row(Boolean val)
   {
      // This value is passed to exportData as it is, so it may be null when the input is not
      // supplied.
      this.include_header_row = val;
   }

   @Input(required = Required.OPTIONAL)
   @Name("document_to_overwrite")
   @DocumentDataType 
   public void setDocument_to_overwrite(Long val) 
   {
      this.document_to_overwrite = val;
   }

   @Name("output_document")
   @DocumentDataType
   public Long getOutput_document()
   {
      return output_document;
   }
}
