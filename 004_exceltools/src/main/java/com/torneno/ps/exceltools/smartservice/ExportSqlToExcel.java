/*
 * Runs a SQL query against a JNDI data source and writes the rows into an xlsx document in the
 * content store, optionally starting from a template and filling fixed cells first. run registers
 * the target document version first. It then makes three passes over that version's file, and each
 * pass reopens the file the previous pass wrote: template copy (or a blank "Sheet1" workbook),
 * static key/value cells, then query rows. The setters hold the configuration used by run.
 * outputDocument is set only after every pass succeeds; on failure the registered version is
 * discarded and a SmartServiceException is thrown.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.ExportHelper;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.Approval;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.naming.Context;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@PaletteInfo(paletteCategory = "Integration Services", palette = "Excel Tools")
public class ExportSqlToExcel extends AppianSmartService {
	private static final Logger LOG = Logger.getLogger(ExportSqlToExcel.class);
	private final SmartServiceContext smartServiceCtx;
	private String jndiName;
	private String sql;
	private Long excelBaseTemplate;
	private String startingCell;
	/**
	 * 0-based sheet index used by both the static-cell pass and the query pass; getSheetAt throws
	 * for an index past the last sheet, which run turns into a SmartServiceException.
	 */
	private Long sheetNumber = 0L;
	private String documentNameToCreate;
	private Long documentSaveDirectory;
	/**
	 * A null value is treated like false at both checks in exportSQLCells.
	 */
	private Boolean includeHeaderRow = false;
	private Long documentToOverwrite; 

	// Output Document
	private Long outputDocument;
	/**
	 * Parallel to cellValues: cellKeys[i] receives cellValues[i]. Both arrays are ignored unless
	 * both are non-null and of equal length.
	 */
	private String[] cellKeys;
	private String[] cellValues;
	private DataSource ds;
	private Context ctx;
	private ContentService cs;

	/**
	 * Formatters for the text form of date, timestamp and time columns; month abbreviations follow
	 * the JVM default locale, not the user locale.
	 */
	public SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy");
	public SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	public SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	/**
	 * The content service is used for every document read, write and version call; the naming
	 * context is used only for the data source lookup.
	 */
	public ExportSqlToExcel(ContentService cs, ProcessAnalyticsService pas, SmartServiceContext smartServiceCtx, Context ctx) {
		this.smartServiceCtx = smartServiceCtx;
		this.cs = cs;
		this.ctx = ctx;
	}

	public void run() throws SmartServiceException {
		// The user locale is preferred, with the primary locale as fallback. It only chooses the
		// day/month order of the date formats in exportSQLCells.
		Locale currentLocale = (smartServiceCtx.getUserLocale() != null) ? smartServiceCtx.getUserLocale() : smartServiceCtx.getPrimaryLocale();
		// Stays null if registerDocument throws, so discardDocument then has nothing to remove.
		Long docId = null;
		try {
			docId = registerDocument();
			initDocFromTemplate(docId, excelBaseTemplate);
			exportStaticCells(docId);
			exportSQLCells(docId, currentLocale);

			// Successfully finished so return the new document ID
			outputDocument = docId;

		} catch (Exception e) {
			LOG.error(e, e);
			// Runs before the exception is rethrown, so no half-written version remains; its own
			// failures are only logged.
			discardDocument(docId);
			// The exception message becomes the parameter of the "error.export.general" user
			// message.
			throw createException(e, "error.export.general", e.getMessage());
		}
	}

	/**
	 * Copies the template's current content into the new version's file, or writes a blank
	 * workbook with one sheet so that sheet index 0 exists.
	 */
	private void initDocFromTemplate(Long docId, Long templateId) throws Exception {

		XSSFWorkbook wb = null;

		if (templateId != null) {
			// need to open template and find content details
			final Document xls = (Document) cs.getVersion(templateId, ContentConstants.VERSION_CURRENT);
			// The current version's content id maps to the file the template bytes are read from.
			final String documentPath = cs.getInternalFilename(xls.getCurrentContentId());

			try (FileInputStream fis = new FileInputStream(documentPath)) {
				wb = new XSSFWorkbook(fis);
			}

		} else {
			wb = new XSSFWorkbook();
			wb.createSheet("Sheet1");
		}
		writeDocumentContent(docId, wb);

	}

	/**
	 * Silently does nothing when either array is missing or their lengths differ. Each value is
	 * written as text into the cell that ExportHelper.getCell returns for its key on the
	 * configured sheet.
	 */
	private void exportStaticCells(Long docId) throws Exception {
		// Load the saved template document with workbook and Sheet details
		if (cellKeys != null && cellValues != null && (cellKeys.length == cellValues.length)) {

			XSSFWorkbook wb = null;

			// Load workbook and sheet details
			final Document xls = (Document) cs.getVersion(docId, ContentConstants.VERSION_CURRENT);
			final String documentPath = cs.getInternalFilename(xls.getCurrentContentId());

			try (FileInputStream fis = new FileInputStream(documentPath)) {
				wb = new XSSFWorkbook(fis);
			}

			final XSSFSheet s = wb.getSheetAt(sheetNumber.intValue());

			for (int i = 0; i < cellKeys.length; i++) {
				final Cell cell = ExportHelper.getCell(s, cellKeys[i]);
				cell.setCellValue(cellValues[i]);
			}

			writeDocumentContent(docId, wb);
		}
	}

	/**
	 * Writes the result set as a block anchored at startingCell, one row per record. With a header
	 * row, column names go on the anchor row and data starts one row below. Cells not yet in a row
	 * are created as the cursor moves right.
	 */
	private void exportSQLCells(Long docId, Locale currentLocale) throws Exception {
		// Load the saved template document with workbook and Sheet details
		final XSSFWorkbook wb;

		// Load workbook and sheet details
		final Document xls = (Document) cs.getVersion(docId, ContentConstants.VERSION_CURRENT);
		final String documentPath = cs.getInternalFilename(xls.getCurrentContentId());

		try (FileInputStream fis = new FileInputStream(documentPath)) {
			wb = new XSSFWorkbook(fis);
		}

		// The rows are written into the template workbook itself: a streaming (SXSSF) workbook
		// over it could only append rows below the template's last row, and the starting cell
		// (or a row holding Cell_Keys) may lie on or above it.
		// sheet_number is a 0-based sheet index.
		final XSSFSheet s = wb.getSheetAt(sheetNumber.intValue());
		// Excel format codes: for Locale.US the month comes first, otherwise the day; the result
		// is used by the date style passed to populateCellValue.
		String dateformat = "d/m/yyyy";
		if (currentLocale.equals(Locale.US)) {
			dateformat = "m/d/yyyy";
		}

		// getFormat registers each custom format string in the workbook and returns its index for
		// the styles.
		final DataFormat df = wb.createDataFormat();
		final CellStyle cellStyleDateAndTime = wb.createCellStyle();
		cellStyleDateAndTime.setDataFormat(df.getFormat(dateformat + " h:mm"));

		final CellStyle cellStyleDate = wb.createCellStyle();
		cellStyleDate.setDataFormat(df.getFormat(dateformat));

		LOG.info("JNDI Connection String Name : " + jndiName);
		LOG.info("Context String Name : " + ctx);

		// Getting datasource
		ds = (DataSource) ctx.lookup(jndiName);
		LOG.info(" Datasource = " + ds);

		// The query runs without parameters. Result set, statement and connection are closed in
		// reverse order, even when writing a cell throws.
		try (Connection con = ds.getConnection();
			 PreparedStatement stmt = con.prepareStatement(sql);
			 ResultSet rs = stmt.executeQuery();) {

			LOG.info(" Connected to JNDI = " + con);
			LOG.info(" Statement = " + stmt);
			LOG.info(" Resultset = " + rs);

			ResultSetMetaData rsmd = rs.getMetaData();
			LOG.info(" Resultset Meta data = " + rsmd);
			// A null or empty starting cell means A1; the field itself is overwritten, so the
			// default is kept on the instance.
			startingCell = StringUtils.isEmpty(startingCell) ? "A1" : startingCell;

			Cell reportStart = ExportHelper.getCell(s, startingCell);
			Cell current = reportStart;


			LOG.info(" Written to Cell");
			LOG.info("Column Count = " + rsmd.getColumnCount());
			final int colCount = rsmd.getColumnCount();

			// Add header row
			if (includeHeaderRow != null && includeHeaderRow) {
				for (int i = 0; i < colCount; i++) {

					// Uses the column name from the metadata, not the column label.
					current.setCellValue(rsmd.getColumnName(i + 1));
					LOG.info("Column Header " + i);
					Cell next = current.getRow().getCell(current.getColumnIndex() + 1);
					if (next == null) {
						next = current.getRow().createCell(current.getColumnIndex() + 1);
					}
					current = next;
				}

				// After the header loop the cursor sits one cell past the last column, so it is
				// reset to the start column on the row below the anchor.
				current = ExportHelper.getCell(s, reportStart.getRowIndex() + 1, reportStart.getColumnIndex());
				LOG.info(" Header row written");
			}

			// rowIndex is the row the cursor jumps to after the current record. For anchor B3 (row
			// index 2) without a header, data starts on row 2 and rowIndex is 3. With a header,
			// the header is on row 2, data starts on row 3, and rowIndex is 4.
			int rowIndex = reportStart.getRowIndex() + 1;

			if (includeHeaderRow != null && includeHeaderRow) {
				rowIndex = rowIndex + 1;
			}

			while (rs.next()) {

				// Moving right after the last column still creates one empty cell past the block
				// in each row.
				for (int i = 0; i < colCount; i++) {
					final int column = i + 1;
					populateCellValue(rs, current, column, cellStyleDate);

					// next cell or new row
					Cell next = current.getRow().getCell(current.getColumnIndex() + 1);
					if (next == null) {
						next = current.getRow().createCell(current.getColumnIndex() + 1);
					}
					current = next;

				}

				// move to next row at start column
				current = ExportHelper.getCell(s, rowIndex++, reportStart.getColumnIndex());
			}

		}

		LOG.info(" Result set closed ");
		LOG.info(" Statement closed ");
		LOG.info(" Connection closed ");

		// Save the workbook to the document
		writeDocumentContent(docId, wb);

	}

	/**
	 * Accepts either workbook kind; anything that is not an XSSFWorkbook is cast to SXSSFWorkbook.
	 */
	private void writeDocumentContent(Long docId, Object wb) throws Exception {
		final File file = new File(cs.getInternalFilename(docId));
		File directory = new File(file.getParentFile().getAbsolutePath());
		// Creates any missing parent directories so the FileOutputStream below can open the file.
		directory.mkdirs();
		LOG.debug(" Document Created, documentID = " + docId);
		LOG.debug(" File created, filepath from file = " + file.getAbsolutePath());
		LOG.debug(" Document Created, filepath = " + cs.getInternalFilename(docId));

		try (FileOutputStream out = new FileOutputStream(file)) {
			if (wb instanceof XSSFWorkbook) {
				((XSSFWorkbook) wb).write(out);
			}
			else {
				((SXSSFWorkbook) wb).write(out);
			}
		}
		LOG.debug(" File stream closed");

		// Must follow the write so that the stored size reflects the bytes just written.
		cs.setSizeOfDocumentVersion(docId);
	}

	/**
	 * Chooses the write by the column's JDBC type. SQL NULL values, empty strings and unlisted
	 * types leave the cell as it was, so template contents in that cell survive. Unlisted types
	 * are only logged as warnings.
	 */
	private void populateCellValue(ResultSet rs, Cell current, int column, CellStyle cellStyleDate) throws Exception {

		final int coltype = rs.getMetaData().getColumnType(column);
		Date d = null;

		switch (coltype) {

		case Types.TIMESTAMP:
			d = rs.getTimestamp(column);
			// Dates are written as text (dd-MMM-yyyy, with HH:mm:ss for timestamps), not as numeric
			// dates. The style is applied as well.
			if (d != null && !rs.wasNull()) {
				// The numeric date style is set although the value written is text.
				current.setCellStyle(cellStyleDate);
				current.setCellValue(DATETIME_FORMAT.format(d));
				LOG.debug("Timestamp Value written : " + DATETIME_FORMAT.format(d));
			}
			break;
		case Types.DATE:
			d = rs.getDate(column);
			if (d != null && !rs.wasNull()) {
				current.setCellStyle(cellStyleDate);
				current.setCellValue(DATE_FORMAT.format(d));
				LOG.debug("Date Value written : " + DATE_FORMAT.format(d));
			}
			break;
		case Types.TIME:
			d = rs.getTime(column);
			if (d != null && !rs.wasNull()) {
				current.setCellStyle(cellStyleDate);
				current.setCellValue(TIME_FORMAT.format(d));
				LOG.debug("Time Value written : " + TIME_FORMAT.format(d));
			}
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			// getDouble returns 0 for SQL NULL, so wasNull is what tells a real zero from a
			// missing value.
			final double doubleValue = rs.getDouble(column);
			if (!rs.wasNull()) {
				current.setCellType(CellType.NUMERIC);
				current.setCellValue(doubleValue);
				LOG.debug("Float Value written : " + doubleValue);
			}
			break;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			final String charValue = rs.getString(column);
			if (rs.wasNull())
				break;
			// Empty strings are skipped like nulls, leaving any template value in place.
			if (StringUtils.isEmpty(charValue))
				break;
			current.setCellType(CellType.STRING);
			current.setCellValue(charValue);
			LOG.debug("Char Value written : " + charValue);

			break;
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
			final String ncharValue = rs.getNString(column);
			if (rs.wasNull())
				break;
			if (StringUtils.isEmpty(ncharValue))
				break;
			current.setCellType(CellType.STRING);
			current.setCellValue(ncharValue);
			LOG.debug("NChar Value written : " + ncharValue);

			break;
		case Types.BIT:
		case Types.BOOLEAN:
			final boolean b = rs.getBoolean(column);
			if (rs.wasNull()) {
				break;
			}
			current.setCellType(CellType.STRING);
			// Booleans become the text "Yes" or "No", not spreadsheet booleans.
			current.setCellValue(b ? "Yes" : "No");
			LOG.debug("Boolean Value written : " + b);
			break;
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			long longValue = rs.getLong(column);
			if (rs.wasNull()) {
				break;
			}
			current.setCellType(CellType.NUMERIC);
			// Cell numbers are doubles, so integer values beyond 2^53 lose precision here.
			current.setCellValue(longValue);
			LOG.debug("Int Value written : " + longValue);

			break;
		default:
			LOG.warn("Error no handler for " + coltype);
			break;
		}

	}

	/**
	 * Registers a new document in the correct folder
	 *
	 * @return the new document ID of the exceltemplate
	 * @throws Exception
	 */
	private Long registerDocument() throws Exception {
		// name of new document
		String name = documentNameToCreate;
		// The extension is fixed, so a same-named document is matched only if it is also xlsx.
		String extension = "xlsx";

		// filter for any documents existing with the same name
		ContentFilter cf = new ContentFilter(ContentConstants.TYPE_DOCUMENT);
		cf.setName(name);
		cf.setExtension(new String[] { extension });

		// If we have a document to overwrite create a new version
		if(documentToOverwrite != null){
			Document d = (Document) cs.getVersion(documentToOverwrite, ContentConstants.VERSION_CURRENT);
			// Requests a fresh file-system location for the new version's content.
			d.setFileSystemId(ContentConstants.ALLOCATE_FSID);
			Approval approval = cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);
			// The first id in the approval is the id that every later pass reads and writes.
			return approval.getId()[0];
		} else {		
			// retrieve exising documents from the folder
			Content[] children = cs.getChildren(documentSaveDirectory, cf, 0);

			// no document with this name yet, so create a new one
			if ((children == null || children.length == 0)) {
				LOG.debug("Creating document from scratch");
				Document d = new Document(documentSaveDirectory, name, extension);
				d.setState(0xff);
				d.setFileSystemId(ContentConstants.ALLOCATE_FSID);
				return cs.create(d, ContentConstants.UNIQUE_FOR_PARENT);
			} else {
				// get the first result we find (should only have one)
				Document d = (Document) children[0];
				LOG.debug("Retrieved a previous document = " + d.getId());
				d.setFileSystemId(ContentConstants.ALLOCATE_FSID);

				// create a new version of the existing document
				Approval approval = cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);

				return approval.getId()[0];
			}
		}
	}

	/**
	 * After a failure no partial document stays: the version registered for this run is removed
	 * (the whole document when this run created it).
	 */
	private void discardDocument(Long docId) {
		if (docId == null) {
			return;
		}
		try {
			// Version id 1 means this run created the document, so the whole document is deleted.
			// Otherwise only the current version added by this run is removed.
			if (cs.getVersion(docId, ContentConstants.VERSION_CURRENT).getVersionId() == 1) {
				cs.delete(docId, false);
			} else {
				cs.deleteVersion(docId, ContentConstants.VERSION_CURRENT, false);
			}
		} catch (Exception e) {
			LOG.error(e, e);
		}
	}

	/**
	 * Wraps the cause with a localized user message key and its parameters.
	 */
	private SmartServiceException createException(Throwable t,
			String key, Object... params) {
		return new SmartServiceException.Builder(getClass(), t).userMessage(key,
				params).build();
	}

	/**
	 * Performs no save-time checks; required inputs are enforced only through the Input
	 * annotations.
	 */
	public void onSave(MessageContainer messages) {
	}

	public void validate(MessageContainer messages) {
	}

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
	@Name("excel_base_template")
	@DocumentDataType
	public void setExcelBaseTemplate(Long val) {
		this.excelBaseTemplate = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("starting_cell")
	public void setStartingCell(String val) {
		this.startingCell = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("sheet_number")
	public void setSheetNumber(Long val) {
		this.sheetNumber = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("document_name_to_create")
	public void setDocumentNameToCreate(String val) {
		this.documentNameToCreate = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("document_save_directory")
	@FolderDataType
	public void setDocumentSaveDirectory(Long val) {
		this.documentSaveDirectory = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("include_header_row")
	public void setIncludeHeaderRow(Boolean val) {
		this.includeHeaderRow = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("document_to_overwrite")
	@DocumentDataType
	public void setDocumentToOverwrite(Long val) {
		this.documentToOverwrite = val;
	}

	/**
	 * Remains null until a run finishes all three passes.
	 */
	@Name("output_document")
	@DocumentDataType
	public Long getOutput_document() {
		return this.outputDocument;
	}

	/**
	 * Cell keys are passed unchanged to ExportHelper.getCell on the configured sheet.
	 */
	@Input(required = Required.OPTIONAL)
	@Name("Cell_Keys")
	public void setCellKeys(String[] val) {
		this.cellKeys = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("Cell_Values")
	public void setCellValues(String[] val) {
		this.cellValues = val;
	}

}
