package com.torneno.ps.exceltools.util;

import com.torneno.plugins.typetransformer.AppianElement;
import com.torneno.plugins.typetransformer.AppianList;
import com.torneno.plugins.typetransformer.AppianObject;
import com.torneno.plugins.typetransformer.AppianPrimitive;
import com.torneno.plugins.typetransformer.AppianTypeFactory;
import com.torneno.ps.utils.DatabaseType;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.github.pjfanning.xlsx.StreamingReader;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelperUtils
{
    private static final Logger LOG = Logger.getLogger(ExcelHelperUtils.class);
    private static final String EXCEL_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
    private static final String FORMULAS_ARE_NOT_ALLOWED = "FORMULAS_ARE_NOT_ALLOWED";
    public static final String EXTENSION_XLSX = "xlsx";
    private static final String KEY_ROW = "row";
    private static final String KEY_COLUMN = "column";

    private ExcelHelperUtils()
    {

    }

    /**
     * Converts the "data" list of the given datasubset into an Excel workbook with a single sheet.
     *
     * @return Returns the created XSSFWorkbook
     */
    public static XSSFWorkbook convertDataToExcel(TypeService ts, Locale currentLocale, TypedValue cdtData,
            String[] fieldLabels, String[] fieldNames) throws IOException, InvalidTypeException, IllegalStateException
    {
        // Using Appian AppianType Library - converting cdtData to datasubset
        AppianObject object = (AppianObject) AppianTypeFactory.newInstance(ts).toAppianElement(cdtData);
        AppianList dsData = object.getList("data");

        // convert field names array to list
        List<String> fieldNamesList = Arrays.asList(fieldNames);
        List<String> fieldLabelsList = Arrays.asList(fieldLabels);

        String sheetName = "Sheet 1";

        // create excel with entire DS... default name of sheet "Sheet 1".
        return createExcelWorkbookFromData(sheetName, currentLocale, dsData, fieldLabelsList, fieldNamesList);

    }

    /**
     * Method creates Excel workbook from a DataSubset, writing its rows to an Excel spreadsheet
     *
     * @param sheetName
     * @param dsData
     * @param fieldLabels
     * @param fieldNames
     * @return - Returns a XSSFWorkbook
     * @see XSSFWorkbook
     */
    private static XSSFWorkbook createExcelWorkbookFromData(String sheetName, Locale currentLocale, AppianList dsData,
            List<String> fieldLabels, List<String> fieldNames)
    {
        LOG.info("ExcelHelperUtils called :: createExcelWorkbookFromData");
        String dateformat = "";
        XSSFWorkbook wb = new XSSFWorkbook();

        XSSFSheet sheet;
        if (sheetName != null)
        {
            sheet = wb.createSheet(sheetName);
        }
        else
        {
            sheet = wb.createSheet("Sheet 1");
        }

        // Determine Locale and set dateFormat
        if (currentLocale.equals(Locale.US))
        {
            dateformat = "MM/dd/yyyy";
        }
        else if (currentLocale.equals(Locale.CHINA) || currentLocale.equals(Locale.KOREA) || currentLocale.equals(Locale.TAIWAN) || currentLocale.equals(Locale.JAPAN))
        {
            dateformat = "yyyy/MM/dd";
        }
        else
        {
            dateformat = "dd/MM/yyyy";
        }
        // create styles for the cells
        DataFormat df = wb.createDataFormat();
        XSSFCellStyle styleDateTime = wb.createCellStyle();
        styleDateTime.setDataFormat(df.getFormat(dateformat + " HH:mm"));
        styleDateTime.setAlignment(HorizontalAlignment.RIGHT);

        XSSFCellStyle styleDate = wb.createCellStyle();
        styleDate.setAlignment(HorizontalAlignment.RIGHT);
        styleDate.setDataFormat(df.getFormat(dateformat));

        XSSFCellStyle styleTime = wb.createCellStyle();
        styleTime.setDataFormat(df.getFormat("HH:mm:ss"));

        XSSFCellStyle styleHeader = wb.createCellStyle();

        // create 1 font format for the initial header text.
        Font font = wb.createFont();

        // set the cell to bold
        font.setBold(true);
        // set this style to the header
        styleHeader.setFont(font);
        styleHeader.setFillForegroundColor(new XSSFColor(new byte[] { -109, -52, -22 }, null));
        styleHeader.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // write the data in the spreadsheet
        int numCols = writeDsToExcel(dsData, fieldLabels, fieldNames, currentLocale, wb, sheet, dateformat, styleHeader,
                styleDateTime, styleDate, styleTime);

        // resize the columns to the longest string of data.
        for (int i = 0; i < numCols; i++)
        {
            sheet.autoSizeColumn(i);
        }

        return wb;
    }

    /**
     * This method replaces any non-valid excel filenames characters with an underscore e.g. "*" becomes "_".
     *
     * @param value
     * @return
     */
    public static String formatFilenameForExcel(String value)
    {
        if (value != null)
        {
            return value.replaceAll("[^a-zA-Z0-9.!^&{}=,@\'% -]", "_");
        }
        else
        {
            return value;
        }
    }

    /**
     * this method checks to see if there is a mismatch between the fields listed in the expression and those that
     * actually exist in the document.
     *
     * @param list
     *            datasubset
     * @param fieldNames
     *            list of fieldnames
     * @return boolean
     */
    public static boolean fieldNameChecker(AppianList list, List<String> fieldNames)
    {

        for (String fieldname : fieldNames)
        {
            if (!list.getObject(0).keySet().contains(fieldname))
            {
                LOG.error("There is a fieldname mismatch between field(s) in the expression "
                        + "and those in the datasubset on - " + fieldname);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the entire datasubset to the excel file.
     *
     * @param dsData
     *            - datasubset
     * @param fieldLabels
     *            - corresponding field labels (in same order)
     * @param fieldNames
     *            - corresponding field names (in same order)
     * @param currentLocale
     *            - locale of user
     * @param wb
     *            - the XSSFworkbook object
     * @param sheet
     *            sheet to write the data to in the said workbook
     * @param dateformat
     *            date pattern derived from the locale
     * @param styleHeader
     *            XSSF cell formatting for header styles
     * @param styleDateTime
     *            XSSF cell formatting for timestamp styles
     * @param styleDate
     *            XSSF cell formatting for date styles
     * @param styleTime
     *            XSSF cell formatting for time styles
     * @return the number of columns written
     */
    private static int writeDsToExcel(AppianList dsData, List<String> fieldLabels, List<String> fieldNames,
            Locale currentLocale, XSSFWorkbook wb, XSSFSheet sheet, String dateformat, XSSFCellStyle styleHeader,
            XSSFCellStyle styleDateTime, XSSFCellStyle styleDate, XSSFCellStyle styleTime) throws InvalidTypeException
    {
        // start on A1
        Cell reportStart = ExportHelper.getCell(sheet, "a1");
        Cell current = reportStart;

        // formats for dates earlier than Excel can represent, written as text
        DateFormat dfTimestampEarly = new SimpleDateFormat(dateformat + " HH:mm", currentLocale);
        DateFormat dfDateEarly = new SimpleDateFormat(dateformat, currentLocale);

        LOG.info("ExcelHelperUtils called :: writeDsToExcel");
        // writes the headers to excel
        for (int i = 0; i < fieldLabels.size(); i++)
        {
            current.setCellValue(fieldLabels.get(i));
            current.setCellStyle(styleHeader);
            Cell next = current.getRow().getCell(current.getColumnIndex() + 1);
            if (next == null)
            {
                next = current.getRow().createCell(current.getColumnIndex() + 1);
            }
            current = next;
        }

        // write entire datasubset
        current = ExportHelper.getCell(sheet, reportStart.getRowIndex() + 1, reportStart.getColumnIndex());
        int rowi = current.getRowIndex();

        if (dsData.size() == 0)
        {
            return fieldLabels.size();
        }

        for (int i = 0; i < dsData.size(); i++)
        {
            AppianObject row = dsData.getObject(i);
            int celli = reportStart.getColumnIndex();

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(0);
            cal.set(1900, Calendar.FEBRUARY, 1, 0, 0, 0);

            for (String fieldName : fieldNames)
            {
                current = ExportHelper.getCell(sheet, rowi, celli);

                // Using Appian AppianType Library
                AppianElement element = row.get(fieldName);

                if (element == null)
                {
                    current.setCellValue("");
                }
                else if (element instanceof AppianPrimitive)
                {
                    AppianPrimitive primitive = (AppianPrimitive) element;
                    if (primitive.isNull())
                    {
                        current.setCellValue("");
                    }
                    // integer (1) or double (2)
                    else if (element.getTypeId() == 1L || element.getTypeId() == 2L)
                    {
                        current.setCellValue(primitive.getNumber().doubleValue());
                    }
                    // boolean (26), stored as 0 or 1
                    else if (element.getTypeId() == 26L)
                    {
                        if (primitive.getLong().equals(1L))
                        {
                            current.setCellValue(true);
                        }
                        else
                        {
                            current.setCellValue(false);
                        }
                    }
                    // timestamp (9)
                    else if (element.getTypeId() == 9L)
                    {
                        Timestamp earliestCorrectParseTimestamp = new Timestamp(cal.getTimeInMillis());
                        Timestamp timestampValue = primitive.getDateTime();
                        if (timestampValue.before(earliestCorrectParseTimestamp))
                        {
                            current.setCellValue(dfTimestampEarly.format(timestampValue));
                        }
                        else
                        {
                            current.setCellValue(timestampValue);
                        }
                        current.setCellStyle(styleDateTime);
                    }
                    // date (7)
                    else if (element.getTypeId() == 7L)
                    {
                        Date earliestCorrectParseDate = cal.getTime();
                        Date dateValue = primitive.getDate();
                        if (dateValue.before(earliestCorrectParseDate))
                        {
                            current.setCellValue(dfDateEarly.format(dateValue));
                        }
                        else
                        {
                            current.setCellValue(dateValue);
                        }
                        current.setCellStyle(styleDate);
                    }
                    // time (8)
                    else if (element.getTypeId() == 8L)
                    {
                        current.setCellValue(primitive.getTime());
                        current.setCellStyle(styleTime);
                    }
                    else
                    {
                        current.setCellValue(element.toString());
                    }
                }
                else if (element instanceof AppianList)
                {
                    current.setCellValue(StringUtils.join((AppianList) element, ", "));
                }
                else
                {
                    current.setCellValue(element.toString());
                }
                Cell next = current.getRow().getCell(current.getColumnIndex() + 1);
                if (next == null)
                {
                    next = current.getRow().createCell(current.getColumnIndex() + 1);
                }
                current = next;
                celli++;
            }
            rowi++;
        }
        return fieldLabels.size();
    }

    /**
     * Read the contents of a cell by passing the cell Name from the document.
     *
     * @param contentService
     *            instance of Appian Content Service to access documents.
     * @param excelDoc
     *            the ID of the excel document being read by this function.
     * @param sheetNumbers
     *            an array of sheets specifying the sheets to read values from.
     * @param cellNames
     *            an array of cell names specifying the cells to read values from.
     *
     * @return A String array of cell values arranged in sheet order, then cell name order.
     *
     * @see CellReference
     * @see Sheet
     * @see ContentService
     */
    public static String[] readCellsByName(ContentService contentService, Long excelDoc, Long[] sheetNumbers,
            String[] cellNames)
    {

        ArrayList<String> returnValues = new ArrayList<String>();
        Workbook workbook = getWorkbookFromDoc(contentService, excelDoc);

        if (workbook != null)
        {
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Row row = null;
            Cell cell = null;
            CellReference ref;
            CellType cellType = null;
            Sheet sheet = null;
            int sheetNum = 0;

            // access each sheet
            for (int i = 0; i < sheetNumbers.length; i++)
            {
                sheetNum = sheetNumbers[i].intValue() - 1;

                // access specified cells
                for (int j = 0; j < cellNames.length; j++)
                {
                    ref = new CellReference(cellNames[j]);
                    sheet = workbook.getSheetAt(sheetNum);
                    row = sheet.getRow(ref.getRow());

                    // get cell at specified location (none in an empty row)
                    cell = (row == null) ? null : row.getCell(ref.getCol());
                    cellType = (cell == null) ? CellType.ERROR : cell.getCellType();
                    returnValues.add(cellToString(cell, cellType, evaluator, sdf));
                }
            }
        }
        return returnValues.toArray(new String[0]);
    }

    /**
     * Read the contents of a cell by passing the row, column and sheet from the file.
     *
     * @param contentService
     *            instance of Appian Content Service to access documents.
     * @param excelDoc
     *            the ID of the excel document being read by this function.
     * @param sheetNumbers
     *            an array of sheets specifying the sheets to read values from.
     * @param columnNumbers
     *            an array of columns specifying the columns to read values from.
     * @param rowNumbers
     *            an array of rows specifying the rows to read values from.
     *
     * @return A String array of cell values arranged in sheet order, then column order, then row order (default
     *         behavior iterating through specified sheets, columns and rows).
     *
     * @see Sheet
     * @see ContentService
     */
    public static String[] readCellsByNumbers(ContentService contentService, Long excelDoc, Long[] sheetNumbers,
            Long[] columnNumbers, Long[] rowNumbers)
    {

        ArrayList<String> returnValues = new ArrayList<String>();
        Workbook workbook = getWorkbookFromDoc(contentService, excelDoc);

        if (workbook != null)
        {
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Sheet sheet = null;
            Row row = null;
            Cell cell = null;
            CellType cellType = null;
            int sheetNum = 0;
            int colNum = 0;
            int rowNum = 0;

            // access each sheet
            for (int i = 0; i < sheetNumbers.length; i++)
            {
                sheetNum = sheetNumbers[i].intValue() - 1;
                sheet = workbook.getSheetAt(sheetNum);

                // access specified columns in each row
                for (int j = 0; j < columnNumbers.length; j++)
                {
                    colNum = columnNumbers[j].intValue() - 1;

                    // access specified rows
                    for (int k = 0; k < rowNumbers.length; k++)
                    {
                        rowNum = rowNumbers[k].intValue() - 1;

                        // get the row
                        row = sheet.getRow(rowNum);

                        // get cell at specified location (none in an empty row)
                        cell = (row == null) ? null : row.getCell(colNum);
                        cellType = (cell == null) ? CellType.ERROR : cell.getCellType();
                        returnValues.add(cellToString(cell, cellType, evaluator, sdf));
                    }
                }
            }
        }
        return returnValues.toArray(new String[0]);
    }

    /**
     * Opens the workbook of the given Appian document; errors are logged and null is returned.
     *
     * @param contentService
     * @param excelDoc
     * @return the workbook, or null if it could not be opened
     */
    private static Workbook getWorkbookFromDoc(ContentService contentService, Long excelDoc)
    {
        Workbook workbook = null;
        try
        {
            String documentPath = contentService.getInternalFilename(excelDoc);
            workbook = getWorkbook(documentPath, "");
        }
        catch (Exception e)
        {
            LOG.error(e.getMessage(), e);
        }
        return workbook;
    }

    /**
     * Method provides the ability to convert Apache POI cell values to Strings. When the case is made for a 'Date'
     * CellType, it will be converted to a consistent format (e.g. "yyyy-MM-dd HH:mm:ss") which is independent of the
     * end user's locale.
     *
     * @param cell
     *            - an instance of the POI Cell class that represents a cell in a row
     * @param cellType
     *            - an instance of the Apache POI CellType enum
     * @param evaluator
     *            - an instance of the Apache POI FormulaEvaluator - for parsing formula results in cells!
     * @param sdf
     *            - an instance of Java's SimpleDateFormat class for converting POI dates to Date class and to Strings.
     * @return an instance of String of the value in that cell.
     * @see Cell
     * @see CellType
     */
    public static String cellToString(Cell cell, CellType cellType, FormulaEvaluator evaluator, SimpleDateFormat sdf)
    {
        String value = null;
        DataFormatter formatter = new DataFormatter();
        if (cell != null)
        {
            switch (cellType)
            {
                case BOOLEAN:
                    value = Boolean.toString(cell.getBooleanCellValue());
                    break;
                case NUMERIC:
                    if (DateUtil.isCellDateFormatted(cell))
                    {
                        value = sdf.format(cell.getDateCellValue());
                    }
                    else
                    {
                        value = formatter.formatCellValue(cell, evaluator);
                    }
                    break;
                case STRING:
                    value = formatter.formatCellValue(cell, evaluator);
                    break;
                case FORMULA:
                    value = cellToString(cell, cell.getCachedFormulaResultType(), evaluator, sdf);
                    break;
                default:
                {
                }
            }
        }
        return value;
    }

    /**
     * Method provides the ability to convert Apache POI cell values to Strings. When the case is made for a 'Date'
     * CellType, it will be converted to a consistent format (e.g. "yyyy-MM-dd HH:mm:ss") which is independent of the
     * end user's locale.
     *
     * @param cell
     *            - an instance of the POI Cell class that represents a cell in a row
     * @param cellType
     *            - an instance of the Apache POI CellType enum
     * @param sdf
     *            - an instance of Java's SimpleDateFormat class for converting POI dates to Date class and to Strings.
     * @param userLocale
     *            - locale used to format numeric and string values
     * @return a String of the value in that cell.
     * @see Cell
     * @see CellType
     */
    public static String cellToString(Cell cell, CellType cellType, SimpleDateFormat sdf, Locale userLocale)
    {
        String value = null;
        DataFormatter formatter = new DataFormatter(userLocale);
        if (cell != null)
        {
            switch (cellType)
            {
                case BOOLEAN:
                    value = Boolean.toString(cell.getBooleanCellValue());
                    break;
                case NUMERIC:
                    if (DateUtil.isCellDateFormatted(cell))
                    {
                        value = sdf.format(cell.getDateCellValue());
                    }
                    else
                    {
                        value = formatter.formatCellValue(cell);
                    }
                    break;
                case STRING:
                    value = formatter.formatCellValue(cell);
                    break;
                case FORMULA:
                    value = cell.getStringCellValue();
                    break;
                default:
                {
                }
            }
        }
        return value;
    }

    /**
     * Method provides the ability to convert Apache POI cell values to native data types
     *
     * @param cell
     *            - an instance of the POI Cell class that represents a cell in a row
     * @param cellType
     *            - an instance of the Apache POI CellType enum
     * @param evaluator
     *            - an instance of the Apache POI FormulaEvaluator - for parsing formula results in cells!
     * @return a String value of the cell, a native number value of the cell, null if the cell is empty, an actual Date
     *         value
     * @see Cell
     * @see CellType
     */
    public static Object cellToNativeObject(Cell cell, CellType cellType, FormulaEvaluator evaluator)
    {
        Object value = null;
        DataFormatter formatter = new DataFormatter();
        if (cell != null)
        {
            switch (cellType)
            {
                case BOOLEAN:
                    value = cell.getBooleanCellValue();
                    break;
                case NUMERIC:
                    if (DateUtil.isCellDateFormatted(cell))
                    {
                        value = new Date(cell.getDateCellValue().getTime());
                    }
                    else
                    {
                        // the stored number: its formatted text may hold separators, % or a currency
                        value = returnIntegerOrDecimal(cell.getNumericCellValue());
                    }
                    break;
                case STRING:
                    value = formatter.formatCellValue(cell, evaluator);
                    break;
                case FORMULA:
                    // evaluate the formula and convert its result
                    CellValue cellValue = evaluator.evaluate(cell);
                    CellType resultType = cellValue.getCellType();
                    switch (resultType)
                    {
                        case BOOLEAN:
                        {
                            value = cellValue.getBooleanValue();
                            break;
                        }
                        case NUMERIC:
                        {
                            value = returnIntegerOrDecimal(cellValue.getNumberValue());
                            break;
                        }
                        case STRING:
                        {
                            value = cellValue.getStringValue();
                            break;
                        }
                        default:
                        {
                        }
                    }
                    break;
                case BLANK:
                    value = null;
                    break;
                case ERROR:
                    value = new String("ERROR");
                    break;
                default:
                {
                }
            }
        }
        return value;
    }

    /**
     * Method to check if the passed double variable is equal to an integer value and if so returns integer otherwise
     * returns double
     *
     * @param decimalValue
     *            - an instance of the double type that represents the number stored in the cell
     * @see returnIntegerOrDecimal(String decimalValue)
     */
    private static Object returnIntegerOrDecimal(double decimalValue)
    {
        if (decimalValue == (int) decimalValue)
        {
            return new Integer((int) decimalValue);
        }
        else
        {
            return new Double(decimalValue);
        }
    }

    /**
     * Method to check if the passed String variable parses as an integer and if so returns an integer, otherwise
     * returns a double.
     *
     * @param stringValue
     *            - an instance of the String type that represents the number stored in the cell
     * @see returnIntegerOrDecimal(double decimalValue)
     */
    private static Object returnIntegerOrDecimal(String stringValue)
    {
        try
        {
            return (Integer.parseInt(stringValue));
        }
        catch (NumberFormatException ex)
        {
            return (new Double(stringValue));
        }
    }

    /**
     * Creates the appropriate HSSFWorkbook / XSSFWorkbook from the given file.
     *
     * @param excelFile
     * @param password
     *            - (optional) where the Excel file is protected with a password
     * @return - returns an instance of Apache POI Workbook class
     * @throws EncryptedDocumentException
     * @throws IOException
     * @see Workbook
     */
    public static Workbook getWorkbook(String excelFile, String password) throws EncryptedDocumentException,
            IOException
    {
        try (InputStream is = new FileInputStream(excelFile))
        {
            return WorkbookFactory.create(is, password);
        }
    }

    /**
     * Create une instance de la classe streamming Workbook
     *
     * @param excelFile
     * @param password
     * @return
     * @throws EncryptedDocumentException
     * @throws InvalidFormatException
     * @throws IOException
     */
    public static Workbook getStreamingWorkbook(String excelFile, String password) throws EncryptedDocumentException,
            InvalidFormatException, IOException
    {

        try (InputStream is = new FileInputStream(excelFile))
        {
            StreamingReader.Builder builder = StreamingReader.builder().rowCacheSize(100).bufferSize(4096);
            if (!Strings.isNullOrEmpty(password))
            {
                builder = builder.password(password);
            }
            return builder.open(is);
        }
    }

    /**
     * Create a list of strings representing the worksheet data
     *
     * @param wb
     * @param sheetNumber
     * @param startRow
     * @param numberOfColumns
     * @return
     */
    public static List<List<String>> getWorksheetData(Workbook wb, int sheetNumber, int startRow, int numberOfColumns)
    {
        List<List<String>> sheetData = new ArrayList<List<String>>();
        Sheet sheet = wb.getSheetAt(sheetNumber);
        FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int rowCounter = 0;
        int cols = 0;
        int rowColumns = 0;
        Row row = null;

        if (numberOfColumns == 0)
        {
            for (rowCounter = startRow - 1; rowCounter <= sheet.getLastRowNum(); rowCounter++)
            {
                row = sheet.getRow(rowCounter);
                if (row != null)
                {
                    rowColumns = row.getLastCellNum();
                    if (rowColumns > cols)
                    {
                        cols = rowColumns;
                    }
                }
            }
        }
        else
        {
            cols = numberOfColumns;
        }

        for (rowCounter = startRow - 1; rowCounter <= sheet.getLastRowNum(); rowCounter++)
        {
            row = sheet.getRow(rowCounter);
            if (row != null)
            {
                sheetData.add(getRowData(row, cols, evaluator, sdf));
            }
        }

        return sheetData;
    }

    /**
     * Checks if a row of a sheet is considered empty
     *
     * @param row
     * @return
     */
    private static boolean isRowEmpty(Row row)
    {
        if (row != null)
        {
            for (int c = row.getFirstCellNum(); c < row.getLastCellNum(); c++)
            {
                Cell cell = row.getCell(c);
                if (cell != null && cell.getCellType() != CellType.BLANK)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Method to get the paged data of the Worksheet. The worksheet data is sent back as a TypedValueDataSubset
     *
     * @param wb
     * @param sheetNumber
     * @param pagingInfo
     * @param numberOfColumns
     *            the number of columns to get in each row; 0 reads all columns
     * @param tf
     * @param userLocale
     * @param stopAtFirstBlank
     * @return
     */
    public static TypedValueDataSubset getWorksheetData(Workbook wb, int sheetNumber, PagingInfo pagingInfo,
            int numberOfColumns, AppianTypeFactory tf, Locale userLocale, boolean stopAtFirstBlank)
    {
        List<TypedValue> result = new ArrayList<TypedValue>();
        List<TypedValue> identifiers = new ArrayList<TypedValue>();
        Sheet base = wb.getSheetAt(sheetNumber);
        Sheet sheet = new DelegatedSheet(wb, base);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int firstRowNumber = pagingInfo.getStartIndex() - 1;
        LOG.debug("pagingInfo:" + pagingInfo);
        int lastRowNumber = firstRowNumber + pagingInfo.getBatchSize();
        List<List<String>> resultRows = new ArrayList<List<String>>();
        int minCols = numberOfColumns;
        int cols = 0;
        int totalRows = 0;
        if (minCols == 0)
        {
            int rowColumns = 0;
            List<List<String>> rawRows = new ArrayList<List<String>>();

            for (Row row : sheet)
            {
                if (!isRowEmpty(row))
                {
                    rowColumns = row.getLastCellNum();
                    if (totalRows >= firstRowNumber && totalRows < lastRowNumber)
                    {
                        rawRows.add(getRowData(sheet, row, rowColumns, sdf, userLocale));
                        identifiers.add(tf.toTypedValue(tf.createLong(row.getRowNum() + 1L)));
                    }
                    totalRows++;
                    if (rowColumns > cols)
                    {
                        cols = rowColumns;
                    }
                }
                else
                {
                    if (stopAtFirstBlank)
                    {
                        break;
                    }
                }

            }
            LOG.debug("maxCols:" + cols);
            List<String> item = null;
            for (List<String> row : rawRows)
            {
                item = new ArrayList<String>(row);
                while (item.size() < cols)
                {
                    item.add(null);
                }
                resultRows.add(item.subList(0, cols));
            }
        }
        else
        {
            List<String> item = new ArrayList<String>();
            StringBuilder rawString = null;
            cols = numberOfColumns;
            for (Row row : sheet)
            {
                if (!isRowEmpty(row))
                {
                    if (totalRows >= firstRowNumber && totalRows < lastRowNumber)
                    {
                        item = getRowData(sheet, row, cols, sdf, userLocale);
                        rawString = new StringBuilder("rawData<");
                        for (String cellValue : item)
                        {
                            rawString.append(cellValue);
                            rawString.append('|');
                        }
                        rawString.setCharAt(rawString.length() - 1, '>');
                        LOG.debug("rawData:" + rawString);
                        resultRows.add(item);
                        identifiers.add(tf.toTypedValue(tf.createLong(row.getRowNum() + 1L)));
                    }
                    totalRows++;
                }
                else
                {
                    if (stopAtFirstBlank)
                    {
                        break;
                    }
                }

            }
        }

        for (List<String> row : resultRows)
        {
            result.add(toTypedValue(row, tf));
        }
        LOG.debug("totalRows:" + totalRows);
        return new TypedValueDataSubset(pagingInfo, totalRows, result, identifiers);

    }

    /**
     * Transform a List of String to the appian DataType {values[]}
     *
     * @param row
     * @param tf
     * @return
     */
    private static TypedValue toTypedValue(List<String> row, AppianTypeFactory tf)
    {

        AppianObject rowResult = (AppianObject) tf.createElement(94L);
        AppianList values = tf.createList(103L);
        for (String item : row)
        {
            values.add(tf.createString(item));
        }
        rowResult.put("values", values);

        return tf.toTypedValue(rowResult);
    }

    /**
     * get the row data as a list of cells as string
     *
     * @param row
     * @param cols
     * @param evaluator
     * @param sdf
     * @return
     */
    private static List<String> getRowData(Row row, int cols, FormulaEvaluator evaluator, SimpleDateFormat sdf)
    {
        List<String> rowData = new ArrayList<String>();
        String cellStringValue = "";
        Cell currentCell = null;
        CellType cellType = null;

        for (int currentCellNo = 0; currentCellNo < cols; currentCellNo++)
        {
            currentCell = row.getCell(currentCellNo);
            cellType = (currentCell == null) ? CellType.ERROR : currentCell.getCellType();
            cellStringValue = cellToString(currentCell, cellType, evaluator, sdf);
            rowData.add(cellStringValue);
        }

        return rowData;
    }

    private static List<String> getRowData(Sheet sheet, Row row, int cols, SimpleDateFormat sdf, Locale userLocale)
    {
        List<String> rowData = new ArrayList<String>();
        String cellStringValue = "";
        Cell currentCell = null;
        CellType cellType = null;

        for (int currentCellNo = 0; currentCellNo < cols; currentCellNo++)
        {
            currentCell = row.getCell(currentCellNo);
            cellType = (currentCell == null) ? CellType.ERROR : currentCell.getCellType();
            cellStringValue = cellToString(new DelegatedCell(sheet, currentCell), cellType, sdf, userLocale);
            rowData.add(cellStringValue);
        }

        return rowData;
    }

    /**
     * Create a Workbook for the delivery of the document
     *
     * @param templateId
     * @param cs
     * @return
     * @throws InvalidContentException
     * @throws EncryptedDocumentException
     * @throws InvalidFormatException
     * @throws IOException
     * @throws PrivilegeException
     */
    public static Workbook createDocFromTemplate(Long templateId, ContentService cs)
            throws InvalidContentException, EncryptedDocumentException, InvalidFormatException, IOException,
            PrivilegeException
    {
        Workbook wb = null;
        if (templateId != null)
        {
            wb = getWorkbook(cs.getInternalFilename(templateId), "");
        }
        else
        {
            wb = new XSSFWorkbook();
            wb.createSheet("Sheet1");
        }
        return wb;
    }

    /**
     * Helper method to convert Excel Doc to a CSV file then save CSV Doc to Appian.
     *
     * @param excelDocument
     * @param sheetNumber
     * @param numberOfColumnsToReadInRow
     * @param rowNumberToReadFrom
     * @return
     */
    public static Long convertExcelToCSV(ContentService contentService, Long excelDocument, Long sheetNumber,
            Long numberOfColumnsToReadInRow, Long rowNumberToReadFrom) throws Exception
    {
        if (rowNumberToReadFrom == null)
        {
            rowNumberToReadFrom = 0l;
        }

        Long returnDocument = null;
        File csvFile = null;

        Long fileId = contentService.getVersionId(excelDocument, ContentConstants.VERSION_CURRENT);
        String fileName = contentService.getInternalFilename(fileId);
        String externalFilename = contentService.getExternalFilename(fileId);
        Long fileParent = contentService.getParentId(fileId);
        // Getting a resource as stream to support large files.
        try (InputStream is = new FileInputStream(fileName);
                Workbook workbook = StreamingReader.builder().rowCacheSize(100) // number of rows to keep in memory
                        .bufferSize(4096)
                        .open(is))
        {

            csvFile = File.createTempFile("tempFileCSV", ".tmp");
            csvFile.deleteOnExit();

            try (FileWriter fileWriter = new FileWriter(csvFile);
                    CSVPrinter csvPrinter = new CSVPrinter(fileWriter, CSVFormat.DEFAULT.withFirstRecordAsHeader());)
            {
                Sheet sheet = workbook.getSheetAt(sheetNumber.intValue());
                List<String> rowItems = null;
                Cell cell = null;

                for (Row row : sheet)
                {
                    // rowNumberToReadFrom is 1-based (the service's default 1 is the first row)
                    if (row.getRowNum() + 1 >= rowNumberToReadFrom)
                    {
                        rowItems = new ArrayList<String>();
                        int columnToReadTill = row.getLastCellNum();

                        // check if numberOfColumnsToReadInRow is set (0 means the whole row)
                        if (numberOfColumnsToReadInRow != null && numberOfColumnsToReadInRow > 0)
                        {
                            // override default columns found in row with user input.
                            columnToReadTill = new Integer("" + numberOfColumnsToReadInRow);
                        }

                        for (int c = 0; c < columnToReadTill; c++)
                        {
                            cell = row.getCell(c, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                            if (cell != null)
                            {
                                rowItems.add(cell.getStringCellValue());
                            }
                            else
                            {
                                rowItems.add("");
                            }
                        }
                        csvPrinter.printRecord(rowItems);
                    }
                }
            }

            // Create CSV file and get ID which will be returned in the function.
            Document csvDoc = ContentHelperUtils.createDocumentInAppian(contentService, externalFilename, "csv",
                    fileParent, null, null, null);

            File csvDestFile = new File(ContentHelperUtils.getInternalFilePath(contentService, csvDoc));

            try (InputStream ins = new FileInputStream(csvFile); OutputStream os = new FileOutputStream(csvDestFile))
            {
                IOUtils.copyLarge(ins, os);
            }
            returnDocument = csvDoc.getId();

            contentService.setSizeOfDocumentVersion(returnDocument);
        }
        return returnDocument;
    }

    /**
     * Method takes an excelFile and writes all data to a database table using a batch insert. Optional parameters
     * include the number of columns to insert, the insert batch size, and additional columns to insert.
     *
     * @param conn
     *            database connection object passed from the plug-in
     * @param tableName
     *            name of the database table where data will be inserted
     * @param batchSize
     *            insert is performed in batches, cursor processes a row at a time in memory
     * @param excelDocument
     *            ID of file being processed
     * @param sheetNumber
     *            index of the sheet to be processed (0-based), must be provided
     * @param numberOfColumnsToReadInRow
     *            number of columns to write to the table, 0 means the entire row is used
     * @param newColumnsNames
     *            additional database table columns that need to be populated (provide name of column only)
     * @param newColumnsValues
     *            values to go in corresponding columns in newColumnNames
     * @throws SQLException
     * @throws PrivilegeException
     * @throws InvalidContentException
     * @throws InvalidVersionException
     * @throws IOException
     */
    public static void importExcelFile(Connection conn, String tableName, Long batchSize, ContentService contentService,
            Long excelDocument, Long sheetNumber, Long numberOfColumnsToReadInRow, String newColumnsNames,
            String newColumnsValues)
            throws SQLException, PrivilegeException, InvalidContentException, InvalidVersionException, IOException
    {
        importExcelFile(conn, tableName, batchSize, contentService, excelDocument, sheetNumber,
                numberOfColumnsToReadInRow, newColumnsNames, newColumnsValues, Collections.emptyList());
    }

    public static void importExcelFile(Connection conn, String tableName, Long batchSize, ContentService contentService,
            Long excelDocument, Long sheetNumber, Long numberOfColumnsToReadInRow, String newColumnsNames,
            String newColumnsValues, List<HeaderMapping> headerMappings)
            throws SQLException, PrivilegeException, InvalidContentException, InvalidVersionException, IOException
    {
        PreparedStatement statement = null;

        Long id = contentService.getVersionId(excelDocument, ContentConstants.VERSION_CURRENT);
        String filename = contentService.getInternalFilename(id);
        // Getting a resource as stream to support large files.
        try (InputStream is = new FileInputStream(new File(filename));
                Workbook workbook = StreamingReader.builder().rowCacheSize(100) // number of rows to keep in memory
                        .bufferSize(4096)
                        .open(is);)
        {

            Sheet sheet = workbook.getSheetAt(sheetNumber.intValue());

            String[] extraColumns = null;
            // split additional columns into array.
            if ((newColumnsNames != null) && (!newColumnsNames.contentEquals("")))
            {
                extraColumns = newColumnsNames.split(",");
            }

            String[] extraColumnsVal = null;
            if ((newColumnsValues != null) && (!newColumnsValues.contentEquals("")))
            {
                extraColumnsVal = newColumnsValues.split(",");
            }

            // get database type for making sure data types are handled approriately.
            DatabaseType dbType = DatabaseType
                    .getDatabaseTypeFromProductName(conn.getMetaData().getDatabaseProductName()).orElse(null);

            Map<String, Integer> headerStart;
            if (headerMappings.isEmpty())
            {
                headerStart = getDefaultHeaderStart();
            }
            else
            {
                headerStart = getHeaderStart(headerMappings, sheet);
            }
            String[] fieldNames = null;
            int numCols = 1;
            // Get the first row that has a cell in the spread sheet
            int firstRowNumber = headerStart.get(KEY_ROW);
            int firstColumnNumber = headerStart.get(KEY_COLUMN);

            // read in rows from the file
            boolean inDataTable = false;
            boolean rowsToInsert = false;
            Map<Integer, HeaderMapping> headerOrderMap = new HashMap<Integer, HeaderMapping>();
            for (Row row : sheet)
            {
                int r = row.getRowNum();
                if (r < firstRowNumber)
                {
                    continue;
                }
                inDataTable = !isRowEmpty(row);
                if (!inDataTable)
                {
                    break;
                }

                if (r == firstRowNumber)
                { // it is the first line with data, prepare batch
                    // read in the number of columns from the header's first column to its last cell
                    // (empty cells between included) and assign to numCols.
                    numCols = row.getLastCellNum() - firstColumnNumber;
                    if (numberOfColumnsToReadInRow != 0l && numberOfColumnsToReadInRow < numCols)
                    {
                        numCols = numberOfColumnsToReadInRow.intValue();
                    }
                    if (headerMappings.isEmpty())
                    {
                        fieldNames = new String[numCols];
                    }
                    else
                    {
                        fieldNames = new String[headerMappings.size()];
                    }
                    // loop through the header row of the spreadsheet and retrieve the field names.
                    Cell cell = null;
                    int f = 0;
                    for (int i = firstColumnNumber; i < numCols + firstColumnNumber; i++)
                    {
                        cell = row.getCell(i);

                        if (cell == null)
                        {
                            // with header mappings an empty header cell names no column
                            if (headerMappings.isEmpty())
                            {
                                fieldNames[i] = "";
                            }
                        }
                        else
                        {
                            if (headerMappings.isEmpty())
                            {
                                fieldNames[i] = cell.getStringCellValue();
                            }
                            else
                            {
                                String cellValue = cell.getStringCellValue();
                                HeaderMapping headerMapping = HeaderMapping
                                        .getMappedHeaderFromFileHeader(headerMappings, cellValue);
                                if (headerMapping != null)
                                {
                                    headerMapping.setSqlStatementIndex(f);
                                    headerOrderMap.put(i, headerMapping);
                                    fieldNames[f] = headerMapping.getDatabaseField();
                                    f++;
                                }
                            }

                        }
                    }

                    // prepare the SQL Statement
                    statement = conn
                            .prepareStatement(DatabaseUtils.getInsertSQL(dbType, tableName, fieldNames, extraColumns));

                }
                else
                {

                    // add the data row to prepared statement.
                    Cell cell = null;
                    for (int i = firstColumnNumber; i < numCols + firstColumnNumber; i++)
                    {
                        cell = row.getCell(i);
                        if (headerMappings.isEmpty())
                        {
                            if (cell == null)
                            {
                                statement.setString(i + 1, "");
                            }
                            else
                            {
                                statement.setString(i + 1, cell.getStringCellValue());
                            }
                        }
                        else
                        {
                            HeaderMapping headerMapping = headerOrderMap.get(i);
                            if (headerMapping != null)
                            {
                                if (cell == null)
                                {
                                    statement.setString(headerMapping.getSqlStatementIndex() + 1, "");
                                }
                                else
                                {
                                    statement.setString(headerMapping.getSqlStatementIndex() + 1,
                                            cell.getStringCellValue());
                                }
                            }
                        }
                    }
                    // insert extra columns (if they exist!)
                    if (extraColumnsVal != null)
                    {
                        int c;
                        if (headerMappings.isEmpty())
                        {
                            c = numCols + 1;
                        }
                        else
                        {
                            c = headerOrderMap.size() + 1;
                        }

                        for (String field : extraColumnsVal)
                        {
                            statement.setString(c, field);
                            c++;
                        }
                    }

                    statement.addBatch();

                    // need a boolean flag to indicate that there are remaining rows that need to be inserted in the
                    // batch.
                    rowsToInsert = true;

                    // if row count ends on the batch size insert batch to database.
                    if ((r + firstRowNumber) % batchSize == 0 || r == sheet.getLastRowNum())
                    { // handle the last batch when the sheet ends
                        statement.executeBatch();
                        rowsToInsert = false;
                    }
                }
            }
            if (!inDataTable && rowsToInsert)
            {
                // It's possible for the row in the Excel file to be blank outside of the
                // batch size. If a blank row is encountered the statement needs to be
                // executed before the blank row is evaluated. Otherwise the statement
                // would need to be stored away and executed at the end which could lead
                // to data being dropped that's before the first blank line.
                statement.executeBatch();
            }

        }
        finally
        {

            // cleanup
            if (statement != null)
            {
                statement.close();
            }
        }
    }

    private static Map<String, Integer> getDefaultHeaderStart()
    {
        Map<String, Integer> headerStart = new HashMap<String, Integer>();
        headerStart.put(KEY_ROW, 0);
        headerStart.put(KEY_COLUMN, 0);
        return headerStart;
    }

    static List<String> getHeaderNames(ContentService contentService, List<HeaderMapping> headerMappings,
            Long excelDocument, Integer sheetNumber)
            throws InvalidContentException, InvalidVersionException, PrivilegeException, IOException
    {
        List<String> headerNames = new ArrayList<String>();
        Long id = contentService.getVersionId(excelDocument, ContentConstants.VERSION_CURRENT);
        String filename = contentService.getInternalFilename(id);
        // Getting a resource as stream to support large files.
        try (InputStream is = new FileInputStream(new File(filename)))
        {
            try (Workbook workbook = StreamingReader.builder().rowCacheSize(100) // number of rows to keep in memory
                    .bufferSize(4096).open(is))
            {

                Sheet sheet = workbook.getSheetAt(sheetNumber);
                Map<String, Integer> headerStart = getHeaderStart(headerMappings, sheet);
                int numCols = 1;
                int firstRowNumber = headerStart.get(KEY_ROW);

                for (Row row : sheet)
                {
                    if (row.getRowNum() == firstRowNumber)
                    {
                        // from the row's first cell to its last; a missing cell reads as an empty one
                        numCols = row.getLastCellNum();
                        for (int i = row.getFirstCellNum(); i < numCols; i++)
                        {
                            Cell cell = row.getCell(i);
                            headerNames.add(cell == null ? "" : cell.getStringCellValue().toLowerCase().trim());
                        }
                        break;
                    }
                }
            }
        }
        return headerNames;
    }

    private static Map<String, Integer> getHeaderStart(List<HeaderMapping> headerMappings, Sheet sheet)
    {
        Map<String, Integer> headerStart = new HashMap<String, Integer>();
        String[] headerNames = HeaderMapping.getAllHeaderNames(headerMappings);
        for (Row row : sheet)
        {
            short minColIx = row.getFirstCellNum();
            short maxColIx = row.getLastCellNum();
            if (minColIx != -1)
            {
                Cell cell = null;
                for (int i = minColIx; i < maxColIx; i++)
                {
                    cell = row.getCell(i);
                    if (cell != null && isHeaderCell(headerNames, cell))
                    {
                        headerStart.put(KEY_ROW, row.getRowNum());
                        headerStart.put(KEY_COLUMN, i);
                        return headerStart;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Unable to find the provided headers within the provided Excel Sheet");
    }

    private static boolean isHeaderCell(String[] headerNames, Cell cell)
    {
        return Arrays.asList(headerNames).contains(cell.getStringCellValue().trim().toLowerCase());
    }
}
