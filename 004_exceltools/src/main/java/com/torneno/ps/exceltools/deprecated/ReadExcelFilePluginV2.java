/*
 * Reads one sheet of an Excel document held in the content service and returns its rows as strings
 * for a process. Inputs arrive through the annotated setters and validate checks their ranges. run
 * then downloads the document as the calling user and picks the XLSX or XLS path from its internal
 * file name. It opens the workbook, decrypting it when a password is set, and hands it to
 * parseXLSX or parseXLS. Both parsers read the same instance fields for sheet, start row and
 * column count, join each kept row's cell texts with "#$", and skip empty rows; run copies the
 * result into output.
 */
package com.torneno.ps.exceltools.deprecated;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The Order annotation fixes the sequence of the named inputs and the output; Password is not
 * listed there but is still set through its own annotated setter.
 */
@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Order({ "ExcelDocument", "SheetNumber", "RowNumberToReadFrom", "NumberOfColumnsToReadInRow", "Output" })
public class ReadExcelFilePluginV2 extends AppianSmartService {
	// Supplies the user name that run turns into a service context, so the download happens as
	// that user.
	private final SmartServiceContext smartServiceCtx;

	private static final Logger LOG = Logger.getLogger(ReadExcelFilePluginV2.class);

    // These input names are used both by the Name annotations on the setters and by validate, so
    // each validation error is attached to the input it concerns.
    static final String ROW_NUMBER_TO_READ_FROM = "RowNumberToReadFrom";
    static final String SHEET_NUMBER = "SheetNumber";
    static final String NUMBER_OF_COLUMNS_TO_READ_IN_ROW = "NumberOfColumnsToReadInRow";

	// Content id of the document; run downloads its current version.
	private Long excelDocument;
    // Zero-based index passed to getSheetAt, so 0 is the first sheet.
    private Long sheetNumber;
    // Number of columns read in every row; 0 makes the parsers use the widest row from the start
    // row onward.
    private Long numberOfColumnsToReadInRow;
    // One-based start row; the parsers subtract 1, so 1 starts at POI row index 0.
    private Long rowNumberToReadFrom;
    // Blank or null means the workbook is opened without any decryption.
    private String password;

    // Holds one entry per kept row, or a single message for an unsupported file type; run leaves
    // it unassigned when no row is kept.
    private String output[];

	public ReadExcelFilePluginV2(SmartServiceContext smartServiceCtx) {
		this.smartServiceCtx = smartServiceCtx;
	}


    @Override
    public void run() throws SmartServiceException {

        String username = smartServiceCtx.getUsername();

        LOG.debug("Username :" + username);
        LOG.debug("Excel Document :" + excelDocument);
        LOG.debug("Sheet Number :" + sheetNumber);
        LOG.debug("Row no to read from :" + rowNumberToReadFrom);

        // A service context built for that user gives the content service that user's privileges
        // for the download.
        ServiceContext sc = ServiceContextFactory.getServiceContext(username);
        ContentService cs = ServiceLocator.getContentService(sc);

        // Create a new empty list
        List<String> excelData = new ArrayList<String>();

        // retrieve the document from file
        String documentPath = null;
        try {
            // Only the first returned Document is used, and its internal file name is a path that
            // is opened directly from disk below.
            Document excelDoc = cs.download(excelDocument, ContentConstants.VERSION_CURRENT, false)[0];
            documentPath = excelDoc.getInternalFilename();

            LOG.debug("Document Path :" + documentPath);

        }catch(PrivilegeException | InvalidContentException | InvalidVersionException e){
            // Privilege, content and version failures are logged and rethrown through
            // createException, with the exception message used as the user message key.
            LOG.error(e);
            // Create a new error exception
            throw createException(
                    e, e.getMessage());
        }

        // open the file into a stream and parse into a workbook
        try (FileInputStream fis = new FileInputStream(documentPath)) {

            // The extension test is a substring match, and ".xlsx" is checked before ".xls"
            // because every name containing ".xlsx" also contains ".xls"; swapping the tests would
            // send XLSX files to the XLS reader.
            XSSFWorkbook wb = null;

            // create a workbook based on document extension
            if (documentPath.contains(".xlsx")) {
                wb = getXLSXWorkbook(fis);
                excelData = parseXLSX(wb);
            } else if (documentPath.contains(".xls")) {
                // The XLS reader also receives the File, because an encrypted workbook is reopened
                // by path rather than read from the stream.
                HSSFWorkbook xlsWorkbook = getXLSWorkbook(fis, new File(documentPath));
                excelData = parseXLS(xlsWorkbook);
            } else {
                // Any other file type ends run normally, with this message as the only output
                // element instead of an error.
                output = new String[] { "Invalid file - please pass in a document of type XLSX or XLS." };
                return;
            }

            // Rows are copied one by one into a new array; an empty list leaves output as it was.
            if (excelData != null && excelData.size() > 0) {
                output = new String[excelData.size()];
                for (int k = 0; k < excelData.size(); k++) {
                    output[k] = excelData.get(k);
                }
            }

        } catch (Exception e) {
            // Any failure while opening or parsing is logged and wrapped the same way as download
            // errors. This includes the RuntimeException thrown for a wrong XLSX password and POI
            // errors such as a sheet index out of range.
            LOG.error(e);
            throw createException(
                    e, e.getMessage());
        }
    }

