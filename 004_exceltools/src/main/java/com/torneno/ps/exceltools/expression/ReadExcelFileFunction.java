/*
 * Reads one worksheet of the current version of a stored document into a list of row records, each
 * holding its values as a list of strings. It returns them with success true, or with success
 * false and the exception message under error. ExcelHelperUtils opens the workbook from the
 * document's file, with the optional password, and extracts the rows from startRow on, bounded by
 * numberOfColumns. The workbook is closed in finally whether the read worked or not.
 */
package com.torneno.ps.exceltools.expression;

import com.torneno.plugins.typetransformer.AppianList;
import com.torneno.plugins.typetransformer.AppianObject;
import com.torneno.plugins.typetransformer.AppianTypeFactory;
import com.torneno.ps.exceltools.util.ExcelHelperUtils;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.HiddenCategory;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.type.Type;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;

@HiddenCategory
@Deprecated
public class ReadExcelFileFunction {

  private static final Logger LOG = Logger.getLogger(ReadExcelFileFunction.class);

  private static final String ATTR_SUCCESS = "success";
  private static final String ATTR_ERROR = "error";
  private static final String ATTR_RESULT = "result";

  @Function
  @Type(namespace = "urn:com:appian:ps:excel:types", name = "ExcelSheetResultSet")
  public TypedValue readExcelSheet(ContentService cs, TypeService ts,
      @DocumentDataType @Parameter(required = true) Long excelDocument,
      @Parameter(required = true) int sheetNumber, @Parameter(required = true) int startRow,
      @Parameter(required = false) Integer numberOfColumns, @Parameter(required = false) String password) {
    // A missing numberOfColumns is passed to the helper as 0.
    if (numberOfColumns == null) {
      numberOfColumns = 0;
    }
    AppianTypeFactory tf = AppianTypeFactory.newInstance(ts);
    AppianObject rs = (AppianObject) tf.createElement(94L);
    Workbook wb = null;
    try {
      // Resolves the current version id first, so the file on disk that gets read is the latest
      // content.
      long docId = cs.getVersionId(excelDocument, ContentConstants.VERSION_CURRENT);
      wb = ExcelHelperUtils.getWorkbook(cs.getInternalFilename(docId), password);
      List<List<String>> rows = ExcelHelperUtils.getWorksheetData(wb, sheetNumber, startRow, numberOfColumns);

      AppianList result = tf.createList(194L);
      for (List<String> row : rows) {
        AppianObject rowResult = (AppianObject) tf.createElement(94L);
        AppianList values = tf.createList(103L);
        // Values keep the order the helper returned them in, each wrapped as a string.
        for (String item : row) {
          values.add(tf.createString(item));
        }
        rowResult.put("values", values);
        result.add(rowResult);
      }
      rs.put(ATTR_SUCCESS, tf.createBoolean(Boolean.TRUE));
      rs.put(ATTR_RESULT, result);
    } catch (Exception e) {
      // Any exception from the version lookup, the open or the read gives success false with its
      // message, and result is then left out.
      LOG.error(e.getMessage(), e);
      rs.put(ATTR_SUCCESS, tf.createBoolean(Boolean.FALSE));
      rs.put(ATTR_ERROR, tf.createString(e.getMessage()));
    } finally {
      try {
        // A failure while closing is only logged and does not change the returned record.
        wb.close();
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
      }
    }

    return tf.toTypedValue(rs);
  }
}
