/*
 * Builds a procedure's parameter list directly from the rows returned by JDBC getProcedureColumns,
 * keeping result-set order. Each row's type code is first normalized for a few driver-reported
 * OTHER types. Rows without a name or describing the return value are skipped, and in, out and
 * in-out columns become flagged entries. A result column or any unknown kind aborts the whole
 * fetch with InvalidParameterException.
 */
package com.torneno.ps.utils;

import com.torneno.ps.exceptions.InvalidParameterException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class QueryingProcedureMetadataFetchStrategy implements ProcedureMetadataFetchStrategy {
    private static final Logger LOG = Logger.getLogger(QueryingProcedureMetadataFetchStrategy.class);

    public List<DbProcedureInputMetadata> getProcedureMetadata(final String dataSourceName,
                                                               final ProcedureNameParts procedureNameParts,
                                                               final DatabaseMetaData metaData,
                                                               final DatabaseType databaseType) throws SQLException, InvalidParameterException {
        // Catalog, schema and name come from the parsed name parts, and the null column pattern
        // requests every column of the procedure.
        try(ResultSet colRs = metaData.getProcedureColumns(procedureNameParts.getCatalogName(),
                                                           procedureNameParts.getSchemaName(),
                                                           procedureNameParts.getProcedureName(), null)){

            List<DbProcedureInputMetadata> metadataList = new ArrayList<DbProcedureInputMetadata>();

            while (colRs.next()){
                boolean isInput;
                boolean isOutput;
                // COLUMN_TYPE holds one of the DatabaseMetaData procedureColumn constants and
                // decides the in and out flags below.
                short columnType = colRs.getShort("COLUMN_TYPE");
                String columnName = colRs.getString("COLUMN_NAME");
                int dataType = colRs.getInt("DATA_TYPE");
                String typeName = colRs.getString("TYPE_NAME");
                
                LOG.debug(StoredProcedureUtils.getFullProcedureName(procedureNameParts, databaseType) + " has column " + columnName + " with data type " + dataType + " (" + typeName + ") and column type " + columnType);
                
                dataType = resolveDataType(dataType, typeName);

                if (columnName == null) {                	
                	LOG.debug("Parameter name obtained from definition of stored procedure was null. Procedure name: " + procedureNameParts.getProcedureName());
                	continue;
                }
                // A leading "@" is dropped, so "@orderId" is stored as "orderId"; names without it
                // are kept as they are.
                if (columnName.startsWith("@")) {
                    columnName = columnName.substring(1);
                }
                switch (columnType) {
                    case DatabaseMetaData.procedureColumnOut: {
                        isInput = false;
                        isOutput = true;
                        break;
                    }
                    // The return-value column is left out of the list, so callers see only
                    // declared parameters.
                    case DatabaseMetaData.procedureColumnReturn: {
                        // skip
                        continue;
                    }
                    case DatabaseMetaData.procedureColumnIn: {
                        isInput = true;
                        isOutput = false;
                        break;
                    }
                    case DatabaseMetaData.procedureColumnInOut: {
                        isInput = true;
                        isOutput = true;
                        break;
                    }
                    // Result-set columns and unknown kinds throw, discarding the entries already
                    // collected from earlier rows.
                    case DatabaseMetaData.procedureColumnResult:
                    default: {
                        LOG.error("Unsupported input for the procedure. Column type: " + columnType + ". Column name: " +columnName);
                        throw new InvalidParameterException(columnName, columnType);
                    }
                }
                metadataList.add(new DbProcedureInputMetadata(columnName, isInput, isOutput, dataType));
            }
            
            // An empty list is still returned normally, so a procedure without parameters yields
            // zero entries rather than an error.
            if (metadataList.isEmpty()) {
            	LOG.debug("No declared procedure parameters were found.");
            }
            
            return metadataList;
        }
    }

    /**
     * Only Types.OTHER is remapped, using the driver's type name: "REF CURSOR" becomes the custom
     * cursor code, "FLOAT" becomes Types.FLOAT and "CLOB" becomes Types.CLOB. Any other name, or
     * any code besides OTHER, is returned unchanged.
     */
    private int resolveDataType(final int sqlDataType, final String sqlTypeName) {
        int newDataType = sqlDataType;
        
        if (sqlDataType == Types.OTHER) {
	        if (sqlTypeName.equals("REF CURSOR")) {
	        	newDataType = StoredProcedureUtils.TYPE_ORACLE_CURSOR; // Oracle 10 REF CURSOR
	        } else if (sqlTypeName.equals("FLOAT")) {
	        	newDataType = Types.FLOAT; // MySQL FLOAT
	        } else if (sqlTypeName.equals("CLOB")) {
	        	newDataType = Types.CLOB; // MySQL CLOB
	        }
        }
        
        return newDataType;
    }
}
