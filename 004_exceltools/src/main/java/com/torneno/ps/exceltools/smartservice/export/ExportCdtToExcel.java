/*
 * Fills a sheet of an Excel template with a list of CDT records and saves the workbook as a
 * document. run opens the template's current version and registers the target document. It fills
 * any named cells, reads field metadata from the records through the TypeService and decides which
 * field indexes to export. It then writes an optional header row of field names and one row per
 * record from the starting cell, and streams the workbook into the registered document's file.
 * populateCellValue picks how each value is written from its field type id. Failures are logged,
 * and are only rethrown as SmartServiceException when failOnError is true.
 */
package com.torneno.ps.exceltools.smartservice.export;

import com.torneno.ps.exceltools.util.ContentHelperUtils;
import com.torneno.ps.exceltools.util.ExcelHelperUtils;
import com.torneno.ps.exceltools.util.ExportHelper;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.framework.Unattended;
import com.torneno.suiteapi.process.palette.PaletteInfo;
import com.torneno.suiteapi.type.DatatypeProperties;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Unattended
@Deprecated
public class ExportCdtToExcel extends AppianSmartService {

	private static final Logger LOG = Logger.getLogger(ExportCdtToExcel.class);
	/**
	 * Used only to choose the locale that decides the date format order.
	 */
	private final SmartServiceContext smartServiceCtx;


	// Inputs
	private TypedValue[] cdt;
	private String[] cdtFieldsToExport;
	private Long excelBaseTemplate;
	private String startingCell;
	/**
	 * Zero-based index passed to getSheetAt, so the default 0 selects the first sheet.
	 */
	private Long sheetNumber = 0L;
	private String documentNameToCreate;
	private Long documentSaveDirectory;
	/**
	 * A null value is treated as false wherever the header flag is tested.
	 */
	private Boolean includeHeaderRow = false;
	private Long documentToOverwrite;

	/**
	 * Paired by index with cellValues; both are ignored unless both are present and have the same
	 * length.
	 */
	private String[] cellKeys;
	private String[] cellValues;

	// Outputs
	private Long outputDocument;
	/**
	 * An input despite sitting with the outputs: when true, errors raise SmartServiceException
	 * instead of only being logged.
	 */
	private Boolean failOnError = false;
	private String error;

	/**
	 * These patterns produce the text that populateCellValue writes into date, date-time and time
	 * cells.
	 */
	private SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy");
	private SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	private SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	private static String MISMATCH_INPUT_FIELDS = "The input fields does not match the fields in the CDT";

	private TypeService _ts;
	private ContentService cs;


