/*
 * Loads the rows of a CSV document into a database table in one transaction and can map CSV header
 * names to database field names on the way. run resets Success and calls processTheRequest, which
 * opens a connection with auto-commit off and resolves the document to a file path. It builds a
 * list of HeaderMapping pairs from the two optional name arrays and hands everything to the
 * header-based import; the column-name import gets the same inputs minus the mappings. Commit and
 * Success=true follow only a normal return. SQL and date-parse failures become messages; anything
 * else, including a mapping mismatch, is rethrown for run to catch.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.CsvHelperUtils;
import com.torneno.ps.exceltools.util.DatabaseUtils;
import com.torneno.ps.exceltools.util.HeaderMapping;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.Unattended;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Unattended
@Deprecated
public class ImportCsvToDatabase7 extends AppianSmartService {

  private static final Logger LOG = Logger.getLogger(ImportCsvToDatabase7.class);
  private Long csvDocument;
  private String dataSourceName;
  private String tableName;
  private Boolean success;
  private String errorMessage;
  private char delimiter;
  private String columnNames;
  private String encryptedColumnNames;
  private Boolean header;
  private String charset;
  private String additionalColumns;
  private String additionalValues;
  private ContentService _cs;
  private Context _ctx;
  private EncryptionService _es;
  /**
   * Paired by index with databaseFieldNames; both must be null, or both set with equal lengths.
   */
  private String[] csvHeaderNames;
  private String[] databaseFieldNames;

  /*
   * Initialize Smart Service Parameters
   */
  public ImportCsvToDatabase7(ContentService cs, Context ctx, EncryptionService es) {
    _cs = cs;
    _ctx = ctx;
    _es = es;
  }

  @Override
  public void run() {
    try {
      // Reset first so every failure path, including the early column-name check, leaves Success
      // false.
      this.success = false;
      processTheRequest();
    } catch (Exception e) {
      this.errorMessage = e.getMessage();
    }
  }

  /**
   * Run the smart service
   * @throws SmartServiceException
   */
  public void processTheRequest() throws SmartServiceException {
    // With no header row the column names must be supplied; a null or empty string ends the call
    // with only an error message.
    if (!this.header && (this.columnNames == null || this.columnNames.isEmpty())) {
      this.errorMessage = "Column Names are required if header is not included in the file";
    } else {
      this.errorMessage = "";
      try (Connection conn = DatabaseUtils.getConnection(this.dataSourceName, this._ctx)) {
        conn.setAutoCommit(false);
        final String path = this._cs.getInternalFilename(this.csvDocument);
        // Built before the branch, so mismatched name arrays fail the import even when the file
        // has no header and the mappings go unused.
        final List<HeaderMapping> headerMappings = generateListOfHeaderMappings(this.csvHeaderNames, this.databaseFieldNames);
        if (this.header) {
          CsvHelperUtils.importDataWithHeaderFromFile(conn, this.tableName, path, this.delimiter,
              this.encryptedColumnNames, this.charset, this._es, this.additionalColumns, this.additionalValues, headerMappings);
        } else {
          // This call takes no mappings, so CsvHeaderNames and DatabaseFieldNames only affect the
          // import when header is true, apart from the length check above.
          CsvHelperUtils.importDataWithColumnNames(conn, this.tableName, path, this.delimiter,
              this.columnNames, this.encryptedColumnNames, this.charset, this._es, this.additionalColumns, this.additionalValues);
        }
        conn.commit();
        this.success = true;
      } catch (SQLException se) {
        // Only this fixed text reaches ErrorMessage; the SQL exception itself goes to the log.
        this.errorMessage = "Error executing SQL";
        LOG.error(this.errorMessage, se);
      } catch (ParseException | DateTimeParseException pe) {
        this.errorMessage =
            "Date Format must be one of the following 'yyyy-MM-dd', 'yyyy-MM-dd HH:mm:ss', 'yyyy-MM-ddTHH:mm:ssZ', 'HH:mm:ss'";
        LOG.error(this.errorMessage, pe);
      } catch (Exception e) {
        this.errorMessage =
            "Error importing data from CSV file.  Please see the logs for more information.";
        LOG.error(this.errorMessage, e);
        // run catches this and replaces ErrorMessage with the exception's message, so the
        // log-pointing text above is not what callers see.
        throw new SmartServiceException.Builder(this.getClass(), e).build();
      }
    }
  }

  /**
   * Pairs csvHeaderNames[i] with databaseFieldNames[i]; for ["First Name","Id"] and
   * ["FIRST_NAME","ID"] it returns two mappings in that order. Both null gives an empty list,
   * while only one null or unequal lengths throws IllegalArgumentException.
   */
  private List<HeaderMapping> generateListOfHeaderMappings(String[] csvHeaderNames,
      String[] databaseFieldNames) {
    List<HeaderMapping> mappings = new ArrayList<HeaderMapping>();
    if (null != csvHeaderNames && null != databaseFieldNames) {
      // Lengths of 3 and 2, say, are rejected here; there is no truncation to the shorter array.
      if (csvHeaderNames.length != databaseFieldNames.length) {
        String error = "CSV Header Names and Database Field Names lists are not the same length";
        LOG.error(error);
        throw new IllegalArgumentException(error);
      }
      mappings = new ArrayList<HeaderMapping>();
      for (int i = 0; i < csvHeaderNames.length; i++) {
        HeaderMapping headerMapping =
            new HeaderMapping(csvHeaderNames[i], databaseFieldNames[i]);
        mappings.add(headerMapping);
      }
    } else if ((null != csvHeaderNames && null == databaseFieldNames)
        || (null == csvHeaderNames && null != databaseFieldNames)) {
      String error = "CSV Header Names and Database Field Names lists are not the same length";
      LOG.error(error);
      throw new IllegalArgumentException(error);
    }
    return mappings;
  }

  @Input(required = Required.ALWAYS)
  @Name("CSVDocument")
  @DocumentDataType()
  public void setCsvDocument(Long val) {
    this.csvDocument = val;
  }

  @Input(localId = "columnNames", required = Required.OPTIONAL)
  @Name("ColumnNames")
  public void setColumnNames(String val) {
    this.columnNames = val;
  }

  @Input(localId = "encryptedColumnNames", required = Required.OPTIONAL)
  @Name("EncryptedColumnNames")
  public void setEncryptedColumnNames(String val) {
    this.encryptedColumnNames = val;
  }

  @Input(required = Required.ALWAYS)
  @Name("DataSourceName")
  public void setDataSourceName(String val) {
    this.dataSourceName = val;
  }

  /**
   * Optional; when this and DatabaseFieldNames are both null, no mappings are built.
   */
  @Input(required = Required.OPTIONAL)
  @Name("CsvHeaderNames")
  public void setCsvHeaderNames(String[] val) {
    this.csvHeaderNames = val;
  }

  @Input(required = Required.OPTIONAL)
  @Name("DatabaseFieldNames")
  public void setDatabaseFieldNames(String[] val) {
    this.databaseFieldNames = val;
  }

  @Input(required = Required.ALWAYS)
  @Name("TableName")
  public void setTableName(String val) {
    this.tableName = val;
  }

  @Input(localId = "FileHasHeader", required = Required.ALWAYS, defaultValue = "1")
  @Name("FileHasHeader")
  public void setHeader(boolean val) {
    this.header = val;
  }

  @Input(localId = "Delimiter", required = Required.ALWAYS, defaultValue = ",")
  @Name("Delimiter")
  public void setDelimiter(String delimiter) {
    // Null or empty falls back to a comma with a warning; otherwise only the first character is
    // used, so ";;" gives ';'.
    if ("".equals(delimiter) || null == delimiter || delimiter.isEmpty()) {
      this.delimiter = ',';
      LOG.warn("no delimiter set, using " + this.delimiter);
    } else {
      this.delimiter = delimiter.charAt(0);
    }
  }

  @Input(localId = "Charset", required = Required.OPTIONAL, defaultValue = "UTF-8", enumeration = "charset")
  @Name("Charset")
  public void setCharset(String val) {
    this.charset = val;
  }

  @Input(localId = "AdditionalColumns", required = Required.OPTIONAL)
  @Name("AdditionalColumns")
  public void setAdditionalColumns(String val) {
    this.additionalColumns = val;
  }

  @Input(localId = "AdditionalValues", required = Required.OPTIONAL)
  @Name("AdditionalValues")
  public void setAdditionalValues(String val) {
    this.additionalValues = val;
  }

  /**
   * Null until run has executed; run sets it to false before any work.
   */
  @Input(localId = "Success")
  @Name("Success")
  public Boolean getSuccess() {
    return this.success;
  }

  @Input(localId = "Error_Message")
  @Name("ErrorMessage")
  public String getErrorMessage() {
    return this.errorMessage;
  }
}
