/*
 * Fills a workbook with keyed cell values and, optionally, the rows of a process report, then
 * stores it as an .xlsx document. The setters supply the inputs before run is called. run takes
 * the template (or a blank one-sheet workbook) and writes the keyed cells into the chosen sheet.
 * It then executes a modified clone of the report and lays out its visible columns from a starting
 * cell. registerDocument picks the target document, run writes the bytes into that document's
 * internal file, and getDocument exposes the resulting id.
 */
package com.torneno.ps.exceltools.smartservice.export;

import com.torneno.ps.exceltools.util.ExcelHelperUtils;
import com.torneno.ps.exceltools.util.ExportHelper;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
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
import com.torneno.suiteapi.process.framework.Unattended;
import com.torneno.suiteapi.process.palette.PaletteInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Unattended smart service that writes single cell values and the rows of a process report into
 * an .xlsx workbook. The workbook comes from an optional template. The result is saved as a new
 * document or as a new version of an existing one.
 */
@PaletteInfo(
    paletteCategory = "#Deprecated#",
    palette = "#Deprecated#")
@Unattended
@Deprecated
public class ExportReportDataToExcel extends AppianSmartService {
	private static final Logger LOG = Logger.getLogger(ExportReportDataToExcel.class);
	/**
	 * Supplies the user and primary locales; the locale only decides the order of day and month in
	 * date cell formats.
	 */
	private final SmartServiceContext smartServiceCtx;
	private Long excelTemplate;
	private String[] cellKeys;
	private TypedValue[] cellValues;
	private Long documentToOverride;
	private Long folder;
	private String newDocumentName;
	/**
	 * Spreadsheet-style reference of the top-left cell of the report block; it falls back to "a1"
	 * when empty.
	 */
	private String reportStartingCell;
	private Long report;
	private Long document;
	private String[] filterColumns;
	private TypedValue[] filterValues;
	private TypedValue reportContext;
	/**
	 * Defaults to true, so a header row of column names is written unless the input turns it off.
	 */
	private boolean includeHeaderRow = true;
	/**
	 * Zero-based sheet index passed to getSheetAt; without a template only index 0 exists, because
	 * the blank workbook gets a single sheet.
	 */
	private Long sheetNumber = 0L;
	
	private ProcessAnalyticsService pas;
	
	private ContentService cs;

	public ExportReportDataToExcel(ContentService cs, ProcessAnalyticsService pas, SmartServiceContext smartServiceCtx){
		this.smartServiceCtx = smartServiceCtx;
		this.cs = cs;
		this.pas = pas;
	}

