/*
 * Fills an Excel workbook from a stored process report and saves it as a document, running as a
 * palette node in the "Excel Tools" group. The platform calls the input setters first, then run(),
 * then reads the Output_Document getter. run() opens a template workbook or a new blank one and
 * writes the key/value strings into cells. It then loads the report and adds context and equality
 * filters to it before fetching all its rows. Header and body cells are written from the starting
 * cell, and registerDocument() supplies the target document whose file the workbook is written to.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.ExportHelper;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.GenericTypedVariable;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.Filter;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.process.analytics2.ReportResultPage;
import com.torneno.suiteapi.process.analytics2.SimpleColumnFilter;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A smart service whose inputs arrive through the annotated setters and are kept in fields until
 * run() reads them, so every setter must be called before run().
 */
@PaletteInfo(paletteCategory = "Integration Services", palette = "Excel Tools")
public class ExportReportDataToExcel extends AppianSmartService {
	private static final Logger LOG = Logger
			.getLogger(ExportReportDataToExcel.class);

	/* inputs */
	private final SmartServiceContext smartServiceCtx;
	/**
	 * Document id of the template workbook; when null a blank workbook with one sheet is used.
	 */
	private Long excelTemplate;
	/**
	 * Cell references paired by index with cellValues, so the two arrays need equal lengths.
	 */
	private String[] cellKeys;
	private String[] cellValues;
	/**
	 * When set, this document gets a new version and folder and newDocumentName are not used for
	 * the lookup.
	 */
	private Long documentToOverride;
	private Long folder;
	private String newDocumentName;
	private String reportStartingCell;
	/**
	 * Id of the process report to export; null or a value of zero or less skips the report part
	 * entirely.
	 */
	private Long report;
	/**
	 * Id of the written document, set at the end of run() and read back through getDocument().
	 */
	private Long document;
	/**
	 * Column names matched by index against filterValues; each pair becomes one equality filter.
	 */
	private String[] filterColumns;
	private TypedValue[] filterValues;
	/**
	 * Id of the object the report runs against; which object type it is depends on the report's
	 * context type.
	 */
	private TypedValue reportContext;
	private boolean includeHeaderRow = true;
	/**
	 * Zero-based index of the sheet that receives both the cell substitutions and the report rows.
	 */
	private Long sheetNumber = 0L;

	private ProcessAnalyticsService pas;
	private ContentService cs;

	/**
	 * Services come in through the constructor and run() uses them to read templates and reports
	 * and to write the output.
	 */
	public ExportReportDataToExcel(ContentService cs,
			ProcessAnalyticsService pas, SmartServiceContext smartServiceCtx) {
		this.smartServiceCtx = smartServiceCtx;

		this.cs = cs;
		this.pas = pas;
	}

	/**
	 * Nothing is checked when the node is saved; all input handling happens in run().
	 */
	@Override
	public void onSave(MessageContainer messages) {
	}

	/**
	 * Input combinations are not validated here; bad pairings are logged or skipped inside run()
	 * instead.
	 */
	@Override
	public void validate(MessageContainer messages) {
	}

