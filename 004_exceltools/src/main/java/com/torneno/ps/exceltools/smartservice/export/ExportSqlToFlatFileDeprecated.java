/*
 * Exports the rows of a SQL query, run over a connection looked up by JNDI name, into a delimited
 * document. The rows go either into a new document in a folder or into the document given to
 * overwrite. The framework fills the inputs through the setters, calls run, and reads
 * output_document, its only output. run validates the target, then opens the connection in its own
 * try block, so a lookup failure surfaces before any export starts. It then exports and closes the
 * connection in a finally block.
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

/**
 * Older variant with the same inputs. A missing folder or name, a mismatched extension or failed
 * document lookup, a failed connection and a failed export throw SmartServiceException.
 */
@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Unattended
@Deprecated
public class ExportSqlToFlatFileDeprecated extends AppianSmartService {

	private static final Logger  LOG                  = Logger.getLogger(ExportSqlToFlatFileDeprecated.class);

	private String               jndiName;
	private String               sql;
	private String               documentNameToCreate;
	private Long                 documentSaveDirectory;
	private Boolean              includeHeaderRow;
	private String               delimiter;
	private String               extension;
	/**
	 * A null value or one whose intValue() is 0 selects creation of a new document in
	 * documentSaveDirectory. Any other value selects the overwrite path.
	 */
	private Long                 documentToOverwrite;

	/**
	 * Stays null unless the export completes without throwing.
	 */
	private Long                 outputDocument;

	private String               endOfLine;

	/**
	 * ctx is used only for the connection lookup, and cs is used both for the extension check and
	 * for the export.
	 */
	private Context ctx;
	private ContentService cs;
	
	/**
	 * Handed unchanged to the export. They are public, so a caller can replace them before run.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
  
	public ExportSqlToFlatFileDeprecated ( ContentService cs, Context ctx ) {
		this.cs = cs;
		this.ctx = ctx; 
   }
  
    @Override
	public void run() throws SmartServiceException {
		// Without a target document, the target folder and document name are required.
		if (documentToOverwrite == null || documentToOverwrite.intValue() == 0) {
			if (documentSaveDirectory == null) {
				String msg = "Attempt to export to a CSV with an invalid folder or document id.  Either the 'Folder' or 'Document_To_Override' parameters are required. ";
				// The message is carried by a plain Exception that is wrapped into the
				// SmartServiceException, which ends run.
				throw new SmartServiceException.Builder(this.getClass(), new Exception(msg)).build();
			}
			if (documentNameToCreate == null || "".equals(documentNameToCreate)) {
				String msg = "Attempt to export to a CSV with an invalid document name.  When the 'Folder' parameter is specified, the 'Document_Name' parameter is required. ";
				throw new SmartServiceException.Builder(this.getClass(), new Exception(msg)).build();
			}
		} else {  //overwriting an existing document

			// confirm that the extension submitted is the same as the original
			// document.
			try {
				// The comparison is case-sensitive, so "csv" and "CSV" count as different
				// extensions.
				if (!extension.equals(((Document) cs.getVersion(documentToOverwrite,
								ContentConstants.VERSION_CURRENT))
								.getExtension())) {
					String msg = "Attempt to export to an existing file with a different extension. ";
					// Thrown inside the try; the catch below passes it on, as it does a failed
					// document lookup.
					throw new SmartServiceException.Builder(this.getClass(), new Exception(msg)).build();
				}
			} catch (Exception e) {
				// This catch also receives the mismatch exception thrown above. That exception is
				// therefore logged and wrapped again, like a failed version lookup.
				LOG.error(e.getMessage(), e);
				throw new SmartServiceException.Builder(this.getClass(), e).build();
			}

		}

		Connection conn = null;

		// This try has no finally because nothing has been opened yet. If the lookup throws, run
		// ends before the export.
		try {
			conn = DatabaseUtils.getConnection(jndiName, ctx);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new SmartServiceException.Builder(this.getClass(), e).build();
		}
		try {

			// The ternary maps 0 to null, so the export sees one "create" signal whichever empty
			// form the input used.
			outputDocument = DatabaseUtils.exportBufferedDataToFile(conn, sql, delimiter, includeHeaderRow, endOfLine, cs, documentToOverwrite == null || documentToOverwrite.intValue() == 0 ? null : documentToOverwrite, documentSaveDirectory, documentNameToCreate, extension,dateFormat,dateTimeFormat,timeFormat);

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new SmartServiceException.Builder(this.getClass(), e).build();
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error(e.getMessage(), e);

			}
		}
	}

	/**
	 * The framework enforces jndiName, sql, delimiter, extension and end_of_line. The target
	 * inputs are optional here and are checked in run instead.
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
	 * Returned as output_document. It is null if run threw before the export finished.
	 */
	@DocumentDataType
	@Name("output_document")
	public Long getOutputDocument() {
		return outputDocument;
	}

}
