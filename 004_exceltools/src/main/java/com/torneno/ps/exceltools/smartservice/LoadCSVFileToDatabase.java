/*
 * Bulk-loads a CSV document from the content service into a database table through
 * CsvHelperUtils.importLoadData on one connection with auto-commit off. Inputs arrive through the
 * annotated setters. run resolves the document's internal file path, normalises its separators,
 * runs the load and commits. SQL and date-parse failures are reported only through the success and
 * errorMessage outputs, while any other failure is also thrown as a SmartServiceException.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.CsvHelperUtils;
import com.torneno.ps.exceltools.util.DatabaseUtils;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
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

@PaletteInfo(paletteCategory = "Integration Services", palette = "Excel Tools")
@Unattended
public class LoadCSVFileToDatabase extends AppianSmartService {

	private final static Logger LOG = Logger.getLogger(LoadCSVFileToDatabase.class);
	private Long csvDocument;
	private String dataSourceName;
	private String tableName;
	/**
	 * Null until run sets it, and true only after the commit.
	 */
	private Boolean success;
	private String errorMessage;
	private char delimiter;
	private String columnNames;
	private String extraColumnsNames;
	private String extraColumnsValues;

	private ContentService _cs;
	private Context _ctx;

	public LoadCSVFileToDatabase(ContentService cs, Context ctx) {
		_cs = cs;
		_ctx = ctx;
	}

	public void run() throws SmartServiceException {
		LOG.debug("** Excel To Database ** Insert CSV to Database");
		long start = System.currentTimeMillis();
		try (Connection conn = DatabaseUtils.getConnection(dataSourceName, _ctx)) {
			// With auto-commit off, the load becomes visible only at the commit that follows it.
			conn.setAutoCommit(false);

			String path = _cs.getInternalFilename(csvDocument);
			// Backslashes become forward slashes, so "C:\docs\a.csv" becomes "C:/docs/a.csv"
			// before the path is passed on.
			path = path.replace('\\', '/');
			LOG.debug("** Excel To Database ** Insert CSV to Database - Internal Filename: " + path);
			CsvHelperUtils.importLoadData(conn, tableName, path, delimiter, columnNames, extraColumnsNames, extraColumnsValues);
			conn.commit();

			long finish = System.currentTimeMillis();
			long timeElapsed = finish - start;
			LOG.debug("** Excel To Database ** Insert CSV to Database - Time Elapsed: " + timeElapsed);

			success = true;
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
			errorMessage = e.getMessage();
			success = false;
		} catch (ParseException pe) {
			LOG.error(pe.getMessage(), pe);
			success = false;
			errorMessage = "Date Format must be one of the following 'yyyy-MM-dd', 'yyyy-MM-dd HH:mm:ss', 'HH:mm:ss'";
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			success = false;
			errorMessage = "Error importing data from CSV file.  Please see the logs for more information.";
			throw new SmartServiceException.Builder(this.getClass(), e).build();
		}
	}

	@Input(required = Required.ALWAYS)
	@Name("CSVDocument")
	@DocumentDataType()
	public void setCsvDocument(Long val) {
		csvDocument = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("ColumnNames")
	public void setColumnNames(String val) {
		columnNames = val;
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

	@Input(required = Required.ALWAYS, defaultValue = ",")
	@Name("Delimiter")
	public void setDelimiter(final String delimiter) {
		// Keeps only the first character, so ";;" gives ';'; null or empty input falls back to ','
		// and logs a warning.
		if (!"".equals(delimiter) && !(delimiter == null) && !delimiter.isEmpty()) {
			this.delimiter = delimiter.charAt(0);
		} else {
			this.delimiter = ',';
			LOG.warn("no delimiter set, using " + this.delimiter);
		}
	}

	@Input(required = Required.OPTIONAL)
	@Name("ExtraColumnsNames")
	public void setExtraColumnsNames(String val) {
		extraColumnsNames = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("ExtraColumnsValues")
	public void setExtraColumnsValues(String val) {
		extraColumnsValues = val;
	}

	@Name("Success")
	public Boolean getSuccess() {
		return success;
	}

	@Name("ErrorMessage")
	public String getErrorMessage() {
		return errorMessage;
	}

}