	public void run() throws SmartServiceException {

		
		// Falls back to the primary locale when no user locale is set.
		Locale currentLocale = smartServiceCtx.getUserLocale()!= null?smartServiceCtx.getUserLocale() : smartServiceCtx.getPrimaryLocale();
		Workbook wb = null;
		try {			 

			// The workbook is built in memory from the template; nothing reaches the saved
			// document until the write near the end of run.
			wb = ExcelHelperUtils.createDocFromTemplate(cs.getVersionId(this.excelBaseTemplate, ContentConstants.VERSION_CURRENT), cs);
			// The returned id names the document whose internal file later receives the workbook
			// bytes.
			long docId = ContentHelperUtils.registerDocument(this.documentNameToCreate, "xlsx", this.documentToOverwrite, this.documentSaveDirectory, cs); 

			Sheet sheet = wb.getSheetAt(this.sheetNumber.intValue());

			// Set all cell values (if needed)
			if ((this.cellKeys != null) && (this.cellValues!= null) && (this.cellKeys.length == this.cellValues.length)) {
				// Each key is a cell reference resolved by ExportHelper.getCell, in the same form
				// as startingCell, and each value is written as text.
				for (int i = 0; i < this.cellKeys.length; i++) {					
					Cell cell = ExportHelper.getCell(sheet, this.cellKeys[i]);					
					cell.setCellValue(this.cellValues[i]);								
				}
			}


			// Excel format codes: the default puts the day first, and Locale.US switches to month
			// first.
			String dateformat = "d/m/yyyy";

			if (currentLocale.equals(Locale.US)) {
				dateformat = "m/d/yyyy";
			}

			DataFormat df = wb.createDataFormat();

			// the data is written as String, so it needs a date format
			CellStyle cellStyleDateAndTime = wb.createCellStyle();
			cellStyleDateAndTime.setDataFormat(df.getFormat(dateformat +" h:mm"));

			CellStyle cellStyleDate = wb.createCellStyle();
			// This style is applied to date, time and date-time cells alike in populateCellValue.
			cellStyleDate.setDataFormat(df.getFormat(dateformat));


			// A null or empty starting cell falls back to A1, and the field itself is overwritten.
			this.startingCell = StringUtils.isEmpty(this.startingCell)? "A1":startingCell;
			Cell reportStart = ExportHelper.getCell(sheet, this.startingCell);

			// Write the actual report
			Cell current = reportStart;	
			LOG.info(" Written to Cell");

			// extract all values from CDT
			DatatypeProperties dtp = null;
			Long typeId = 0L;
			NamedTypedValue[] props = null;


			// finally do the export work - start writing the cdt data.

			int[] columnIndexToExport = null;

			// Metadata is read per record, but after the loop props holds the fields of the last
			// record's type, so every record is expected to share one type. A failing record is
			// logged and skipped unless failOnError is set.
			for (TypedValue tv : this.cdt) { 

				try {
					// retrieve the CDT value array 
					Object[] values = (Object[]) tv.getValue();
					// get the CDT type metadata. Get the design time CDT definition 

					// this is the CDT type id
					typeId = tv.getInstanceType();

					// get the CDT datatype properties	
					dtp = this._ts.getDatatypeProperties(typeId); 
					LOG.debug("Data type properties : " + dtp);

					// get its fields. A field is the name of each column.
					props =  this._ts.getInstanceProperties(typeId); 
					LOG.debug("Named Type Values : " + props);

					// Field i is paired with values[i], the same positional link populateCellValue
					// relies on.
					for (int i =0; i< props.length; i++) {
						LOG.debug("Prop : " + props[i].getName() + " type :" + props[i].getInstanceType().toString() + " value : " + values[i] );
					}


				}catch(Exception e) {
					LOG.error(e.getMessage(), e);
					if (this.failOnError) {				 		
						throw createException(e, "error.export.general", e.getMessage()); 
					}
				}
			}

			
			int colCount;
			
			// With no field list, every field is exported in CDT order, e.g. 4 fields give indexes
			// [0, 1, 2, 3].
			if ((this.cdtFieldsToExport == null) || (this.cdtFieldsToExport.length == 0)) {
				colCount=props.length;
				LOG.info("Writing all columns. Total cols: " + colCount);

				// Returns before anything is written, so outputDocument stays null and only error
				// reports the problem.
				if (colCount == 0) {
					LOG.error("Column Count =0. Cannot proceed forward");
					this.error = "Column Count = 0. Cannot proceed forward";
					return;
				}
				
				columnIndexToExport = new int[colCount];
				for (int i =0 ; i< props.length; i++) {
					columnIndexToExport[i] = i;
				}

				LOG.debug("Added all columns to index");
			} else {

				// The order of the requested names sets the column order, e.g. ["name", "id"]
				// against fields id, name gives [1, 0].
				colCount = this.cdtFieldsToExport.length;
				columnIndexToExport = new int[colCount];
				int currentCol =-1;
				LOG.info("Writing requested columns. Total columns to write : " + colCount);
				
				for (int i=0; i< this.cdtFieldsToExport.length; i++) {
					currentCol = this.findFieldIndex(props, this.cdtFieldsToExport[i]);
					// Any unknown name stops the export: it throws when failOnError is set,
					// otherwise it returns with error set and no output document.
					if (currentCol <0) {
						LOG.error(MISMATCH_INPUT_FIELDS);
						this.error = MISMATCH_INPUT_FIELDS;
						if (this.failOnError) {
							throw createException(new Throwable(MISMATCH_INPUT_FIELDS), "error.export.general", MISMATCH_INPUT_FIELDS); 
						} else {
							// bail out of the execution
							return;
						}
					}
					
					columnIndexToExport[i] = currentCol;
					LOG.debug("Added CDT index " + currentCol + " to Array sequence index " + i);
				}
			}
			
			LOG.debug("Header row request : " + this.includeHeaderRow);

			// Field names are written left to right from the start cell, following the column
			// mapping.
			if ((this.includeHeaderRow != null) && (this.includeHeaderRow)) {
				for (int i =0 ; i< colCount; i++) {
					LOG.debug("Printing Column Headers");						
					current.setCellValue(props[columnIndexToExport[i]].getName());
					LOG.debug("Column Header " + i);
					// getCell returns null for a cell that does not exist yet, so it is created
					// before moving onto it.
					Cell next = current.getRow().getCell(current.getColumnIndex() + 1 );
					if (next == null) {
						next = current.getRow().createCell(current.getColumnIndex() + 1);
					}
					current = next;								
				}

				// create a new row below and reset current
				current = ExportHelper.getCell(sheet,reportStart.getRowIndex() + 1, reportStart.getColumnIndex());

				LOG.info(" Header row written");
			}


			// write the CDT data

			int rowIndex = reportStart.getRowIndex()+1;
			if ((this.includeHeaderRow != null) && (this.includeHeaderRow)) {
				// skip the header row
				rowIndex++;
			}

			// Each record fills colCount cells moving right, then current jumps back to the start
			// column on the next row.
			for (TypedValue thisCdt: this.cdt) {
				for (int i =0 ; i< colCount; i++) {
					this.populateCellValue(thisCdt, props,current,columnIndexToExport[i], cellStyleDate);
					Cell next = current.getRow().getCell(current.getColumnIndex() + 1 );
					if (next == null) {
						next = current.getRow().createCell(current.getColumnIndex() + 1);
					}
					current = next;								
				}

				// create a new row below and reset current
				current = ExportHelper.getCell(sheet,rowIndex++, reportStart.getColumnIndex());

			}

			// Forcing recalculation lets formulas in the template that reference the exported
			// cells update when the file is opened.
			try (FileOutputStream fos = new FileOutputStream(cs.getInternalFilename(docId))) {
				wb.setForceFormulaRecalculation(true);
				wb.write(fos);
			} 

			LOG.info(" File stream closed");

			// The size is recorded only after the bytes are written, and outputDocument is set
			// only when every step succeeded.
			cs.setSizeOfDocumentVersion(docId);
			this.outputDocument = docId;

			LOG.info(" Document updated");
		}catch(Exception e) {
			LOG.error(e.getMessage(), e);
			if (this.failOnError) {				 		
				throw createException(e, "error.export.general", e.getMessage()); 
			}

		} finally {
			// The workbook is closed on every path; a failure while closing is only logged.
			try {
				if (wb != null) {
					wb.close();
				}
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}

		}

	}