	@Override
	public void run() throws SmartServiceException {
		// The user locale wins when present; otherwise the primary locale is used.
		Locale currentLocale = smartServiceCtx.getUserLocale() != null ? smartServiceCtx.getUserLocale() : smartServiceCtx.getPrimaryLocale();
		Workbook wb = new XSSFWorkbook();
		try {
			wb.createSheet("Sheet1");
			// A template replaces the blank workbook entirely, so sheetNumber then indexes the
			// template's own sheets.
			if(excelTemplate!=null){
					Document xls = (Document) cs.getVersion(excelTemplate, ContentConstants.VERSION_CURRENT);
					String documentPath = cs.getInternalFilename(xls.getCurrentContentId());
					wb = ExcelHelperUtils.getWorkbook(documentPath, "");
			}
			Sheet s = wb.getSheetAt(sheetNumber.intValue());
			// Cells are written only when both arrays are present and of equal length; a length
			// mismatch skips all of them without any log entry.
			if(cellKeys!=null && cellValues!=null){
				if(cellKeys.length == cellValues.length){
					for(int i=0;i<cellKeys.length;i++){
						Cell cell = ExportHelper.getCell(s, cellKeys[i]);
						TypedValue value = cellValues[i];
						// An empty value (or entry) leaves the cell blank.
						if(value == null || value.getValue() == null){
							cell.setCellValue("");
						} else if(value.getValue() instanceof String){
							cell.setCellValue((String)value.getValue());
						} else if(value.getValue() instanceof Long){
							// A Long is stored as a numeric cell through its double value, e.g.
							// 42L becomes 42.0; types not listed here are written as their
							// toString text.
							cell.setCellValue(((Long)value.getValue()).doubleValue()); 
						} else if(value.getValue() instanceof Double){
							cell.setCellValue((Double)value.getValue()); 
						} else {
							cell.setCellValue(value.getValue().toString());
						}
					}
				}
			}
			
			
			String dateformat = "d/m/yyyy";
			// Only the exact US locale gets month-first order, e.g. 3 April at 14:05 shows as
			// 4/3/yyyy 14:05 rather than 3/4/yyyy. Every other locale keeps day-first order.
			if (currentLocale.equals(Locale.US)) {
				dateformat = "m/d/yyyy";
			}
			// Both styles are built once and shared by every date cell, instead of creating one
			// style per cell.
			DataFormat df = wb.createDataFormat();
			CellStyle cellStyleDateAndTime = wb.createCellStyle();
			cellStyleDateAndTime.setDataFormat(df.getFormat(dateformat + " h:mm"));

			CellStyle cellStyleDate = wb.createCellStyle();
			cellStyleDate.setDataFormat(df.getFormat(dateformat));
		
			// A null, zero or negative report id skips the whole report section, so the workbook
			// holds only the keyed cells.
			if(report != null && report.intValue() > 0) {
				ProcessReport pr = loadReportFromArf(report);
				// The clone takes the context, filter and batch changes, so the report object
				// returned by the service is left as loaded.
				ProcessReport reportCopy = pr.clone();
				ReportData reportData = reportCopy.getData();
				
				// The context id is read by parsing the value's string form as a long. A
				// non-numeric value throws NumberFormatException, which the outer catch turns into
				// a SmartServiceException.
				if(reportContext != null && reportContext.getValue()!=null){
					LocalObject[] lo = new LocalObject[1];
					lo[0]= new LocalObject();
					// map the report's context type to the kind of object the context id refers to
					switch (reportData.getContextType()) {
						case 1:
						case 2:
							lo[0].setType(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL);
							lo[0].setId(Long.parseLong(reportContext.getValue() + ""));
							break;
						case 4:
							lo[0].setType(ObjectTypeMapping.TYPE_BPM_PROCESS);
							lo[0].setId(Long.parseLong(reportContext.getValue() + ""));
							break;
						case 5:
						case 6:
						case 7:
						case 8:
						case 10:
								lo[0].setType(ObjectTypeMapping.TYPE_USER);
								lo[0].setId(Long.parseLong(reportContext.getValue() + ""));
								break;
						case 9:
						case 11:
							lo[0].setType(ObjectTypeMapping.TYPE_GROUP);
							lo[0].setId(Long.parseLong(reportContext.getValue() + ""));
							break;
						// Context types not listed leave the local object without type or id, but
						// it is still set as the report context.
						default:
						  break;
					}
					reportData.setContext(lo);
					
				}
				// Each filter column name is matched case-insensitively against the report's
				// column names, and the first match wins. Names with no match are logged and
				// skipped while the other filters still apply. The new equality filters are added
				// after any existing base filters.
				if (filterColumns != null && filterColumns.length > 0) {
					if (filterValues != null && filterValues.length == filterColumns.length) {
						Filter[] filters = reportData.getBaseFilters();
						ArrayList<Filter> filtersList = new ArrayList<Filter>();
						if (filters != null) filtersList.addAll(Arrays.asList(filters));
						for (int i = 0; i < filterColumns.length; i++) {
							Integer columnLocalId = null;
							for (Column c : reportData.getColumns()) {
								String name = c.getName();
								if (name.toLowerCase().equals(filterColumns[i].toLowerCase())) {
									columnLocalId = c.getLocalId();
									break;
								}
							}
							if (columnLocalId == null) {
								LOG.error("cannot find column for name " + filterColumns[i]);
							} else {
								// create filter
								TypedValue tv = new TypedValue();
								tv.setInstanceType(filterValues[i].getInstanceType());
								tv.setValue(filterValues[i].getValue());
								SimpleColumnFilter filter = new SimpleColumnFilter(columnLocalId, SimpleColumnFilter.ComparisonType.EQUAL, tv,true);								
								filtersList.add(filter);
							}
						}

						reportData.setBaseFilters(filtersList.toArray(new Filter[filtersList.size()]));

					} else {
						// On a length mismatch no filter is added, but the report still runs with
						// its own base filters.
						LOG.error("filter columns array and filter values arrays must be of the same length.");
					}
				}
				
				
				
				
				// A batch size of -1 fetches every row of the report in one page.
				Long batchSize = -1L;
				reportData.setBatchSize(batchSize.intValue());
				reportData.setStartIndex(0);
				LOG.debug("Report data to execute : " + reportData);
				ReportResultPage reportResultPage = pas.getReportPageWithTypedValues(reportData);
				Column[] columns = reportData.getColumns();
				// The defaulted value is written back to the field, so it stays "a1" after this
				// run.
				reportStartingCell = StringUtils.isEmpty(reportStartingCell) ? "a1" : reportStartingCell;
				Cell reportStart = ExportHelper.getCell(s, reportStartingCell);
				Cell current = reportStart;
				// Header names go left to right from the starting cell, one per shown column, and
				// hidden columns leave no gap. Afterwards the cursor moves to the row below, so
				// data rows start there. Without a header, data starts on the starting cell's own
				// row.
				if (includeHeaderRow) {
					for (Column c : columns) {
						if (c.getShow()) {
							current.setCellValue(c.getName());
							Cell next = current.getRow().getCell(current.getColumnIndex() + 1);
							if (next == null) {
								next = current.getRow().createCell((current.getColumnIndex() + 1));
								
							}
							current = next;							
						}
					}
					current = ExportHelper.getCell(s, reportStart.getRowIndex() + 1, reportStart.getColumnIndex());
				}

				int rowIndex = current.getRowIndex();
				int startColumn = reportStart.getColumnIndex();

				// Each result is a map keyed by column string id, and row i goes to rowIndex. E.g.
				// a start of B3 with a header puts the first data row in row 4, from column B.
				for (int i = 0; i < reportResultPage.getResults().length; i++) {
					HashMap<?, ?> rowData = (HashMap<?, ?>) reportResultPage.getResults()[i];
					int colIndex = startColumn;
					for(Column c : columns){
						if(c.getShow()){
							current =ExportHelper.getCell(s, rowIndex, colIndex);
							
							TypedValue tv = (TypedValue) rowData.get(c.getStringId());
							// Timestamp is tested before Date because it is a subclass of Date;
							// swapping the two would give timestamps the date-only style and drop
							// the time.
							if (tv.getValue() instanceof String) {
								current.setCellValue((String) tv.getValue());
								
							} else if (tv.getValue() instanceof Timestamp) {
								current.setCellValue((Timestamp) tv.getValue());
								current.setCellStyle(cellStyleDateAndTime);
							} else if (tv.getValue() instanceof Date) {
								current.setCellValue((Date) tv.getValue());
								current.setCellStyle(cellStyleDate);
							} else if (tv.getValue() instanceof Number) {
								// Any Number goes through its decimal text into a double, e.g. an
								// Integer 7 becomes 7.0.
								current.setCellValue(Double.parseDouble(tv.getValue().toString()));
							} else if (tv.getValue() instanceof String[]) {
								String[] strings = (String[]) tv.getValue();
								// A single-element array is written as its only element; larger
								// arrays are joined with ", ", e.g. {"a","b"} becomes "a, b".
								if (strings.length == 1) {
									current.setCellValue(strings[0]);	
								} else {
									current.setCellValue(StringUtils.join(strings, ", "));
								}
							} else if (tv.getValue() instanceof Long[]) {
								Long[] longs = (Long[]) tv.getValue();
								if (longs.length == 1) {
									current.setCellValue(longs[0] + "");
								} else {
									current.setCellValue(StringUtils.join(longs, ", "));
								}
							}else if(tv.getValue() instanceof LocalObject[]){
								LocalObject[] objects = (LocalObject[]) tv.getValue();
								if (objects.length == 1) {
									// A single local object is written as its numeric id when it
									// has one, otherwise as its string id.
									if(objects[0].getId()==null){
										current.setCellValue(objects[0].getStringId());
									} else {
										current.setCellValue(objects[0].getId());
									}
								} else {
									current.setCellValue(StringUtils.join(objects, ", "));
								}
							} else if (tv.getValue() == null) {
								current.setCellValue("");
							} else {
								// An unsupported type is only logged, and its cell keeps whatever
								// it held before, such as template content.
								LOG.error("cannot print this type: " + tv.getValue().getClass().getName());
							}
							// This lookup or creation of the next cell is not used to place
							// values, since each value cell is fetched again by rowIndex and
							// colIndex. It only ensures the cell to the right exists.
							Cell next = current.getRow().getCell(current.getColumnIndex() + 1);
							if (next == null) {
								next = current.getRow().createCell((current.getColumnIndex() + 1));
								
							}
							current = next;
							colIndex++;
						}	
					}
					
				
					rowIndex++;
				}
			}
			  Document d = registerDocument();
			  File file = new File(d.getInternalFilename());
			  try (FileOutputStream fos = new FileOutputStream(file)) {
				  // Formulas from the template are marked for recalculation when the file is
				  // opened, so they reflect the newly written cells.
				  wb.setForceFormulaRecalculation(true);
				  wb.write(fos);
			  }
			  // The size is set only after writing because a new document is created with a
			  // placeholder size of 1.
			  d.setSize((int) file.length());
			  cs.updateFields(d, new Integer[]{ContentConstants.COLUMN_SIZE}, ContentConstants.UNIQUE_NONE);	
			  // Set only on success, so the output stays unset when any step above throws.
			  document = d.getId();
		    } catch (Exception e) {
				// Every failure, including template loading, report execution and file writing, is
				// logged and rethrown with the "error.export.general" message key and the original
				// message.
				LOG.error(e.getMessage(), e);
				throw createException(e, "error.export.general", e.getMessage());
			} finally {
				try {
					// Closing runs on success and failure alike; a close error is only logged, so
					// it never hides the original exception.
					wb.close();
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
				}
			}

	}
	/**
	 * Builds a SmartServiceException for this class that wraps the cause and carries a localized
	 * user message key with its arguments.
	 */
	private SmartServiceException createException(Throwable t, String key, Object... args) {
		return new SmartServiceException.Builder(this.getClass(), t).userMessage(key, args).build();
	}
	/**
	 * Chooses the target document in order. An explicit document to overwrite comes first. Next is
	 * an existing document in the folder with the same name and the xlsx extension. Otherwise a
	 * new document is created. The first two get a new version, so earlier content stays in
	 * history. It then downloads the current version so that run can write to its internal file.
	 */
	private Document registerDocument() throws Exception {
		String name = newDocumentName;
		String extension = "xlsx";
		ContentFilter cf = new ContentFilter(ContentConstants.TYPE_DOCUMENT);
		cf.setName(name);
		cf.setExtension(new String[] { extension });

		Long docId = null;
		if (documentToOverride != null) {
			Document d = (Document) cs.getVersion(documentToOverride, ContentConstants.VERSION_CURRENT);
			cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);
			docId = d.getId();
		} else {

			ResultPage children = cs.getChildrenPaging(folder, cf, 0, 0, 1,
					ContentConstants.COLUMN_NONE, Constants.SORT_ORDER_ASCENDING);
			// No matching child, or no result page, means a new document is created in the folder
			// under the given name.
			if (children == null || children.getAvailableItems() == 0) {

				Document d = new Document();
				d.setName(name);
				d.setExtension(extension);
				d.setSize(1);
				d.setParent(folder);
				d.setState(255);
				docId = cs.create(d, ContentConstants.UNIQUE_FOR_PARENT);

			} else {
				// When a match exists, only the first result is reused and gets a new version.
				Document d = (Document) children.getResults()[0];
				cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);
				docId = d.getId();
			}
		}
		if (docId != null) {
			return cs.download(docId, ContentConstants.VERSION_CURRENT, false)[0];

		}
		return null;

	}
	/**
	 * Loads the report definition by id through the analytics service; a missing privilege
	 * surfaces as PrivilegeException.
	 */
	private ProcessReport loadReportFromArf(Long reportId) throws PrivilegeException {
		return pas.getProcessReport(reportId);
	}
	
	@Override
	public void onSave(MessageContainer messages) {


	}

	@Override
	public void validate(MessageContainer messages) {

	}
	@Input(required = Required.OPTIONAL)
	@Name("Filter_Values")
	public void setFilterValues(TypedValue[] filterValues) {
		this.filterValues = filterValues;
	}

	@Input(required = Required.OPTIONAL)
	@Name("Filter_Columns")
	public void setFilterColumns(String[] filterColumns) {
		this.filterColumns = filterColumns;
	}
	

	@Input(required = Required.OPTIONAL)
	@Name("Excel_Base_Template")
	@DocumentDataType
	public void setExcelTemplate(Long excelTemplate) {
		this.excelTemplate = excelTemplate;
	}
	

	@Input(required = Required.OPTIONAL)
	@Name("Cell_Keys")
	public void setCellKeys(String[] cellKeys) {
		this.cellKeys = cellKeys;
	}
	

	@Input(required = Required.OPTIONAL)
	@Name("Cell_Values")
	public void setCellValues(TypedValue[] cellValues) {
		this.cellValues = cellValues;
	}
	

	@Input(required = Required.OPTIONAL)
	@Name("Document_to_Overwrite")
	@DocumentDataType
	public void setDocumentToOverride(Long documentToOverride) {
		this.documentToOverride = documentToOverride;
	}
	

	@Input(required = Required.OPTIONAL)
	@Name("New_Document_Folder")
	@FolderDataType
	public void setFolder(Long folder) {
		this.folder = folder;
	}
	

	@Input(required = Required.OPTIONAL)
	@Name("New_Document_Name")
	public void setNewDocumentName(String newDocumentName) {
		this.newDocumentName = newDocumentName;
	}
	

	@Input(required = Required.OPTIONAL)
	@Name("Report_Starting_Cell")
	public void setReportStartingCell(String reportStartingCell) {
		this.reportStartingCell = reportStartingCell;
	}
	

	@Input(required = Required.OPTIONAL)
	@Name("Report_Context")
	public void setReportContext(TypedValue reportContext) {
		this.reportContext = reportContext;
	}
	

	@Input(required = Required.OPTIONAL)
	@Name("Report")
	@DocumentDataType
	public void setReport(Long report) {
		this.report = report;
	}
	

	@Name("Output_Document")
	@DocumentDataType
	public Long getDocument() {
		return document;
	}

	@Input(required = Required.ALWAYS)
	@Name("Include_Header_Row")
	public void setIncludeHeaderRow(Boolean includeHeaderRow) {
		// A null input falls back to true, which keeps the header row on.
		this.includeHeaderRow = includeHeaderRow == null ? true : includeHeaderRow;
	}	
	

	@Input(required = Required.ALWAYS)
	@Name("sheetNumber")
	public void setInteger(Long sheetNumber) {
		// No null check: a null here makes run fail when it reads the sheet index, and the failure
		// is reported as the general export error.
		this.sheetNumber = sheetNumber;
	}
}
