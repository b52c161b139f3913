/*
 * Loads the rows of a CSV document into a database table in one transaction and reports the
 * outcome through the Success and ErrorMessage outputs. The framework sets the inputs through the
 * annotated setters and then calls run, which delegates to processTheRequest. That method resolves
 * the document to a file path and opens a connection on the named data source with auto-commit
 * off. It passes both to one of two CsvHelperUtils import methods, chosen by whether the file has
 * a header row. This class commits only after the chosen import returns; SQL and date-parse
 * failures become error messages, and any other failure is rethrown.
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
public class ImportCsvToDatabase5 extends AppianSmartService {

  private static final Logger LOG = Logger.getLogger(ImportCsvToDatabase5.class);
  private Long csvDocument;
  private String dataSourceName;
  private String tableName;
  private Boolean success;
  private String errorMessage;
  /**
   * Holds a single character; setDelimiter reduces its input string to the first character or
   * falls back to a comma.
   */
  private char delimiter;
  private String columnNames;
  private String encryptedColumnNames;
  private Boolean header;
  private String charset;
  private ContentService _cs;
  private Context _ctx;
  private EncryptionService _es;

  /*
   * Initialize Smart Service Parameters
   */
  public ImportCsvToDatabase5(ContentService cs, Context ctx, EncryptionService es) {
    _cs = cs;
    _ctx = ctx;
    _es = es;
  }

  @Override
  public void run() {
    // Catches everything processTheRequest throws, so the rethrown SmartServiceException lands
    // here and its message replaces the log-pointing text set in the final catch.
    try {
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
    // With no header row the column names must come from the input; a null or empty string fails
    // here before any connection is opened.
    if (!this.header && (this.columnNames == null || this.columnNames.isEmpty())) {
      this.success = false;
      this.errorMessage = "Column Names are required if header is not included in the file";
    } else {
      // Reset to false so Success reads true only after the commit below has returned.
      this.success = false;
      this.errorMessage = "";
      try (Connection conn = DatabaseUtils.getConnection(this.dataSourceName, this._ctx)) {
        // Auto-commit is off so the inserts made by the import share one transaction, ended by the
        // commit below; the try-with-resources closes the connection however the block ends.
        conn.setAutoCommit(false);
        final String path = this._cs.getInternalFilename(this.csvDocument);
        if (this.header) {
          // columnNames is not passed on this branch, so it is ignored whenever header is true.
          CsvHelperUtils.importDataWithHeaderFromFile(conn, this.tableName, path, this.delimiter,
              this.encryptedColumnNames, this.charset, this._es);
        } else {
          CsvHelperUtils.importDataWithColumnNames(conn, this.tableName, path, this.delimiter,
              this.columnNames, this.encryptedColumnNames, this.charset, this._es);
        }
        conn.commit();
        this.success = true;
      } catch (SQLException e) {
        LOG.error(e.getMessage(), e);
        // Here the exception's own message becomes ErrorMessage, unlike the two catches below,
        // which substitute fixed text.
        this.errorMessage = e.getMessage();
      } catch (ParseException | DateTimeParseException pe) {
        LOG.error(pe.getMessage(), pe);
        this.errorMessage =
            "Date Format must be one of the following 'yyyy-MM-dd', 'yyyy-MM-dd HH:mm:ss', 'yyyy-MM-ddTHH:mm:ssZ', 'HH:mm:ss'";
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
        this.errorMessage =
            "Error importing data from CSV file.  Please see the logs for more information.";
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
    // "".equals(null) is false and the null test short-circuits, so isEmpty is never called on
    // null; null or empty falls back to a comma, and ";|" would become ';'.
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