	/**
	 * Creates an {@link SmartServiceException} by getting the class of this object. Then it passes it to the
	 * {@link SmartServiceException.Builder} object to create the {@link SmartServiceException}. User messages are then build so that
	 * they can be presented to the user and added to the exception. Lastly, the exception is returned.
	 *
	 * @param throwable
	 * 		{@link Throwable} cause of the exception
	 * @param key
	 * 		{@link String} containing the key for the user message from the messages.properties
	 * @param args
	 * 		{@link Object} containing the arguments for the user message from the messages.properties
	 * @return {@link SmartServiceException}
	 */
	private SmartServiceException createException(Throwable throwable,
	                                              String key,
	                                              Object... args)
	{
		return new SmartServiceException.Builder(
				this.getClass(), throwable).userMessage(key, args).build();
	}

    // Opens an XLSX workbook from the stream. With a password, the stream is read as an OLE2
    // container holding the encrypted package. EncryptionInfo describes the scheme, the Decryptor
    // checks the password, and its data stream yields the decrypted OOXML that XSSFWorkbook
    // parses. A failed check or a GeneralSecurityException becomes a RuntimeException, which run
    // wraps. Without a password the stream is parsed directly.
    private XSSFWorkbook getXLSXWorkbook(FileInputStream fis) throws IOException, GeneralSecurityException {
        XSSFWorkbook wb = null;
        if (!StringUtils.isBlank(password)) {

            POIFSFileSystem filesystem = new POIFSFileSystem(fis);
            EncryptionInfo info = new EncryptionInfo(filesystem);
            Decryptor d = Decryptor.getInstance(info);

            try {
                if (!d.verifyPassword(password)) {
                    throw new RuntimeException("Unable to process: document is encrypted");
                }
            } catch (GeneralSecurityException ex) {
                throw new RuntimeException("Unable to process encrypted document", ex);
            }

            wb = new XSSFWorkbook(d.getDataStream(filesystem)); // this will be a decrypted OOXML document
        } else {
            wb = new XSSFWorkbook(fis);
        }
        return wb;
    }

    // Opens an XLS workbook. With a password, POI's Biff8EncryptionKey holds the password for the
    // current thread while HSSFWorkbook decrypts the records. The file is opened read-only by path
    // and the stream goes unused in that case. Without a password the stream is parsed directly.
    private HSSFWorkbook getXLSWorkbook(FileInputStream fis, File documentPath) throws IOException {
        HSSFWorkbook wb;
        if (!StringUtils.isBlank(password)) {

            Biff8EncryptionKey.setCurrentUserPassword(password);
            try (POIFSFileSystem filesystem = new POIFSFileSystem(documentPath, true)) {
                DirectoryNode root = filesystem.getRoot();
                wb = new HSSFWorkbook(root, true);
                // Clearing the key once the workbook is built stops later reads on this thread
                // from picking up the same password.
                Biff8EncryptionKey.setCurrentUserPassword(null);
            }

        } else {
            wb = new HSSFWorkbook(fis);
        }
        return wb;
    }

