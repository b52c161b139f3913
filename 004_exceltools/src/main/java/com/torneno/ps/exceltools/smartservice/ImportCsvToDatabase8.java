/*
 * Imports a delimited text document from the content service into a database table, using one
 * connection obtained from DatabaseUtils by data source name and a single commit. The process
 * engine sets the inputs through the annotated setters and then calls run, which delegates to
 * processTheRequest. The outcome is reported through the success and errorMessage outputs rather
 * than by throwing. When the file has a header row, the optional CSV header names and database
 * field names arrays are paired into HeaderMapping objects; otherwise the ColumnNames input
 * supplies the column list.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.CsvHelperUtils;
import com.torneno.ps.exceltools.util.DatabaseUtils;
import com.torneno.ps.exceltools.util.HeaderMapping;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.encryption.EncryptionService;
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
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "Integration Services", palette = "Excel Tools")
@Unattended
public class ImportCsvToDatabase8 extends AppianSmartService {

	private final static Logger LOG = Logger.getLogger(ImportCsvToDatabase8.class);
	private Long csvDocument;
	private String dataSourceName;
	private String tableName;
	private Boolean success;
	private String errorMessage;
	private char delimiter;
	private String columnNames;
	private String encryptedColumnNames;
	private Boolean header;
	private String charset;
	private String additionalColumns;
	private String additionalValues;
	/**
	 * Optional parallel arrays: element i of csvHeaderNames is paired with element i of
	 * databaseFieldNames, so both must be set with equal lengths or both left null.
	 */
	private String[] csvHeaderNames;
	private String[] databaseFieldNames;
	/**
	 * Default "1"; passed unchanged to whichever import helper runs.
	 */
	private Long startRow;

	private ContentService _cs;
	private Context _ctx;
	private EncryptionService _es;

	public ImportCsvToDatabase8(ContentService cs, Context ctx, EncryptionService es) {
		_cs = cs;
		_ctx = ctx;
		_es = es;
	}

	public void run() {
		try {
			// Reset first so that a failure anywhere below leaves success false; it becomes true
			// only after the commit in processTheRequest.
			success = false;
			processTheRequest();
		} catch (Exception e) {
			errorMessage = e.getMessage();
		}
	}

	public void processTheRequest() throws SmartServiceException {
		// Without a header row the column list has to come from ColumnNames, so the request is
		// refused before any connection is opened and success stays false.
		if (!header && (columnNames == null || columnNames.isEmpty())) {
			errorMessage = "Column Names are required if header is not included in the file";
		} else {
			errorMessage = "";
			try (Connection conn = DatabaseUtils.getConnection(dataSourceName, _ctx)) {
				// With auto-commit off, the helper's work becomes visible only at the commit
				// below.
				conn.setAutoCommit(false);

				String path = _cs.getInternalFilename(csvDocument);
				// Built and validated in both branches, so mismatched or half-supplied mapping
				// arrays fail the request even when the file has no header and the mappings go
				// unused.
				List<HeaderMapping> headerMappings = generateListOfHeaderMappings(csvHeaderNames, databaseFieldNames);
				if (header) {
					CsvHelperUtils.importDataWithHeaderFromFile(conn, tableName, path, delimiter, encryptedColumnNames,
							charset, _es, additionalColumns, additionalValues, headerMappings, startRow);
				} else {
					// Here the column names come from the ColumnNames input, and no header
					// mappings are passed.
					CsvHelperUtils.importDataWithColumnNames(conn, tableName, path, delimiter, columnNames,
							encryptedColumnNames, charset, _es, additionalColumns, additionalValues, startRow);
				}

				conn.commit();
				success = true;
			} catch (SQLException se) {
				errorMessage = "Error executing SQL";
				LOG.error(errorMessage, se);
			} catch (ParseException | DateTimeParseException pe) {
				errorMessage = "Date Format must be one of the following 'yyyy-MM-dd', 'yyyy-MM-dd HH:mm:ss', 'yyyy-MM-ddTHH:mm:ssZ', 'HH:mm:ss'";
				LOG.error(errorMessage, pe);
			} catch (Exception e) {
				errorMessage = "Error importing data from CSV file.  Please see the logs for more information.";
				LOG.error(errorMessage, e);
				throw new SmartServiceException.Builder(this.getClass(), e).build();
			}
		}
	}

	/**
	 * Pairs the arrays by index; for example, {"Name","Age"} with {"NAME","AGE"} gives Name to
	 * NAME and Age to AGE. If both arrays are null the result is an empty list, while exactly one
	 * null array or unequal lengths throws IllegalArgumentException with the same message.
	 */
	private List<HeaderMapping> generateListOfHeaderMappings(String[] csvHeaderNames, String[] databaseFieldNames) {
		List<HeaderMapping> mappings = new ArrayList<HeaderMapping>();

		if (csvHeaderNames != null && databaseFieldNames != null) {
			if (csvHeaderNames.length != databaseFieldNames.length) {
				final String error = "CSV Header Names and Database Field Names lists are not the same length";
				LOG.error(error);
				throw new IllegalArgumentException(error);
			}

			mappings = new ArrayList<HeaderMapping>();
			for (int i = 0; i < csvHeaderNames.length; i++) {
				HeaderMapping headerMapping = new HeaderMapping(csvHeaderNames[i], databaseFieldNames[i]);
				mappings.add(headerMapping);
			}
		} else if (csvHeaderNames != null || databaseFieldNames != null) {
			final String error = "CSV Header Names and Database Field Names lists are not the same length";
			LOG.error(error);
			throw new IllegalArgumentException(error);
		}

		return mappings;
	}

	@Input(required = Required.ALWAYS)
	@Name("CSVDocument")
	@DocumentDataType()
	public void setCsvDocument(Long val) {
		csvDocument = val;
	}

	@Input(localId = "columnNames", required = Required.OPTIONAL)
	@Name("ColumnNames")
	public void setColumnNames(String val) {
		columnNames = val;
	}

	@Input(localId = "encryptedColumnNames", required = Required.OPTIONAL)
	@Name("EncryptedColumnNames")
	public void setEncryptedColumnNames(String val) {
		encryptedColumnNames = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("DataSourceName")
	public void setDataSourceName(String val) {
		dataSourceName = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("CsvHeaderNames")
	public void setCsvHeaderNames(String[] val) {
		csvHeaderNames = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("DatabaseFieldNames")
	public void setDatabaseFieldNames(String[] val) {
		databaseFieldNames = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("TableName")
	public void setTableName(String val) {
		tableName = val;
	}

	@Input(localId = "FileHasHeader", required = Required.ALWAYS, defaultValue = "1")
	@Name("FileHasHeader")
	public void setHeader(boolean val) {
		header = val;
	}

	@Input(localId = "Delimiter", required = Required.ALWAYS, defaultValue = ",")
	@Name("Delimiter")
	public void setDelimiter(final String delimiter) {
		// Keeps only the first character, so "|" and "||" both give '|'; null or empty input falls
		// back to ',' with a warning. The null check runs before isEmpty, so isEmpty is never
		// called on null.
		if (!"".equals(delimiter) && !(delimiter == null) && !delimiter.isEmpty()) {
			this.delimiter = delimiter.charAt(0);
		} else {
			this.delimiter = ',';
			LOG.warn("no delimiter set, using " + this.delimiter);
		}
	}

	@Input(localId = "Charset", required = Required.OPTIONAL, defaultValue = "UTF-8", enumeration = "charset")
	@Name("Charset")
	public void setCharset(String val) {
		charset = val;
	}

	@Input(localId = "AdditionalColumns", required = Required.OPTIONAL)
	@Name("AdditionalColumns")
	public void setAdditionalColumns(String val) {
		additionalColumns = val;
	}

	@Input(localId = "AdditionalValues", required = Required.OPTIONAL)
	@Name("AdditionalValues")
	public void setAdditionalValues(String val) {
		additionalValues = val;
	}

	@Input(required = Required.OPTIONAL, defaultValue = "1")
	@Name("StartRow")
	public void setStartRow(Long val) {
		startRow = val;
	}

	/**
	 * Null before run, false after any failure, and true only after a successful commit.
	 */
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

}