	/**
	 * Errors from the inner block are logged and wrapped as a SmartServiceException with the
	 * "error.export.general" message key. The outer catch rethrows any Throwable, checked or not,
	 * unchanged.
	 */
	@Override
	public void run() throws SmartServiceException {
		try {
			// The user's locale is preferred; the primary locale is the fallback when the user has
			// none.
			Locale currentLocale = smartServiceCtx.getUserLocale() != null ? smartServiceCtx
					.getUserLocale() : smartServiceCtx.getPrimaryLocale();

			try {
				// ======================================
				// Open Template Excel document
				// ======================================
				Workbook wb = new XSSFWorkbook();
				// This blank sheet only keeps sheet index 0 valid when no template is given; a
				// template replaces the whole workbook.
				wb.createSheet("Sheet1");

				if (excelTemplate != null) {

					Document xls = (Document) cs
							.getVersion(excelTemplate,
									ContentConstants.VERSION_CURRENT);
					// The template is read straight from its file on disk through the content
					// service's internal filename, using the current version.
					String documentPath = cs.getInternalFilename(xls.getCurrentContentId());

					try (FileInputStream fis = new FileInputStream(documentPath)) {

						// Finds the workbook instance for the template file
						wb = WorkbookFactory.create(fis);
					}
				}

				// ======================================
				// Apply simple cell key substitutions
				// ======================================
				Sheet s = wb.getSheetAt(sheetNumber.intValue());

				// If either array is null or the lengths differ, no substitution is done and
				// nothing is logged.
				if ((cellKeys != null) && (cellValues != null)
						&& (cellKeys.length == cellValues.length)) {

					for (int i = 0; i < cellKeys.length; i++) {
						Cell cell = ExportHelper.getCell(s, cellKeys[i]);
						cell.setCellValue(cellValues[i]);
					}
				}

				// construct date format based on locale
				String dateformat = "d/m/yyyy";

				// Only exactly Locale.US gets month-first dates; every other locale, other English
				// ones included, keeps day-first.
				if (currentLocale.equals(Locale.US)) {
					dateformat = "m/d/yyyy";
				}

				// Cell style for date-and-time values
				DataFormat df = wb.createDataFormat();
				// Both styles are created once per workbook and shared by every date cell written
				// below.
				CellStyle cellStyleDateAndTime = wb.createCellStyle();

				cellStyleDateAndTime.setDataFormat(df.getFormat(dateformat
						+ " h:mm"));

				// Cell style for date values
				CellStyle cellStyleDate = wb.createCellStyle();
				cellStyleDate.setDataFormat(df.getFormat(dateformat));

				// ================================================
				// Load report object and apply dynamic filters
				// ================================================
				if ((report != null) && (report.intValue() > 0)) {
					// Context and filters are set on the copy taken next, not on the loaded report
					// object.
					ProcessReport storedReport = loadReportFromArf(report);
					ProcessReport reportCopy = storedReport.copy();

					ReportData reportData = reportCopy.getData();

					// The context value is turned to text and parsed as a long, so it must be a
					// whole-number id.
					if ((reportContext != null)
							&& (reportContext.getValue() != null)) {
						LocalObject[] context = new LocalObject[1];
						context[0] = new LocalObject();

						// Context types 1 and 2 map to a process model, 4 to a process, 5 to 8 and
						// 10 to a user, 9 and 11 to a group. Any other type leaves the LocalObject
						// without a type or id.
						switch (reportData.getContextType()) {
						case 1:
						case 2:
							context[0]
									.setType(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL);
							context[0].setId(Long
									.parseLong(reportContext.getValue()
											.toString()));
							break;
						case 5:
						case 6:
						case 7:
						case 8:
						case 10:

							context[0].setType(ObjectTypeMapping.TYPE_USER);
							context[0].setId(Long
									.parseLong(reportContext.getValue()
											.toString()));
							break;
						case 9:
						case 11:

							context[0].setType(ObjectTypeMapping.TYPE_GROUP);
							context[0].setId(Long
									.parseLong(reportContext.getValue()
											.toString()));
							break;
						case 4:

							context[0]
									.setType(ObjectTypeMapping.TYPE_BPM_PROCESS);
							context[0].setId(Long
									.parseLong(reportContext.getValue()
											.toString()));
							break;
						}

						reportData.setContext(context);
					}

					// Filters are added only when both arrays exist with equal lengths; a length
					// mismatch is just logged and the report runs unfiltered.
					if ((filterColumns != null) && (filterColumns.length > 0)) {
						if ((filterValues != null)
								&& (filterValues.length == filterColumns.length)) {
							// The report's existing base filters are kept and the new ones are
							// appended after them.
							Filter[] filters = reportData.getBaseFilters();
							ArrayList<Filter> filtersList = new ArrayList<Filter>();
							if (filters != null) filtersList.addAll(Arrays.asList(filters));

							for (int i = 0; i < filterColumns.length; i++) {
								SimpleColumnFilter filter = new SimpleColumnFilter();
								filter.setApply(true);

								// map name to localid
								Integer columnLocalId = null;

								// Names match case-insensitively and the first matching column
								// wins, so "Status" and "status" find the same column.
								for (Column c : reportData.getColumns()) {
									String name = c.getName();

									if (name.toLowerCase().equals(
											filterColumns[i].toLowerCase())) {
										columnLocalId = c.getLocalId();
										break;
									}
								}

								// An unknown column name is logged and its filter dropped while
								// the remaining pairs are still applied.
								if (columnLocalId == null) {
									LOG.error("cannot find column for name "
											+ filterColumns[i]);
								} else {
									filter.setColumnLocalId(columnLocalId);
									// The filter value keeps the instance type of its TypedValue,
									// so it must have the same type as the column.
									filter.setComparison(SimpleColumnFilter.ComparisonType.EQUAL
											.getIntValue());

									GenericTypedVariable constant = new GenericTypedVariable();
									constant.setType(filterValues[i]
											.getInstanceType());
									constant.setValue(filterValues[i].getValue());
									filter.setConstant(constant);
									filtersList.add(filter);
								}
							}

							reportData.setBaseFilters(filtersList
									.toArray(new Filter[filtersList.size()]));
						} else {
							LOG.error("filter columns array and filter values arrays must be of the same length.");
						}
					}

					// ======================================
					// Extract report data
					// ======================================
					// A batch size of -1 fetches every row of the report in one page.
					Long batchSize = -1L;
					reportData.setBatchSize(batchSize.intValue());
					reportData.setStartIndex(0);

					LOG.debug("Report data to execute : " + reportData);

					// Results come back as a single page starting at row 0, since the batch size
					// is -1.
					ReportResultPage reportResultPage = pas
							.getReportPageWithTypedValues(reportData);
					// The column order of the report data decides the left-to-right order of both
					// the header and the body cells.
					Column[] columns = reportData.getColumns();

					// =======================================================
					// Determine starting row & col to render report data into
					// =======================================================
					reportStartingCell = (StringUtils.isEmpty(reportStartingCell)) ? "a1"
							: reportStartingCell;

					// An empty starting cell defaults to "a1". ExportHelper resolves the reference
					// on the chosen sheet.
					Cell reportStart = ExportHelper.getCell(s,
							reportStartingCell);
					Cell current = reportStart;

					// =======================================================
					// Draw Header Row
					// =======================================================

					if (includeHeaderRow) {
						// Hidden columns are skipped, so with four columns of which one is hidden
						// and a start at A1, headers fill A1 to C1.
						for (Column c : columns) {

							if (c.getShow()) {
								current.setCellValue(c.getName());
								Cell next = current.getRow().getCell(
										current.getColumnIndex() + 1);

								if (next == null) {
									next = current.getRow().createCell(
											current.getColumnIndex() + 1);
								}

								current = next;
							}
						}

						// Body rows then begin one row below the header, in the starting column.
						current = ExportHelper.getCell(s, reportStart.getRowIndex() + 1,
								reportStart.getColumnIndex());
					}

					// =======================================================
					// Draw Body Rows
					// =======================================================
					int rowIndex = current.getRowIndex();
					// Without a header row, rowIndex equals the starting cell's row, so the first
					// data row overwrites that cell.
					int startColumn = reportStart.getColumnIndex();

					// Each result is a map keyed by the column's string id, holding one TypedValue
					// per column.
					for (int i = 0; i < reportResultPage.getResults().length; i++) {
						HashMap<?, ?> rowData = (HashMap<?, ?>) reportResultPage
								.getResults()[i];
						int colIndex = startColumn;

						for (Column c : columns) {
							if (c.getShow()) {
								current = ExportHelper.getCell(s, rowIndex, colIndex);
								TypedValue tv = (TypedValue) rowData
										.get(c.getStringId());

								// Timestamp is tested before Date because it is a subclass of
								// Date; in the other order timestamps would lose the time format.
								if (tv.getValue() instanceof String) {
									current.setCellValue((String) tv
											.getValue());
								} else if (tv.getValue() instanceof Timestamp) {
									current.setCellValue((Timestamp) tv
											.getValue());
									current.setCellStyle(cellStyleDateAndTime);
								} else if (tv.getValue() instanceof Date) {
									current.setCellValue((Date) tv.getValue());
									current.setCellStyle(cellStyleDate);
								} else if (tv.getValue() instanceof Number) {
									// Any numeric type goes through its text form to a double, so
									// an Integer 42 becomes the number cell 42.0.
									current.setCellValue(Double.parseDouble(tv
											.getValue().toString()));
								} else if (tv.getValue() instanceof String[]) {
									// A single-element array is written as that element; longer
									// ones are joined with ", ", for example {"a","b"} becomes "a,
									// b".
									String[] strings = (String[]) tv.getValue();

									if (strings.length == 1) {
										current.setCellValue(strings[0]);
									} else {
										current.setCellValue(StringUtils.join(
												strings, ", "));
									}
								} else if (tv.getValue() instanceof Long[]) {
									// One long is written as text and not as a number, so 7
									// becomes the string "7".
									Long[] longs = (Long[]) tv.getValue();

									if (longs.length == 1) {
										current.setCellValue(longs[0] + "");
									} else {
										current.setCellValue(StringUtils.join(
												longs, ", "));
									}
								} else if (tv.getValue() instanceof LocalObject[]) {
									LocalObject[] objects = (LocalObject[]) tv
											.getValue();

									if (objects.length == 1) {
										// A lone object without a numeric id falls back to its
										// string id; with an id, that id is written as a number.
										if (objects[0].getId() == null) {
											current.setCellValue(objects[0].getStringId());
										} else {
											current.setCellValue(objects[0].getId());
										}
									} else {
										current.setCellValue(StringUtils.join(
												objects, ", "));
									}

								} else if (tv.getValue() == null) {
									// Null values become empty strings so the cell exists and
									// shows blank.
									current.setCellValue("");
								} else {
									LOG.error("cannot print this type: "
											+ tv.getValue().getClass().getName());
								}

								// This moves current one cell right, creating the cell if the row
								// lacks it; each new row then resets it through getCell().
								Cell next = current.getRow().getCell(
										current.getColumnIndex() + 1);

								if (next == null) {
									next = current.getRow().createCell(
											current.getColumnIndex() + 1);
								}

								current = next;
								colIndex++;
							}
						}

						// After each result row the write position drops one row, and colIndex
						// goes back to the starting column.
						rowIndex++;
					}
				}

				// ======================================
				// persist the Excel document
				// ======================================
				Document d = registerDocument();

				// The workbook is written straight to the document's storage file, overwriting
				// whatever registerDocument() left there.
				File file = new File(d.getInternalFilename());
				try (FileOutputStream fos = new FileOutputStream(file)) {
					wb.write(fos);
				}
				// The stored size is set from the real file length after the write, replacing the
				// placeholder given at creation.
				d.setSize((int) file.length());
				cs.updateFields(d, new Integer[] { ContentConstants.COLUMN_SIZE },
						ContentConstants.UNIQUE_NONE);
				this.document = d.getId();
			} catch (Exception e) {
				// The original exception stays as the cause, and its message is passed as the
				// argument to the user message.
				LOG.error(e, e);
				throw createException(e, "error.export.general", e.getMessage());
			}
		} catch (Throwable t) {
	        // sneakyThrow is declared to return a value only so this line compiles as a throw.
	        throw sneakyThrow(t);
	    }
	}

