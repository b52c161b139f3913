/*
 * Contract for producing a procedure's parameter metadata list from JDBC metadata; it is
 * implemented by the direct querying strategy and by the caching wrapper that delegates to it.
 */
package com.torneno.ps.utils;

import com.torneno.ps.exceptions.InvalidParameterException;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

public interface ProcedureMetadataFetchStrategy {
    List<DbProcedureInputMetadata> getProcedureMetadata(final String dataSourceName, final ProcedureNameParts procedureNameParts,
                                                        final DatabaseMetaData metaData, final DatabaseType databaseType)
            throws SQLException, InvalidParameterException;
}
