/*
 * Loads the rows of a CSV document into a database table in one transaction, also passing
 * AdditionalColumns and AdditionalValues through to the CsvHelperUtils import methods. run resets
 * Success to false and calls processTheRequest, which checks the header and column-name
 * combination, opens a connection with auto-commit off, resolves the document to a file path and
 * picks the header or column-name import. Success becomes true only after the commit. SQL errors
 * surface as a fixed message with the detail kept in the log, and unexpected failures are rethrown
 * for run to catch.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.CsvHelperUtils;
import com.torneno.ps.exceltools.util.DatabaseUtils;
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

import javax.naming.Context;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Unattended
@Deprecated
public class ImportCsvToDatabase61 extends AppianSmartService {

  private static final Logger LOG = Logger.getLogger(ImportCsvToDatabase61.class);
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
  /**
   * Passed unchanged to both import methods; this class neither parses these two strings nor
   * checks them against each other.
   */
  private String additionalColumns;
  private String additionalValues;
  private ContentService _cs;
  private Context _ctx;
  private EncryptionService _es;

  /*
   * Initialize Smart Service Parameters
   */
  public ImportCsvToDatabase61(ContentService cs, Context ctx, EncryptionService es) {
    _cs = cs;
    _ctx = ctx;
    _es = es;
  }

  @Override
  public void run() {
    try {
      // Set before processTheRequest so Success is false on every failure path, including the
      // early column-name check, which does not assign it.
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
    // Without a header row the column names must come from the input; null or empty stops here
    // with only an error message.
    if (!this.header && (this.columnNames == null || this.columnNames.isEmpty())) {
      this.errorMessage = "Column Names are required if header is not included in the file";
    } else {
      this.errorMessage = "";
      try (Connection conn = DatabaseUtils.getConnection(this.dataSourceName, this._ctx)) {
        // Auto-commit off keeps the import's inserts in one transaction, committed below only if
        // the import returns normally.
        conn.setAutoCommit(false);
        final String path = this._cs.getInternalFilename(this.csvDocument);
        if (this.header) {
          // columnNames is not passed on this branch, so it is ignored when header is true.
          CsvHelperUtils.importDataWithHeaderFromFile(conn, this.tableName, path, this.delimiter,
              this.encryptedColumnNames, this.charset, this._es, this.additionalColumns, this.additionalValues);
        } else {
          CsvHelperUtils.importDataWithColumnNames(conn, this.tableName, path, this.delimiter,
              this.columnNames, this.encryptedColumnNames, this.charset, this._es, this.additionalColumns, this.additionalValues);
        }
        conn.commit();
        this.success = true;
      } catch (SQLException se) {
        // The SQL exception's own text is not exposed; only this fixed message reaches
        // ErrorMessage, with the exception kept in the log.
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
        // Rethrown after logging; run catches it and overwrites ErrorMessage with this exception's
        // message.
        throw new SmartServiceException.Builder(this.getClass(), e).build();
      }
    }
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
    // Null or empty input falls back to a comma with a warning logged; otherwise only the first
    // character is kept, so "||" gives '|'.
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

  /**
   * Optional; stays null when not set, and that null is passed straight to the import methods.
   */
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
