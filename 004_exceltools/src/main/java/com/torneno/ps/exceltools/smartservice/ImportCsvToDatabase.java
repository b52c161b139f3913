/*
 * Loads the rows of a CSV document into a database table inside one transaction. run looks up a
 * connection by data source name and resolves the current version of the document to its internal
 * file path. It then hands both to CsvHelperUtils, which treats the first row as the header. The
 * delimiter input is reduced to one character before run uses it. SQL and date-parsing errors are
 * only reported through Success and ErrorMessage, while other failures are also rethrown.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.CsvHelperUtils;
import com.torneno.ps.exceltools.util.DatabaseUtils;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.Unattended;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;

import javax.naming.Context;

import org.apache.log4j.Logger;

@PaletteInfo(
		paletteCategory = "#Deprecated#", 
		palette = "#Deprecated#"
		)
@Unattended 
@Deprecated
public class ImportCsvToDatabase extends AppianSmartService { 
	private final static Logger LOG = Logger.getLogger(ImportCsvToDatabase.class);
	private Long csvDocument;
	private String dataSourceName;
	private String tableName;
	private Boolean success;
	private String errorMessage;
    /**
     * Single-character field separator set by setDelimiter.
     */
    private char delimiter;
	private ContentService _cs;
	private Context _ctx;

	public ImportCsvToDatabase(ContentService cs, Context ctx) {
		this._cs = cs;
		this._ctx = ctx;
	}

	public void run() throws SmartServiceException {
		// Outputs are reset first, so a failed run never reports an earlier success.
		success = false;
		errorMessage = "";
		
		Connection conn = null;
		try {
			// A connection failure is logged and rethrown at once, leaving the outputs at their
			// reset values.
			conn = DatabaseUtils.getConnection(dataSourceName, _ctx);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new SmartServiceException.Builder(this.getClass(), e).build();
		}
		
		try {
			// With auto-commit off, the whole file is committed or rolled back as one unit.
			conn.setAutoCommit(false);
			// download returns an array, and its first entry describes the current version.
			Document thisDoc = _cs.download(csvDocument, ContentConstants.VERSION_CURRENT, false)[0];

			String path = thisDoc.getInternalFilename();

			// The two trailing nulls pass no encrypted column list and no encryption service.
			CsvHelperUtils.importDataWithHeaderFromFile(conn, tableName, path, delimiter, null, null);
			conn.commit();
			success = true;

		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
			errorMessage = e.getMessage();

			try {
				// SQL errors are rolled back and returned in ErrorMessage without failing the
				// node.
				conn.rollback();
			} catch (SQLException e1) {
				LOG.error("Could not Rollback DB Transaction", e);
			}

		} catch (ParseException pe) {
			LOG.error(pe.getMessage(), pe);
			// Parse errors get a fixed message naming the accepted date formats.
			errorMessage = "Date Format must be one of the following 'yyyy-MM-dd', 'yyyy-MM-dd HH:mm:ss', 'HH:mm:ss'";

			try {
				conn.rollback();
			} catch (SQLException e1) {
				LOG.error("Could not Rollback DB Transaction", pe);
			}

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			errorMessage = "Error importing data from CSV file.  Please see the logs for more information.";
			try {
				conn.rollback();
			} catch (SQLException e1) {
				LOG.error("Could not Rollback DB Transaction", e);
			}

			// Other errors are rolled back and then rethrown, so the process sees an exception.
			throw new SmartServiceException.Builder(this.getClass(), e).build();
		} finally {
			try {
				// The connection is closed on every path once it has been obtained.
				conn.close();
			} catch (SQLException e) {
				LOG.error("Could not close SQL Connection successfully", e);
			}
		}
	}

	@Input(required = Required.ALWAYS)
	@Name("CSVDocument")
	@DocumentDataType()
	public void setCsvDocument(Long val) {
		csvDocument = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("DataSourceName")
	public void setDataSourceName(String val) {
		dataSourceName = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("TableName")
	public void setTableName(String val) {
		tableName = val;
	}

	@Input(localId = "Success")
	@Name("Success")
	public Boolean getSuccess() {
		return success;
	}

	@Input(localId = "Error_Message")
	@Name("ErrorMessage")
	public String getErrorMessage() {
		return errorMessage;
	}

	@Input(localId = "Delimiter", required = Required.ALWAYS, defaultValue = ",")
	@Name("Delimiter")
    public void setDelimiter(String delimiter) {
        // A null or empty input falls back to a comma. Otherwise only the first character is kept,
        // so ";|" yields ';'.
        if("".equals(delimiter) || delimiter == null || delimiter.isEmpty()) {
            this.delimiter = ',';
            LOG.warn("no delimiter set, using " + this.delimiter);
        } else {
            this.delimiter = delimiter.charAt(0);
        }
    }
}
