/*
 * Runs a SQL query over CSV files in the configured log folder, or in one of three whitelisted
 * subfolders, through the CSV JDBC driver. It returns a record with success, errorMessage and data
 * fields. The public function first clears the instance fields colTypes and result. It then builds
 * driver properties from the optional arguments, runs the statement capped at 1000 rows, and
 * records each result column's requested type in colTypes. transformResultSet then reads colTypes
 * to turn every row into a typed record appended to result, so it must run only after colTypes is
 * filled for the current query.
 */
package com.torneno.ps.exceltools.expression;

import com.torneno.plugins.typetransformer.AppianList;
import com.torneno.plugins.typetransformer.AppianObject;
import com.torneno.plugins.typetransformer.AppianTypeFactory;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.cfg.ConfigurationLoader;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

@AppianScriptingFunctionsCategory
public class QueryAppianLogs {

  private static final Logger LOG = Logger.getLogger(QueryAppianLogs.class);

  /**
   * These strings are matched exactly, case included, in transformResultSet's switch. The same
   * comma-joined list is also handed to the driver as its columnTypes property.
   */
  public static final String COLUMN_TYPE_INTEGER = "Int";
  public static final String COLUMN_TYPE_DOUBLE = "Double";
  public static final String COLUMN_TYPE_DATE = "Date";
  public static final String COLUMN_TYPE_STRING = "String";
  public static final String COLUMN_TYPE_TIME = "Time";
  public static final String COLUMN_TYPE_TIMESTAMP = "Timestamp";
  public static final String COLUMN_TYPE_BOOLEAN = "Boolean";
  /**
   * Prefix for output keys when hasHeader is false: the first column becomes COLUMN1, the second
   * COLUMN2, and so on.
   */
  private static final String COLUMN_NAME_NO_HEADER = "COLUMN";

  /**
   * Only these exact names are appended to the base folder. Any other subFolder, including null or
   * a different case such as "Audit", leaves the query on the base folder itself.
   */
  protected static final Set<String> ALLOWED_SUB_DIRS = new HashSet<>(
      Arrays.asList("audit", "data-metrics", "perflogs"));

  /**
   * Read once, when the class is initialized, and shared by every call.
   */
  private static final String appianLogsFolder = ConfigurationLoader.getConfiguration().getAeLogs();

  /**
   * Static, so the driver class is looked up only on the first call in the class loader and then
   * reused by all instances.
   */
  private static Class csvJdbc;
  // In column order: without a header row the columns are named COLUMN1, COLUMN2 ... by position.
  private HashMap<String, String> colTypes = new LinkedHashMap<String, String>();

  /**
   * Filled by transformResultSet and read back as the data field. It stays null when the query
   * fails before rows are read.
   */
  AppianList result;

