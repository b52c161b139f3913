/*
 * Runs a SQL query over a connection looked up by JNDI name and writes the result rows to a
 * delimited document, either a new one in a folder or the document given to overwrite. The
 * framework sets the inputs through the annotated setters, calls run, and then reads
 * output_document, isError and errorMessage. run checks the target first, then opens the
 * connection, exports and closes the connection. Failures are recorded in isError and errorMessage
 * instead of being thrown, so callers must test isError.
 */
package com.torneno.ps.exceltools.smartservice.export;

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
import com.torneno.suiteapi.process.framework.Unattended;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import javax.naming.Context;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "Deprecated Services", palette = "Excel Tools")
@Unattended
@Deprecated
public class ExportSqlToFlatFile extends AppianSmartService {

	private static final Logger  LOG                  = Logger.getLogger(ExportSqlToFlatFile.class);

	/**
	 * Passed together with ctx to DatabaseUtils.getConnection to obtain the connection.
	 */
	private String               jndiName;
	private String               sql;
	private String               documentNameToCreate;
	private Long                 documentSaveDirectory;
	private Boolean              includeHeaderRow;
	private String               delimiter;
	private String               extension;
	/**
	 * A null value or one whose intValue() is 0 means a new document is created. Any other value
	 * selects the overwrite path and is handed to the export.
	 */
	private Long                 documentToOverwrite;

	/**
	 * Stays null when run returns early or the export throws.
	 */
	private Long                 outputDocument;

	private String               endOfLine;

	/**
	 * Starts false and empty. Each failure appends its message, so a failed export followed by a
	 * failed close leaves both messages in errorMessage.
	 */
	private boolean              isError              = false;
	private String               errorMessage         = "";
	private Context ctx;
	private ContentService cs;
	
	/**
	 * Passed unchanged to the export on each run. They are public, so they can be replaced before
	 * run is called.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
  
	/**
	 * cs serves both the extension lookup and the export, and ctx is used only to look up the
	 * connection.
	 */
	public ExportSqlToFlatFile ( ContentService cs, Context ctx ) {
		this.cs = cs;
		this.ctx = ctx; 
   }
  
    @Override
	public void run() throws SmartServiceException {
		// Without a target document, the target folder and document name are required.
		if (documentToOverwrite == null || documentToOverwrite.intValue() == 0) {
			if (documentSaveDirectory == null) {
				errorMessage = "Attempt to export to a CSV with an invalid folder or document id.  Either the 'Folder' or 'Document_To_Override' parameters are required. ";
				isError = true;				
				return;
			}
			if (documentNameToCreate == null || "".equals(documentNameToCreate)) {
				errorMessage = "Attempt to export to a CSV with an invalid document name.  When the 'Folder' parameter is specified, the 'Document_Name' parameter is required. ";
				isError = true;
				return;
			}
		} else {  //overwriting an existing document

			// confirm that the extension submitted is the same as the original
			// document, if not report an error.
			try {
				// The comparison is case-sensitive, so an input of "csv" against a stored "CSV" is
				// reported as a mismatch.
				if (!extension
						.equals(((Document) cs.getVersion(documentToOverwrite,
								ContentConstants.VERSION_CURRENT))
								.getExtension())) {
					errorMessage = "Attempt to export to an existing file with a different extension. ";
					isError = true;
					return;
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				errorMessage = errorMessage.concat(e.getMessage());
				isError = true;
				return;
			}

		}

		Connection conn = null;

		try {
			conn = DatabaseUtils.getConnection(jndiName, ctx);

			// The ternary maps 0 to null, so the export receives a single "create" signal. On that
			// path the folder and name were checked above. For example, documentToOverwrite = 0
			// becomes null.
			outputDocument = DatabaseUtils.exportBufferedDataToFile(conn, sql, delimiter, includeHeaderRow, endOfLine, cs, documentToOverwrite == null || documentToOverwrite.intValue() == 0 ? null : documentToOverwrite, documentSaveDirectory, documentNameToCreate, extension, dateFormat,dateTimeFormat,timeFormat);

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			errorMessage = errorMessage.concat(e.getMessage());
			isError = true;

		} finally {
			// The close runs whether the export succeeded or failed. The null check covers
			// getConnection throwing before conn was assigned.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				LOG.error(e.getMessage(), e);
				errorMessage = errorMessage.concat(e.getMessage());
				isError = true;

			}
		}
	}

	/**
	 * jndiName, sql, delimiter, extension and end_of_line are marked as always required. The two
	 * target inputs and the header flag are optional.
	 */
	@Input(required = Required.ALWAYS)
	@Name("jndiName")
	public void setJndiName(String val) {
		this.jndiName = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("sql")
	public void setSql(String val) {
		this.sql = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("document_name_to_create")
	public void setDocumentNameToCreate(String val) {
		this.documentNameToCreate = val;
	}

	@Input(required = Required.OPTIONAL)
	@FolderDataType
	@Name("document_save_directory")
	public void setDocumentSaveDirectory(Long val) {
		this.documentSaveDirectory = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("delimiter")
	public void setDelimiter(String val) {
		this.delimiter = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("extension")
	public void setExtension(String val) {
		this.extension = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("end_of_line")
	public void setEndOfLine(String val) {
		this.endOfLine = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("include_header_row")
	public void setIncludeHeaderRow(Boolean val) {
		this.includeHeaderRow = val;
	}

	@Input(required = Required.OPTIONAL)
	@DocumentDataType
	@Name("document_to_overwrite")
	public void setDocumentToOverwrite(Long val) {
		this.documentToOverwrite = val;
	}

	/**
	 * Returned as output_document. It holds whatever id the export returned.
	 */
	@DocumentDataType
	@Name("output_document")
	public Long getOutputDocument() {
		return outputDocument;
	}

	/**
	 * Exposed as the isError output. It is true after any of the failure paths in run.
	 */
	@Name("isError")
	public boolean isDatabaseError() {
		return isError;
	}

	@Name("errorMessage")
	public String getErrorMessage() {
		return errorMessage;
	}

}