    // Checks ranges only. The start row must be at least 1 because it is one-based, while the
    // sheet index and column count may be 0, meaning the first sheet and automatic width. Each
    // error is keyed by input name and a message key.
    @Override
    public void validate(MessageContainer messages) {
        if (rowNumberToReadFrom <= 0) {
            messages.addError(ROW_NUMBER_TO_READ_FROM, "message.invalid_row_number");
        }
        if (sheetNumber < 0) {
            messages.addError(SHEET_NUMBER, "message.invalid_sheet_number");
        }
        if (numberOfColumnsToReadInRow < 0) {
            messages.addError(NUMBER_OF_COLUMNS_TO_READ_IN_ROW, "message.invalid_column_number_in_row");
        }
    }

    /*
			* Parse XLS workbook
			*/
    private List<String> parseXLS(HSSFWorkbook wb) {

        // Collects one string per non-empty row, with cell texts joined by "#$"; for example, the
        // cells "A", an empty cell and 5 give "A#$#$5".
        List<String> excelData = new ArrayList<String>();

        HSSFSheet sheet = wb.getSheetAt(sheetNumber.intValue());

        int cols = 0;
        int rowColumns = 0;

        // With 0 columns requested, the width is the largest getLastCellNum over the rows read.
        // That value is one past the last cell index, so a widest row using columns A to D gives
        // 4.
        if (numberOfColumnsToReadInRow.intValue() == 0) {
            // Count numbers of columns to read
            for (int rowCounter = rowNumberToReadFrom.intValue() - 1; rowCounter <= sheet.getLastRowNum(); rowCounter++) {
                HSSFRow row = sheet.getRow(rowCounter);

                // Get row - if it doesnt exist, skip
                if (row != null) {
                    // getLastCellNum is -1 for a row with no cells, so such a row never raises the
                    // width.
                    rowColumns = row.getLastCellNum();
                    if (rowColumns > cols) {
                        cols = rowColumns;
                    }
                }
            }
        } else {
            cols = numberOfColumnsToReadInRow.intValue();
        }

        LOG.debug("No of columns to read :" + cols);
        LOG.debug("Lat row number :" + sheet.getLastRowNum());

        // Reused across cells; every switch branch assigns cellStringValue before it is appended.
        CellType cellType = null;
        String cellStringValue = "";
        HSSFCell currentCell = null;

        // Cycle through each row
        for (int rowCounter = rowNumberToReadFrom.intValue() - 1; rowCounter <= sheet.getLastRowNum(); rowCounter++) {
            // Get the current row
            HSSFRow row = sheet.getRow(rowCounter);

            // Missing rows add no entry, so output positions need not match sheet row numbers.
            if (row != null) {
                // Define a row string
                String rowStringValue = "";
                // Cycle through the columns
                for (int currentCellNo = 0; currentCellNo < cols; currentCellNo++) {

                    // Get the current cell
                    currentCell = row.getCell(currentCellNo);

                    // get cell data type, if not present then use Blank
                    cellType = currentCell == null ? CellType.BLANK : currentCell.getCellType();

                    // Reset the cell value
                    switch (cellType) {
                        // Absent cells were mapped to BLANK above, so a gap still adds an empty
                        // field and keeps later columns in their positions.
                        case BLANK:
                        {

                            cellStringValue = "";
                            break;
                        }
                        case BOOLEAN: {

                            // Get the boolean value
                            cellStringValue = (new Boolean(currentCell.getBooleanCellValue())).toString();
                            break;
                        }

                        // Error cells are read as empty text.
                        case ERROR: {

                            cellStringValue = "";
                            break;
                        }

                        case FORMULA: {

                            // Formulas use their cached result and are not recalculated. Numeric
                            // results go through Double.toString, so 3 becomes "3.0", unlike plain
                            // numeric cells, which go through DataFormatter.
                            switch (currentCell.getCachedFormulaResultType()) {
                                case NUMERIC: {
                                    // Get the numeric value of the cell's formula
                                    cellStringValue = (new Double(currentCell.getNumericCellValue())).toString();
                                    break;
                                }

                                case BOOLEAN: {
                                    // Get the boolean value
                                    cellStringValue = (new Boolean(currentCell.getBooleanCellValue())).toString();
                                    break;
                                }

                                // Any other cached type, including string results, yields the
                                // formula text itself rather than its value.
                                default: {
                                    // Get the formula
                                    cellStringValue = currentCell.getCellFormula().toString();
                                }
                            }
                            break;
                        }

                        case NUMERIC: {

                            // Date-formatted numbers use the fixed pattern dd-MMM-yyyy in the
                            // default locale. Other numbers use DataFormatter, which applies the
                            // cell's own number format.
                            if (DateUtil.isCellDateFormatted(currentCell)) {
                                SimpleDateFormat sdfddMMMyyyy = new SimpleDateFormat("dd-MMM-yyyy");
                                cellStringValue = sdfddMMMyyyy.format(currentCell.getDateCellValue());
                            } else {
                                DataFormatter fmt = new DataFormatter();
                                cellStringValue = fmt.formatCellValue(currentCell);
                            }

                            break;
                        }

                        case STRING: {

                            cellStringValue = currentCell.getRichStringCellValue().getString();
                            break;
                        }

                        default: {

                            cellStringValue = "";
                            break;
                        }
                    }

                    // Every cell, blank ones included, is followed by the separator, so the row
                    // ends with one extra "#$".
                    rowStringValue += cellStringValue + "#$";
                }

                // Only the final separator is cut, so "A#$#$5#$" becomes "A#$#$5".
                rowStringValue = rowStringValue.substring(0, rowStringValue.lastIndexOf("#$"));

                // A row is kept only if something other than '#', '$' and whitespace remains.
                // All-blank rows are dropped, and so is a row whose cells hold only those
                // characters.
                if (rowStringValue != null
                        && rowStringValue.replace("#", "").replace("$", "").trim().length() > 0) {

                    excelData.add(rowStringValue);
                }
            }
        }

        return excelData;
    }