	/**
	 * Linear, case-sensitive search by field name that returns the first matching index or -1.
	 */
	private int findFieldIndex(NamedTypedValue[] properties, String stringToFind) {
		int i, returnValue = -1;
		for(i = 0; i<properties.length; i++) {
			LOG.debug("Currently searching for string " + stringToFind + " - against property field " + properties[i]);

			if ((properties[i].getName()).equals(stringToFind)) {
				returnValue = i;
				break;
			}
		}
		return returnValue;
	}


	public ExportCdtToExcel(SmartServiceContext smartServiceCtx, TypeService ts, ContentService cs) {
		this.smartServiceCtx = smartServiceCtx;
		this._ts=ts;
		this.cs = cs;
	}


	/**
	 * Writes one field of one record into current, choosing the cell type from the field's
	 * declared type id; empty values leave the cell untouched.
	 */
	private void populateCellValue(TypedValue cdtValue, NamedTypedValue[] props, Cell current, int column, CellStyle cellStyleDate) throws Exception {

		// if field is blank, skip the field
		if (props[column] == null) {
			LOG.debug("Found Empty Property at Index " + column + ". Skipping..");
			return;
		}

		Date date = null;
		LOG.info("ExportCdtToExcel called :: populateCellValue");
		Object[] values = (Object []) cdtValue.getValue();
		String text = "";
		// A null value makes toString throw, and an index past the end of the values array throws
		// too; both leave the cell as it was.
		try {
			text =values[column].toString();
		} catch (Exception ex) {
			LOG.debug("Found Empty Property at Index " + column + " for Column " + props[column] + ". Skipping..");
			return;
		}

		// The field's declared type, not the runtime class of the value, selects the branch below.
		Long coltype =  props[column].getInstanceType();											



		// Appian type ids: 1 integer, 2 double, 3 text, 7 date, 8 time, 9 date and time, 26 boolean
		switch(coltype.intValue()) {
		// Empty text leaves the cell untouched rather than writing an empty string.
		case 3:
			if (text == null) {
				return;
			}
			if (StringUtils.isEmpty(text)) {
				return;
			}
			current.setCellType(CellType.STRING);
			current.setCellValue(text);
			LOG.debug("String Value written : " + text);
			break;

		case 1:


			if (values[column] == null) {
				return;
			}

			// The cast expects integer fields to arrive as Long values.
			Long integer = (Long)values[column];			
			current.setCellType(CellType.NUMERIC);
			current.setCellValue(integer.longValue()); 
			LOG.debug("Integer Value written : " + integer);
			break;

		case 2: 

			if (values[column] == null) {
				return;
			}
			// The cast expects decimal fields to arrive as Double values.
			Double decimal = (Double)values[column];			
			current.setCellType(CellType.NUMERIC);
			current.setCellValue(decimal.doubleValue()); 
			LOG.debug("Double Value written : " + decimal);
			break;


		case 7:

			// Dates are written as text in the DATE_FORMAT pattern, with cellStyleDate applied.
			date = (Date) values[column];
			LOG.info("Date value found: " + date);
			LOG.info("Date value found formatted: " + DATE_FORMAT.format(date));

			if (date == null) {
				return;
			}
			current.setCellStyle(cellStyleDate);         
			current.setCellValue(DATE_FORMAT.format(date));
			LOG.info("Value written : " + DATE_FORMAT.format(date));
			break;

		case 8:
			// Times are written as HH:mm:ss text and get the same date style as dates.
			date = (Date) values[column];

			if (date == null) {
				return;
			}
			current.setCellStyle(cellStyleDate);         
			current.setCellValue(TIME_FORMAT.format(date));
			LOG.debug("Value written : " + TIME_FORMAT.format(date));
			break;

		case 9:
			date = (Date) values[column];

			if (date == null) {
				return;
			}
			current.setCellStyle(cellStyleDate);         
			current.setCellValue(DATETIME_FORMAT.format(date));
			LOG.debug("Value written : " + DATETIME_FORMAT.format(date));
			break;

		// The text "1" becomes Yes and any other text becomes No.
		case 26:
			current.setCellType(CellType.STRING);
			if (text == null) {
				current.setCellValue("");
			} else {
				current.setCellValue(text.equals("1")? "Yes" : "No");
			}
			LOG.debug("Boolean Value written : " + text);
			break;


		default: LOG.warn("Error no handler for " + coltype);
		current.setCellType(CellType.STRING);
		// Type ids above 500 are treated as nested CDTs: the cell is set to string type but gets
		// no value. Other unhandled ids are written with toString.
		if (coltype.intValue() > 500) {
			LOG.debug("Cannot write nested CDT to Excel");
		} else {
			// everything else
			current.setCellValue(text);	
			LOG.debug("Char Value written : " + text);
		}
		break;

		}						


	}


