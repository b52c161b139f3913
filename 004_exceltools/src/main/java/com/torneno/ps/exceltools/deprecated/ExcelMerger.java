/*
 * Reads .xlsx templates through Apache POI and treats each string cell whose whole text starts and
 * ends with ### as a merge key. retrieveKeys walks every sheet, row and cell and returns the key
 * texts it finds. substituteForKeys walks the same cells and replaces each key that has a value in
 * the map with a number or with text. It then recalculates the formula cells sheet by sheet and
 * writes the whole workbook to the output stream. Both methods check the delimiters first and get
 * the sheets through getSheets.
 */
package com.torneno.ps.exceltools.deprecated;

import com.torneno.asi.components.merge.impl.BaseMerger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelMerger extends BaseMerger
{
   private final static Logger LOG = Logger.getLogger(ExcelMerger.class);
   private final static String KEY_END_DELIMITER = "###";
   /**
    * Start and end delimiters are the same string, so a cell holding just ### also counts as a
    * key, because its text both starts and ends with it.
    */
   private final static String KEY_START_DELIMITER = "###";

   /**
    * Returns the key texts in sheet, row and cell order, keeping duplicates when a key appears in
    * several cells. A null template gives an empty array, and an unreadable workbook gives null.
    */
   public String[] retrieveKeys(InputStream template_)
   {
      try
      {
         guardDelimiters(KEY_START_DELIMITER, KEY_END_DELIMITER);
         if(template_ == null)
            return new String[0];

         List<String> keys = new ArrayList<String>();
         XSSFWorkbook doc = null;
         Iterator<Row> rowIterator = null;
         Iterator<Cell> cellIterator = null;
         Sheet sheet;
         Row row;
         Cell cell;
         // Excel parsing stuff
         doc = new XSSFWorkbook(template_);
         Sheet[] sheets = getSheets(doc);
         for (int i = 0; i < sheets.length; i++) 
         {
            sheet = sheets[i];
            rowIterator = sheet.rowIterator();
            for (Iterator<Row> rows = rowIterator; rows.hasNext(); )
            {
               row = rows.next();
               if (row!= null) 
               {
                  cellIterator = row.cellIterator();
                  for (Iterator<Cell> cells = cellIterator; cells.hasNext(); ) 
                  {
                     cell = cells.next();
                     if (cell != null && cell.getCellType() == CellType.STRING) 
                     {
                        // The whole cell text must be the key: a cell such as Total ###AMOUNT###
                        // starts with other text and is skipped.
                        if (cell.getRichStringCellValue().toString().startsWith(KEY_START_DELIMITER) &&
                              cell.getRichStringCellValue().toString().endsWith(KEY_END_DELIMITER)) 
                        {
                           // The cell contains a key
                           keys.add(cell.getRichStringCellValue().toString());
                        }
                     }
                  }
               }
            }
         }
         return keys.toArray(new String[0]);
      }
      catch (IOException ex)
      {
         // Read errors are logged and reported as a null result rather than thrown, unlike in
         // substituteForKeys.
         LOG.error(ex.getMessage(), ex);
         return null;
      }
   }

   /**
    * Fills each key cell from the map (a key without a value keeps its cell as it is), then
    * re-evaluates formulas, one sheet at a time. A null template or a null or empty map writes
    * nothing. An exception is logged and passed on to the caller as a RuntimeException.
    */
   public void substituteForKeys(InputStream template_, OutputStream document_, Map<String, String> substitutionValues_)
   {
      try 
      {
         guardDelimiters(KEY_START_DELIMITER, KEY_END_DELIMITER);
         if (template_ == null) 
            return;
         if (substitutionValues_ == null || substitutionValues_.isEmpty()) 
            return;

         Sheet sheet;
         Row row;
         Cell cell;
         XSSFWorkbook workbook = new XSSFWorkbook(template_);
         Sheet[] sheets = getSheets(workbook);
         for (int i = 0; i < sheets.length; i++) 
         {
            sheet = sheets[i];
            XSSFFormulaEvaluator evaluator = new XSSFFormulaEvaluator(workbook);
            Iterator<Row> rows = sheet.rowIterator();
            // This second iterator over the same rows drives the formula pass, which starts only
            // after every key on this sheet has been replaced, so formulas see the new values.
            Iterator<Row> rows2 = sheet.rowIterator();
            while (rows.hasNext())
            {
               row = rows.next();
               if (row != null) 
               {
                  // Step through the cells and substitute values.
                  Iterator<Cell> cells = row.cellIterator();
                  while (cells.hasNext()) 
                  {
                     cell = cells.next();
                     if (cell != null && cell.getCellType() == CellType.STRING) 
                     {
                        if (cell.getRichStringCellValue().toString().startsWith(KEY_START_DELIMITER) && 
                              cell.getRichStringCellValue().toString().endsWith(KEY_END_DELIMITER)) 
                        {
                           // The cell contains a key
                           String value = substitutionValues_.get(cell.getRichStringCellValue().toString());
                           // A key missing from the map keeps its ### text in the output.
                           if (value == null)
                              continue;
                           // "1234" and "12.50" become numbers and "-5" matches the third pattern.
                           // "-1234", "" and "." match no pattern, so they stay text.
                           if (value.matches("^[0-9]+") || value.matches("\\d+\\.\\d*|\\.\\d+") || 
                                    value.matches("(^-?\\d{1,3}\\.$)|(^-?\\d{1,3}$)|(^-?\\d{0,3}\\.\\d{1,2}$)")) 
                           {                           
                              // The substitution value looks numeric, so it is stored as a numeric cell
                              // value to let Excel apply the cell's number format.
                              Double val = Double.parseDouble(value);
                              // For example, 12.345 passes the second pattern and is stored as
                              // 12.345, while 1,234 matches no pattern and stays text. Every value
                              // that passes a pattern parses, so parseDouble does not throw here.
                              cell.setCellValue(val);
                              cell.setCellType(CellType.NUMERIC);
                           }                           
                           else 
                           {
                              // Otherwise the value is stored as a string.
                              cell.setCellValue(value);
                           }                           
                        }
                     }
                  }
               }
            }
            // Update any formula cells
            while (rows2.hasNext()) 
            {
               // Step through the cells and recalculate any formula cells.
               row = rows2.next();
               if (row != null) 
               {
                  Iterator<Cell> cells = row.cellIterator();
                  while (cells.hasNext()) 
                  {
                     cell = cells.next();
                     // Only formula cells are touched. Setting a formula to its own text and then
                     // evaluating it stores a freshly computed cached result in the cell.
                     if (cell.getCellType() == CellType.FORMULA) 
                     { 
                        try 
                        {  
                           cell.setCellFormula(cell.getCellFormula());
                           evaluator.evaluateFormulaCell(cell);  
                        }
                        catch (Exception ex) 
                        {
                           // A formula that fails is logged and left as it is; the loop carries on
                           // and the workbook is still written.
                           LOG.error(ex.getMessage(), ex);
                        }
                     }
                  }
               }
            }
         }
         // The merged workbook is the document (the template stream was consumed reading it).
         workbook.write(document_);
      } 
      catch (Exception ex) 
      {
         LOG.error(ex.getMessage(), ex);
         throw new RuntimeException(ex.getMessage(), ex);
      }
   }

   /**
    * Collects the sheets in index order. A workbook with no sheets gives an empty array, so
    * neither caller does any per-sheet work.
    */
   private final Sheet[] getSheets(Workbook wb) 
   {
      LOG.debug("Getting sheets");
      int numberOfSheets = wb.getNumberOfSheets();
      Sheet[] sheets = new Sheet[numberOfSheets];
      for (int s = 0; s < numberOfSheets; s++) 
      {
         sheets[s] = wb.getSheetAt(s);
      }
      return sheets;
   }  

   /**
    * Throws IllegalStateException when either delimiter is null or empty. Both constants here pass
    * the check.
    */
   private void guardDelimiters(String start_, String end_) 
   {
      LOG.debug("guarding delimiters");
      if (start_ == null || start_.length() == 0) 
      {
         throw new IllegalStateException("startDelimiter property must not be empty");
      }
      if (end_ == null || end_.length() == 0) 
      {
         throw new IllegalStateException("endDelimiter property must not be empty");
      }
   }  
}