    private List<String> parseXLSX(XSSFWorkbook wb) {

        // Mirrors parseXLS step for step on the XSSF types, so both formats produce rows in the
        // same "#$"-joined shape.
        List<String> excelData = new ArrayList<String>();

        XSSFSheet sheet = wb.getSheetAt(sheetNumber.intValue());

        int cols = 0;
        int rowColumns = 0;

        if (numberOfColumnsToReadInRow.intValue() == 0) {
            // Count numbers of columns to read
            for (int rowCounter = rowNumberToReadFrom.intValue() - 1; rowCounter <= sheet.getLastRowNum(); rowCounter++) {
                XSSFRow row = sheet.getRow(rowCounter);

                // Get row - if it doesnt exist, skip
                if (row != null) {
                    // As in parseXLS, this is one past the last cell index, or -1 for a row with
                    // no cells.
                    rowColumns = row.getLastCellNum();

                    // Check if this is the biggest value
                    if (rowColumns > cols) {
                        cols = rowColumns;
                    }
                }
            }
        } else {
            cols = numberOfColumnsToReadInRow.intValue();
        }

        LOG.debug("No of columns to read :" + cols);

        LOG.debug("Lat row number :" + sheet.getLastRowNum());

        CellType cellType = null;
        String cellStringValue = "";
        XSSFCell currentCell = null;

        // Cycle through each row
        for (int rowCounter = rowNumberToReadFrom.intValue() - 1; rowCounter <= sheet.getLastRowNum(); rowCounter++) {
            // Get the current row
            XSSFRow row = sheet.getRow(rowCounter);

            // Missing rows add no entry, just as in parseXLS.
            if (row != null) {
                // Define a row string
                String rowStringValue = "";
                // Cycle through the columns
                for (int currentCellNo = 0; currentCellNo < cols; currentCellNo++) {

                    // Get the current cell
                    currentCell = row.getCell(currentCellNo);

                    // get cell data type, if not present then use Blank
                    cellType = currentCell == null ? CellType.BLANK : currentCell.getCellType();

                    // Reset the cell value
                    switch (cellType) {

                        case BLANK: {
                            cellStringValue = "";
                            break;
                        }
                        case BOOLEAN: {
                            // Get the boolean value
                            cellStringValue = (new Boolean(currentCell.getBooleanCellValue())).toString();
                            break;
                        }

                        case ERROR: {
                            cellStringValue = "";
                            break;
                        }

                        case FORMULA: {

                            // The cached result is used; numeric results print through
                            // Double.toString, such as "3.0".
                            switch (currentCell.getCachedFormulaResultType()) {
                                case NUMERIC: {
                                    // Get the numeric value of the cell's formula
                                    cellStringValue = (new Double(currentCell.getNumericCellValue())).toString();
                                    break;
                                }

                                case BOOLEAN: {
                                    // Get the boolean value
                                    cellStringValue = (new Boolean(currentCell.getBooleanCellValue())).toString();
                                    break;
                                }

                                default: {
                                    // Get the formula
                                    cellStringValue = currentCell.getCellFormula().toString();
                                }
                            }
                            break;
                        }

                        case NUMERIC: {

                            // Dates use the fixed dd-MMM-yyyy pattern, and other numbers use the
                            // cell's own format through DataFormatter.
                            if (DateUtil.isCellDateFormatted(currentCell)) {
                                SimpleDateFormat sdfddMMMyyyy = new SimpleDateFormat("dd-MMM-yyyy");
                                cellStringValue = sdfddMMMyyyy.format(currentCell.getDateCellValue());
                            } else {
                                DataFormatter fmt = new DataFormatter();
                                cellStringValue = fmt.formatCellValue(currentCell);
                            }

                            break;
                        }

                        case STRING: {
                            cellStringValue = currentCell.getRichStringCellValue().getString();
                            break;
                        }

                        default: {
                            cellStringValue = "";
                            break;
                        }
                    }
                    rowStringValue += cellStringValue + "#$";
                }

                // Removes only the trailing separator added after the last cell.
                rowStringValue = rowStringValue.substring(0, rowStringValue.lastIndexOf("#$"));

                // Rows left with nothing but '#', '$' and whitespace are dropped.
                if (rowStringValue != null
                        && rowStringValue.replace("#", "").replace("$", "").trim().length() > 0) {

                    excelData.add(rowStringValue);
                }
            }

        }
        return excelData;
    }