	/**
	 * Builds an exception whose user message is looked up by key with the given arguments filled
	 * in.
	 */
	private SmartServiceException createException(Throwable t, String key,
			Object... args) {
		return new SmartServiceException.Builder(this.getClass(), t)
				.userMessage(key, args).build();
	}

	/**
	 * Returns the document object whose internal file will receive the workbook. There are three
	 * cases: a new version of documentToOverride, a new version of the first xlsx with the same
	 * name in folder, or a new document in folder.
	 */
	private Document registerDocument() throws Exception {
		String name = newDocumentName;
		String extension = "xlsx";

		ContentFilter cf = new ContentFilter(ContentConstants.TYPE_DOCUMENT);
		cf.setName(name);
		cf.setExtension(new String[] { extension });

		Long docId = null;

		// This path uses neither newDocumentName nor folder.
		if (documentToOverride != null) {
			Document d = (Document) cs.getVersion(documentToOverride,
					ContentConstants.VERSION_CURRENT);
			cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);
			docId = d.getId();
		} else {

			// The filter keeps only documents whose name equals newDocumentName and whose
			// extension is xlsx.
			Content[] children = cs
					.getChildren(folder, cf, 0);

			if ((children == null) || (children.length == 0)) {

				// Doc was not found, create it
				Document d = new Document();
				d.setName(name);
				d.setExtension(extension);
				// Size 1 is a placeholder; run() writes the real size after saving the file.
				d.setSize(1);
				d.setParent(folder);
				d.setState(255);
				docId = cs.create(d, ContentConstants.UNIQUE_FOR_PARENT);
			} else {

				// Version the Doc
				Document d = (Document) children[0];
				// If several documents match, only the first one returned is versioned.
				cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);
				docId = d.getId();
			}
		}

		// The current version is downloaded so the Document returned has the internal filename of
		// the version just created.
		if (docId != null) {
			return cs.download(docId, ContentConstants.VERSION_CURRENT,
					false)[0];
		}

		return null;
	}

	/**
	 * Fetches the stored report by id; a PrivilegeException here ends up wrapped by run().
	 */
	private ProcessReport loadReportFromArf(Long reportId)
			throws PrivilegeException {
		return pas.getProcessReport(reportId);
	}

	@Input(required = Required.OPTIONAL)
	@Name("Filter_Values")
	public void setFilterValues(TypedValue[] val) {
		this.filterValues = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("Filter_Columns")
	public void setFilterColumns(String[] val) {
		this.filterColumns = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("Excel_Base_Template")
	@DocumentDataType
	public void setExcelTemplate(Long val) {
		this.excelTemplate = val;
	}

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

	@Input(required = Required.OPTIONAL)
	@Name("Document_to_Overwrite")
	@DocumentDataType
	public void setDocumentToOverride(Long val) {
		this.documentToOverride = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("New_Document_Folder")
	@FolderDataType
	public void setFolder(Long val) {
		this.folder = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("New_Document_Name")
	public void setNewDocumentName(String val) {
		this.newDocumentName = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("Report_Starting_Cell")
	public void setReportStartingCell(String val) {
		this.reportStartingCell = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("Report_Context")
	public void setReportContext(TypedValue val) {
		this.reportContext = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("Report")
	@DocumentDataType
	public void setReport(Long val) {
		this.report = val;
	}

	@Name("Output_Document")
	@DocumentDataType
	public Long getDocument() {
		return this.document;
	}

	@Input(required = Required.ALWAYS)
	@Name("Include_Header_Row")
	public void setIncludeHeaderRow(Boolean includeHeader) {
		// A null input falls back to writing the header row.
		this.includeHeaderRow = (includeHeader == null) ? true : includeHeader;
	}
	
	/**
	 * Sets the zero-based sheet index used by run(); this value overrides the default of 0.
	 */
	@Input(required = Required.ALWAYS)
	@Name("sheetNumber")
	public void setInteger(Long val) {
		this.sheetNumber= val;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is never checked at runtime, so the original Throwable is thrown as
		// it is.
		throw (T) thrown;
	}
}