  // synchronized: colTypes and result belong to the instance, which the host may share between calls
  @Function
  public synchronized TypedValue queryAppianLogs(TypeService ts, ServiceContext sc, UserProfileService ups, GroupService gs,
      @Parameter String sqlStatement, @Parameter(required = false) String subFolder,
      @Parameter(required = false) String[] columnTypes, @Parameter(required = false) String timestampFormat,
      @Parameter(required = false) Boolean hasHeader) {

    AppianTypeFactory tf = AppianTypeFactory.newInstance(ts);

    // Every path below that builds a response fills the same three keys on res: success,
    // errorMessage and data.
    AppianObject res = (AppianObject) tf.createElement(94L);
    // nothing of an earlier call's columns or rows carries over
    colTypes.clear();
    this.result = null;

    String path = appianLogsFolder;
    if (subFolder != null && ALLOWED_SUB_DIRS.contains(subFolder)) {
      // Example: subFolder "perflogs" gives the base folder, then File.separator, then perflogs.
      path += File.separator + subFolder;
    }

    // Load the CSV JDBC driver
    if (csvJdbc == null) {
      LOG.debug("Load csv jdbc driver");
      try {
        // Loading the class runs the driver's static initializer, which registers it with
        // DriverManager so that getConnection below can find it.
        csvJdbc = Class.forName("org.relique.jdbc.csv.CsvDriver");
      } catch (ClassNotFoundException e) {
        LOG.error("Error loading class org.relique.jdbc.csv.CsvDriver", e);
        res.put("success", tf.createBoolean(false));
        res.put("errorMessage", tf.createString("Error loading class org.relique.jdbc.csv.CsvDriver"));
        // result was reset to null above, so data is null in this response.
        res.put("data", this.result);
        return tf.toTypedValue(res);
      }
    }

    Properties props = new Properties();
    // Only an explicit false suppresses headers; null and true both treat the first line as column
    // names.
    if (hasHeader != null && !hasHeader) {
      props.put("suppressHeaders", "true");
    }

    // Set any specific data types
    if (columnTypes != null && columnTypes.length > 0) {
      LOG.debug("Create connection with properties");
      // Example: {"Int","String"} is passed as "Int,String".
      props.put("columnTypes", String.join(",", columnTypes));
    }
    if (timestampFormat != null) {
      props.put("timestampFormat", timestampFormat);
    }

    // Execute Query and create the response
    try (Connection conn = DriverManager.getConnection("jdbc:relique:csv:" + path, props)) {

      // Create statement
      LOG.debug("Create SQL Statement");
      try (Statement stmt = conn.createStatement()) {

        // Rows past the first 1000 are not returned, and the response carries no indication that
        // this happened.
        stmt.setMaxRows(1000); // limit the number of rows returned
        LOG.debug("Execute SQL Statement");
        ResultSet results = stmt.executeQuery(sqlStatement);
        ResultSetMetaData meta = results.getMetaData();

        // When columnTypes is given, its length must equal the result set's column count, checked
        // before any row is read. On a mismatch the function returns null instead of a response
        // record.
        if (columnTypes != null && meta.getColumnCount() != columnTypes.length) {
          LOG.error("Number of columnTypes passed is different to number of columns in resultset");
          return null;
        }

        // Map each result set column to its requested type (String by default)
        for (int i = 0; i < meta.getColumnCount(); i++) {
          // Keyed by the driver's column name, in result set order. The LinkedHashMap keeps that
          // order, which the COLUMN1, COLUMN2 numbering depends on. Example: columns A and B with
          // columnTypes {"Int", null} give A→Int and B→String. A repeated column name overwrites
          // the earlier entry.
          colTypes.put(meta.getColumnName(i + 1),
              (columnTypes != null && columnTypes[i] != null) ? columnTypes[i] : COLUMN_TYPE_STRING);
          LOG.debug("rs has column " + meta.getColumnName(i + 1) + " with data type " + meta.getColumnType(i + 1));
        }

        // Get results
        transformResultSet(results, tf, hasHeader);
      }
    } catch (SQLException e) {
      // errorMessage is the driver's exception text. data holds any rows transformResultSet had
      // already added, or null if reading never started.
      LOG.error("Error while executing SQL statement", e);
      res.put("success", tf.createBoolean(false));
      res.put("errorMessage", tf.createString(e.getMessage()));
      res.put("data", this.result);
      return tf.toTypedValue(res);
    }
    // return results
    res.put("success", tf.createBoolean(true));
    res.put("errorMessage", tf.createString(""));
    res.put("data", this.result);
    return tf.toTypedValue(res);
  }

  private void transformResultSet(ResultSet results, AppianTypeFactory tf, Boolean hasHeader) throws SQLException {

    // A new list on every call, so rows from an earlier query never carry over.
    this.result = tf.createList(194L);

    while (results.next()) {
      AppianObject row = (AppianObject) tf.createElement(94L);
      int columnIndex = 1;
      String columnName = null;
      for (Map.Entry<String, String> col : this.colTypes.entrySet()) {

        // Without headers the output key is COLUMN plus the 1-based position, but the value is
        // still read by the driver's own column name through col.getKey().
        if (hasHeader != null && !hasHeader) {
          columnName = COLUMN_NAME_NO_HEADER + columnIndex;
          columnIndex++;
        } else {
          columnName = col.getKey();
        }

        // A type string outside the seven constants falls to default: that column is left out of
        // the record, yet the row is still added.
        switch (col.getValue()) {
        case COLUMN_TYPE_INTEGER:
          // integers are read as long
          row.put(columnName, tf.createLong(results.getLong(col.getKey())));
          break;
        case COLUMN_TYPE_DOUBLE:
          row.put(columnName, tf.createDouble(results.getDouble(col.getKey())));
          break;
        case COLUMN_TYPE_DATE:
          row.put(columnName, tf.createDate(results.getDate(col.getKey())));
          break;
        case COLUMN_TYPE_TIME:
          row.put(columnName, tf.createTime(results.getTime(col.getKey())));
          break;
        case COLUMN_TYPE_TIMESTAMP:
          row.put(columnName, tf.createDateTime(results.getTimestamp(col.getKey())));
          break;
        case COLUMN_TYPE_BOOLEAN:
          row.put(columnName, tf.createBoolean(results.getBoolean(col.getKey())));
          break;
        case COLUMN_TYPE_STRING:
          row.put(columnName, tf.createString(results.getString(col.getKey())));
          break;
        default:
          LOG.debug("The datatype " + col.getValue() + " for " + columnName + " + is not supported.");
        }
      }
      this.result.add(row);
    }
  }
}
