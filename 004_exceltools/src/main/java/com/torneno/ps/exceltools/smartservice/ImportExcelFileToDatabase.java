/*
 * Imports one sheet of an Excel document from the content service into a database table in a
 * single transaction, rolling back on failure. Inputs arrive through the annotated setters. run
 * pairs the optional Excel header names with database field names by index, hands everything to
 * ExcelHelperUtils.importExcelFile, and commits. Failures are never thrown to the caller; they are
 * logged and reported through the errorOccurred and errorTxt outputs.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.DatabaseUtils;
import com.torneno.ps.exceltools.util.ExcelHelperUtils;
import com.torneno.ps.exceltools.util.HeaderMapping;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.framework.Unattended;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Context;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "Integration Services", palette = "Excel Tools")
@Unattended
public class ImportExcelFileToDatabase extends AppianSmartService {

	private final SmartServiceContext smartServiceCtx;
	private final ContentService contentService;
	private static final String HEADER_SEPARATOR = ",";
	private final static Logger LOG = Logger.getLogger(ImportExcelFileToDatabase.class);
	private String dataSourceName;
	private String tableName;
	/**
	 * Optional parallel arrays paired by index into HeaderMapping objects; both must be given with
	 * equal lengths, or both left null.
	 */
	private String[] excelHeaderNames;
	private String[] databaseFieldNames;
	private Long excelDocument;
	private Long sheetNumber;
	private Long numberOfColumnsToReadInRow;
	private String newColumnsNames;
	private String newColumnsValues;
	/**
	 * Default "1000"; forwarded unchanged to importExcelFile.
	 */
	private Long batchSize;
	private Context ctx;
	/**
	 * Null until run finishes, false after a commit, and true after any failure caught in run.
	 */
	private Boolean errorOccurred;
	private String errorTxt;

	public ImportExcelFileToDatabase(SmartServiceContext ssc_, ContentService cs_, Context ctx_) {
		this.smartServiceCtx = ssc_;
		this.contentService = cs_;
		this.ctx = ctx_;
	}

	public void run() throws SmartServiceException {
		LOG.debug("** Excel To Database ** Import Excel To Database");
		// The username is used only in the debug log.
		String username = smartServiceCtx.getUsername();
		LOG.debug("** Excel To Database ** Username :" + username);
		LOG.debug("** Excel To Database ** Excel Document :" + excelDocument);
		LOG.debug("** Excel To Database ** Sheet Number :" + sheetNumber);
		LOG.debug("** Excel To Database ** Header Names Cleaned :" + Arrays.toString(excelHeaderNames));
		// Wall-clock start in milliseconds, taken before the connection is opened, so the logged
		// elapsed time includes connecting.
		long start = System.currentTimeMillis();

		try (Connection conn = DatabaseUtils.getConnection(dataSourceName, ctx)) {
			try {
				// With auto-commit off, the import's statements stay uncommitted until the commit
				// below, which is what gives the rollback in the catch block something to undo.
				conn.setAutoCommit(false);

				// Validation runs inside the inner try, so a mapping mismatch is also rolled back
				// and reported through errorTxt.
				List<HeaderMapping> headerMappings = generateListOfHeaderMappings(excelHeaderNames, databaseFieldNames);
				ExcelHelperUtils.importExcelFile(conn, tableName, batchSize, contentService, excelDocument, sheetNumber,
						numberOfColumnsToReadInRow, newColumnsNames, newColumnsValues, headerMappings);

				conn.commit();

				errorOccurred = false;
				long finish = System.currentTimeMillis();
				long timeElapsed = finish - start;
				LOG.debug("** Excel To Database ** Excel to Database - Time Elapsed: " + timeElapsed);
			} catch (Exception e) {
				// Nothing of a failed import stays: restoring auto-commit below would commit it.
				conn.rollback();
				// Rethrown so that the outer catch records the failure; the finally block still
				// runs first.
				throw e;
			} finally {
				// Restores auto-commit on every path before try-with-resources closes the
				// connection.
				conn.setAutoCommit(true);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			errorTxt = e.getMessage();
			errorOccurred = true;
		}
	}

	/**
	 * Pairs the arrays by index; for example, {"Id","Qty"} with {"ID","QUANTITY"} yields two
	 * mappings in that order. Both null gives an empty list, and one null or unequal lengths
	 * throws IllegalArgumentException.
	 */
	private List<HeaderMapping> generateListOfHeaderMappings(String[] excelHeaderNames, String[] databaseFieldNames) {
		List<HeaderMapping> mappings = new ArrayList<HeaderMapping>();

		if (excelHeaderNames != null && databaseFieldNames != null) {
			if (excelHeaderNames.length != databaseFieldNames.length) {
				final String error = "Excel Header Names and Database Field Names lists are not the same length";
				LOG.error(error);
				throw new IllegalArgumentException(error);
			}

			mappings = new ArrayList<HeaderMapping>();
			for (int i = 0; i < excelHeaderNames.length; i++) {
				HeaderMapping headerMapping = new HeaderMapping(excelHeaderNames[i], databaseFieldNames[i]);
				mappings.add(headerMapping);
			}
		} else if (excelHeaderNames != null || databaseFieldNames != null) {
			final String error = "Excel Header Names and Database Field Names lists are not the same length";
			LOG.error(error);
			throw new IllegalArgumentException(error);
		}

		return mappings;
	}

	private SmartServiceException createException(final Throwable t, final String key, final Object... args) {

		errorOccurred = true;
		errorTxt = key;
		return new SmartServiceException.Builder(this.getClass(), t).userMessage(key, args).build();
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

	@Input(required = Required.OPTIONAL, defaultValue = "1000")
	@Name("BatchSize")
	public void setBatchSize(Long val) {
		batchSize = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("ExcelDocument")
	@DocumentDataType()
	public void setExcelDocument(Long val) {
		excelDocument = val;
	}

	@Input(required = Required.OPTIONAL, defaultValue = "0")
	@Name("SheetNumber")
	public void setSheetNumber(Long val) {
		sheetNumber = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("ExcelHeaderNames")
	public void setExcelHeaderNames(final String[] val) {
		excelHeaderNames = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("DatabaseFieldNames")
	public void setDatabaseFieldNames(final String[] val) {
		databaseFieldNames = val;
	}

	@Input(required = Required.OPTIONAL, defaultValue = "0")
	@Name("NumberOfColumnsToReadInRow")
	public void setNumberOfColumnsToReadInRow(Long val) {
		numberOfColumnsToReadInRow = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("NewColumns")
	public void setNewColumns(String val) {
		newColumnsNames = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("NewColumnsValues")
	public void setNewColumnsValues(String val) {
		newColumnsValues = val;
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
