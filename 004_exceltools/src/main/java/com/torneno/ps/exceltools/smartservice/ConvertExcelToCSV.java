/*
 * Process node that converts one sheet of a stored spreadsheet into a new CSV document. It passes
 * its four inputs to ExcelHelperUtils.convertExcelToCSV and exposes the new document id plus error
 * outputs. Inputs arrive through the annotated setters before run, and the getters are read as
 * outputs afterwards. On failure run fills errorOccurred and errorTxt through createException,
 * then throws a SmartServiceException.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.ExcelHelperUtils;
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

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "Integration Services", palette = "Excel Tools")
@Unattended
public class ConvertExcelToCSV extends AppianSmartService {

  /**
   * Only the content service is kept; the context argument is not stored.
   */
  final private ContentService contentService;
  private static final Logger LOG = Logger.getLogger(ConvertExcelToCSV.class);

  private Long excelDocument;
  private Long sheetNumber;
  private Long numberOfColumnsToReadInRow;
  private Long rowNumberToReadFrom;

  private Boolean errorOccurred;
  private String errorTxt;
  private Long document;

  public ConvertExcelToCSV(SmartServiceContext ssc_, ContentService cs_) {
    this.contentService = cs_;
  }

  public void run() throws SmartServiceException {
    LOG.debug("** Excel To Database ** Convert Excel to CSV");

    try {
      long start = System.currentTimeMillis();
      // The setters declare defaults of sheet 0, column count 0 and start row 1, and the values
      // are passed on as received.
      document = ExcelHelperUtils.convertExcelToCSV(this.contentService, excelDocument, sheetNumber,
          numberOfColumnsToReadInRow, rowNumberToReadFrom);
      errorOccurred = false;

      long finish = System.currentTimeMillis();
      long timeElapsed = finish - start;
      // Elapsed milliseconds go to the debug log only.
      LOG.debug("** Excel To Database ** Convert Excel to CSV - Time Elapsed: " + timeElapsed);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      throw createException(e, e.getMessage());
    }
  }

  /**
   * Sets errorOccurred and errorTxt as a side effect before building the exception, so the outputs
   * reflect the failure. From run, key is the caught exception's message, which can be null, and
   * it becomes the user message with no args.
   */
  private SmartServiceException createException(Throwable t, String key, Object... args) {
    errorOccurred = true;
    errorTxt = key;
    return new SmartServiceException.Builder(this.getClass(), t).userMessage(key, args).build();
  }

  @Input(required = Required.ALWAYS)
  @Name("ExcelDocument")
  @DocumentDataType
  public void setExcelDocument(Long val) {
    this.excelDocument = val;
  }

  @Input(required = Required.OPTIONAL, defaultValue = "0")
  @Name("SheetNumber")
  public void setSheetNumber(Long val) {
    this.sheetNumber = val;
  }

  @Input(required = Required.OPTIONAL, defaultValue = "0")
  @Name("NumberOfColumnsToReadInRow")
  public void setNumberOfColumnsToReadInRow(Long val) {
    numberOfColumnsToReadInRow = val;
  }

  @Input(required = Required.OPTIONAL, defaultValue = "1")
  @Name("RowNumberToReadFrom")
  public void setRowNumberToReadFrom(Long val) {
    rowNumberToReadFrom = val;
  }

  @Name("CSVDocument")
  @DocumentDataType
  public Long getDocument() {
    return this.document;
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