    // Nothing is checked on save; range checks happen in validate.
    @Override
    public void onSave(MessageContainer messages) {
    }

    // Required content id of the workbook; DocumentDataType marks the input as a document.
    @Input(required = Required.ALWAYS)
    @Name("ExcelDocument")
    @DocumentDataType
    public void setExcelDocument(Long val) {
        this.excelDocument = val;
    }

    // Returns whatever run last assigned, which is null if no row was ever kept.
    @Name("Output")
    public String[] getOutput() {
        return output;
    }

    // The empty default means no decryption is attempted.
    @Input(required = Required.OPTIONAL, defaultValue = "")
    @Name("Password")
    public void setPassword(String password) {
        this.password = password;
    }

    // The default 0 selects the first sheet.
    @Input(required = Required.OPTIONAL, defaultValue = "0")
    @Name(SHEET_NUMBER)
    public void setSheetNumber(Long val) {
        this.sheetNumber = val;
    }

    // The default 0 selects automatic width from the widest row.
    @Input(required = Required.OPTIONAL, defaultValue = "0")
    @Name(NUMBER_OF_COLUMNS_TO_READ_IN_ROW)
    public void setNumberOfColumnsToReadInRow(Long val) {
        this.numberOfColumnsToReadInRow = val;
    }

    // The default 1 starts reading at the first row.
    @Input(required = Required.OPTIONAL, defaultValue = "1")
    @Name(ROW_NUMBER_TO_READ_FROM)
    public void setRowNumberToReadFrom(Long val) {
        this.rowNumberToReadFrom = val;
    }


}
