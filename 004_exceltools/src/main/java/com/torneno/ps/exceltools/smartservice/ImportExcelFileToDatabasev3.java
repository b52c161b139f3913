/*
 * Loads one sheet of a content-service Excel document into a database table without any header
 * mapping, and is marked deprecated. run opens a connection by data source name, turns auto-commit
 * off, calls ExcelHelperUtils.importExcelFile, and commits. The listed checked exceptions are
 * logged and recorded in errorTxt and errorOccurred. They are then thrown to the process engine as
 * a SmartServiceException, so the failure is visible both in the outputs and as a throw.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.DatabaseUtils;
import com.torneno.ps.exceltools.util.ExcelHelperUtils;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.framework.Unattended;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Unattended
@Deprecated
public class ImportExcelFileToDatabasev3 extends AppianSmartService {

	private final SmartServiceContext smartServiceCtx;
	private final ContentService contentService;
	private final static Logger LOG = Logger.getLogger(ImportExcelFileToDatabase.class);
	private String dataSourceName;
	private String tableName;
	private Long excelDocument;
	private Long sheetNumber;
	private Long numberOfColumnsToReadInRow;
	private String newColumnsNames;
	private String newColumnsValues;
	private Long batchSize;
	private Context ctx;
	/**
	 * Null until run sets it. It becomes false only after a commit and true only through
	 * createException, so an unchecked exception from the import leaves it untouched.
	 */
	private Boolean errorOccurred;
	private String errorTxt;

	public ImportExcelFileToDatabasev3(SmartServiceContext ssc_, ContentService cs_, Context ctx_) {
		this.smartServiceCtx = ssc_;
		this.contentService = cs_;
		this.ctx = ctx_;

	}

	public void run() throws SmartServiceException {
		LOG.debug("** Excel To Database ** Import Excel To Database");
		String username = smartServiceCtx.getUsername();
		LOG.debug("** Excel To Database ** Username :" + username);
		LOG.debug("** Excel To Database ** Excel Document :" + excelDocument);
		LOG.debug("** Excel To Database ** Sheet Number :" + sheetNumber);
		// Wall-clock start in milliseconds, measured from before the connection is opened.
		long start = System.currentTimeMillis();
		try (Connection conn = DatabaseUtils.getConnection(dataSourceName, ctx)) {
			// With auto-commit off, nothing from the import is committed until the commit call
			// that follows it.
			conn.setAutoCommit(false);
			// Called without header mappings, so all column handling is left to ExcelHelperUtils.
			ExcelHelperUtils.importExcelFile(conn, tableName, batchSize, contentService, excelDocument, sheetNumber,
					numberOfColumnsToReadInRow, newColumnsNames, newColumnsValues);
			conn.commit();
			errorOccurred = false;
			long finish = System.currentTimeMillis();
			long timeElapsed = finish - start;
			LOG.debug("** Excel To Database ** Excel to Database - Time Elapsed: " + timeElapsed);
		} catch (SQLException | NamingException | PrivilegeException | InvalidContentException | InvalidVersionException | IOException e) {
			LOG.error(e.getMessage(), e);
			errorTxt = e.getMessage();
			// createException fills the outputs before the built exception is thrown, so both are
			// in place when the process engine sees the failure.
			throw createException(e, e.getMessage());
		}
	}

	/**
	 * Marks the failure in errorOccurred and errorTxt, then builds a SmartServiceException that
	 * carries t as its cause and uses key with args as the user message; for example, a
	 * SQLException with message "x" leaves errorTxt as "x".
	 */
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