	/**
	 * Wraps the cause in a SmartServiceException whose user message is looked up by key and filled
	 * with args.
	 */
	private SmartServiceException createException(Throwable t, String key, Object ... args) { 
		return new SmartServiceException.Builder(this.getClass(), t).
				userMessage(key, args).
				build(); 
	} 

	@Override
	public void onSave(MessageContainer messages) {
	}

	/**
	 * No messages are added, so inputs are only checked while run executes.
	 */
	@Override
	public void validate(MessageContainer messages) {
	}


	@Input(required = Required.OPTIONAL)
	@Name("cdt")	
	public void setCdt(TypedValue[]  val) {
		// Each element is one record and becomes one spreadsheet row.
		this.cdt = val;	
	}

	@Input(required = Required.ALWAYS)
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
		// Required, and used directly as the sheet index in run.
		this.sheetNumber = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("document_name_to_create")
	public void setDocumentNameToCreate(String val) {
		this.documentNameToCreate = val;
	}


	@Input(required = Required.ALWAYS)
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
	@Name("fail_on_error")
	public void setFailOnError(Boolean val) {
		this.failOnError = val;
	}


	@Input(required = Required.OPTIONAL)
	@Name("document_to_overwrite")
	@DocumentDataType
	public void setDocumentToOverwrite(Long val) {
		this.documentToOverwrite = val;
	}


	@Input(required = Required.OPTIONAL)
	@Name("cell_keys")
	public void setCellKeys(String[] val) {
		this.cellKeys = val;
	}


	@Input(required = Required.OPTIONAL)
	@Name("cell_values")
	public void setCellValues(String[] val) {
		this.cellValues = val;
	}


	@Input(required = Required.OPTIONAL)
	@Name("cdt_fields_to_export")
	public void setCdtFieldsToExport(String[] val) {
		this.cdtFieldsToExport = val;
	}



	@Name("output_document")
	@DocumentDataType
	public Long getOutputDocument()	{
		// Null unless run wrote and sized the document.
		return this.outputDocument;	
	}

	@Name("error")
	public String getError()	{
		// Set only for a zero column count or an unmatched field name; exceptions are logged but
		// not stored here.
		return this.error;	
	}
}
