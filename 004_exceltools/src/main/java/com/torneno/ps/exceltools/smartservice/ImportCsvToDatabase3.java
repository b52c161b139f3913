/*
 * Imports a CSV document into a database table in one transaction. Column names are read either
 * from the file's first row or from the ColumnNames input. run rejects the header-less case
 * without column names before touching the database. The connection is opened in
 * try-with-resources and committed only after the helper call returns. SQL and date-parsing errors
 * are reported through Success and ErrorMessage, while other failures are also rethrown.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.CsvHelperUtils;
import com.torneno.ps.exceltools.util.DatabaseUtils;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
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
import java.util.ArrayList;

import javax.naming.Context;

import org.apache.log4j.Logger;

@PaletteInfo(
        paletteCategory = "#Deprecated#", 
        palette = "#Deprecated#"
        )
@Unattended 
@Deprecated
public class ImportCsvToDatabase3 extends AppianSmartService { 
    private final static Logger LOG = Logger.getLogger(ImportCsvToDatabase3.class);
    private Long csvDocument;
    private String dataSourceName;
    private String tableName;
    private Boolean success;
    private String errorMessage;
    private char delimiter;
    /**
     * Column names as one string, used only when the file has no header row.
     */
    private String columnNames;
    /**
     * Filled from a primitive boolean by setHeader; run reads it unboxed.
     */
    private Boolean header;
    private ContentService _cs;
    private Context _ctx;

    public ImportCsvToDatabase3(ContentService cs, Context ctx) {
       this._cs = cs;
       this._ctx = ctx;
    }

    public void run() throws SmartServiceException {
        // Without a header row, column names must come from the input; otherwise the import is
        // skipped and success stays false.
        if(!header && (columnNames == null || columnNames.isEmpty())){
            success = false;
            errorMessage = "Column Names are required if header is not included in the file";
        }else{
            success = false;
            errorMessage = "";
            
            // try-with-resources closes the connection on every path, and a failure from
            // getConnection itself lands in the catch blocks below.
            try (Connection conn = DatabaseUtils.getConnection(dataSourceName, _ctx)) {
                conn.setAutoCommit(false);
                
                // The internal file path is resolved straight from the document id, with no
                // version argument.
                String path = _cs.getInternalFilename(csvDocument);
                if(header){
                    // The first row names the columns; the nulls pass no encrypted columns and no
                    // encryption service.
                    CsvHelperUtils.importDataWithHeaderFromFile(conn, tableName, path, delimiter, null, null);
                    
                }else{
                    ArrayList<Integer> columnList = new ArrayList<Integer>();
                    for(int i=0; i< columnNames.length(); i++){
                        columnList.add(i);
                    }
                    // The columnNames string is handed to the helper unchanged.
                    CsvHelperUtils.importDataWithColumnNames(conn, tableName, path, delimiter, columnNames, null, null);
                }
                // Commit happens only after the import returns, so the rows become visible
                // together.
                conn.commit();
                success = true;
            }catch (SQLException e) {
                LOG.error(e.getMessage(), e);
                // SQL failures leave success false and expose the driver message, and the node
                // itself does not fail.
                errorMessage = e.getMessage();
            } catch (ParseException pe) {
                LOG.error(pe.getMessage(), pe);
                errorMessage = "Date Format must be one of the following 'yyyy-MM-dd', 'yyyy-MM-dd HH:mm:ss', 'HH:mm:ss'";
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                errorMessage = "Error importing data from CSV file.  Please see the logs for more information.";
                // Other failures are rethrown after the message is set.
                throw new SmartServiceException.Builder(this.getClass(), e).build();
            }
        }
    }
    
    @Input(required = Required.ALWAYS)
    @Name("CSVDocument")
    @DocumentDataType()
    public void setCsvDocument(Long val) {
        csvDocument = val;
    }

    @Input(localId="columnNames", required=Required.OPTIONAL)
    @Name("ColumnNames")
    public void setColumnNames(String val) {
        columnNames = val;
    }

    @Input(required = Required.ALWAYS)
    @Name("DataSourceName")
    public void setDataSourceName(String val) {
        dataSourceName = val;
    }

    @Input(required = Required.ALWAYS)
    @Name("TableName")
    public void setTableName(String val) {
        tableName = val;
    }

    @Input(localId = "FileHasHeader", required = Required.ALWAYS, defaultValue="1")
    @Name("FileHasHeader")
    public void setHeader(boolean val) {
        // The palette default of 1 means a header row is expected unless set otherwise.
        header = val;
    }

    @Input(localId = "Delimiter", required = Required.ALWAYS, defaultValue = ",")
    @Name("Delimiter")
    public void setDelimiter(String delimiter) {
        // A null or empty value falls back to a comma; otherwise only the first character is used,
        // so "\t;" gives a tab.
        if("".equals(delimiter) || delimiter == null || delimiter.isEmpty()){
            this.delimiter = ',';
            LOG.warn("no delimiter set, using " + this.delimiter);
        }else{
            this.delimiter = delimiter.charAt(0);
        }
    }

    @Input(localId = "Success")
    @Name("Success")
    public Boolean getSuccess() {
        return success;
    }

    @Input(localId = "Error_Message")
    @Name("ErrorMessage")
    public String getErrorMessage() {
        return errorMessage;
    }
}
