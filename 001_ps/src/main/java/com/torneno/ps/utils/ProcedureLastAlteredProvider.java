/*
 * Finds when a stored procedure was last changed by running a catalog query chosen by database
 * type, adding a schema filter only when the name includes a schema. Every failure path becomes a
 * logged empty result rather than an error: zero rows, more than one row, a null timestamp or any
 * thrown exception. Only an unsupported database type throws.
 */
package com.torneno.ps.utils;

import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * This class retrieves the last alter time stamp of a procedure.
 *
 * This information is available via JDBC in an implementation-specific way.
 */
public class ProcedureLastAlteredProvider {
    
    private static final Logger LOG = Logger.getLogger(ProcedureLastAlteredProvider.class);

    /**
     * Reads the routines catalog, and the same query serves both MariaDB and MySQL.
     */
    static final String MARIADB_QUERY_LAST_ALTERED = "SELECT LAST_ALTERED AS LAST_ALTERED FROM information_schema.routines where ROUTINE_TYPE = 'PROCEDURE' AND ROUTINE_NAME = ?";
    static final String MARIADB_SCHEMA_FRAGMENT = " AND ROUTINE_SCHEMA = ?";
    /**
     * Parses the TIMESTAMP column with the "RR-MM-DD HH24:MI:SS" format and aliases it
     * LAST_ALTERED, so both queries are read through one column name.
     */
    static final String ORACLE_QUERY_LAST_ALTERED =
            "SELECT TO_TIMESTAMP(TIMESTAMP, 'RR-MM-DD HH24:MI:SS') AS LAST_ALTERED FROM ALL_OBJECTS WHERE OBJECT_TYPE = 'PROCEDURE' AND OBJECT_NAME = ?";
    static final String ORACLE_SCHEMA_FRAGMENT = " AND OWNER = ?";
    static final String LAST_ALTERED_COLUMN_NAME = "LAST_ALTERED";

    public Optional<Timestamp> getLastAlteredTimestamp(final Connection conn, final ProcedureNameParts procedureNameParts, final DatabaseType databaseType) {
        // this implementation assumes that the catalog name isn't used.  i.e. no 3 part procedure names where the
        //     first part is picked up as a catalog.

        final String procedureName = procedureNameParts.getProcedureName();
        final String schemaName = procedureNameParts.getSchemaName();
        // An empty schema string is treated like null, so no schema filter is added and the query
        // may match same-named procedures in several schemas.
        final boolean hasSchema = !Strings.isNullOrEmpty(schemaName);

        final String query;
        // Bind values follow placeholder order: the procedure name always comes first, and the
        // schema, when present, comes second to match the appended fragment.
        final List<String> params = new ArrayList<>();
        params.add(procedureName);

        switch (databaseType) {
            case MARIADB:
            case MYSQL:
                query = MARIADB_QUERY_LAST_ALTERED + (hasSchema ? MARIADB_SCHEMA_FRAGMENT : "");
                if (hasSchema) {
                    params.add(schemaName);
                }
                break;
            case ORACLE:
                query = ORACLE_QUERY_LAST_ALTERED + (hasSchema ? ORACLE_SCHEMA_FRAGMENT : "");
                if (hasSchema) {
                    params.add(schemaName);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported DatabaseType: "+databaseType);
        }

        try (PreparedStatement stmt = conn.prepareStatement(query)) {

            for (int i = 0; i < params.size(); i++) {
                // JDBC parameter indexes start at 1, hence i+1.
                stmt.setString(i+1, params.get(i));
            }

            try (ResultSet rs = stmt.executeQuery()) {
                boolean first = true;
                Timestamp lastAltered = null;
                while (rs.next()) {
                    // A second row means the name is ambiguous, for example one name in two
                    // schemas with no schema given, so the whole lookup is rejected rather than
                    // picking one row.
                    if (!first) {
                        LOG.warn("Multiple procedures found while fetching lastAltered timestamp. procedureName: " + procedureName);
                        return Optional.empty();
                    }
                    lastAltered = rs.getTimestamp(LAST_ALTERED_COLUMN_NAME);
                    first = false;
                }

                // Covers both an empty result and a single row whose LAST_ALTERED is SQL NULL.
                if (lastAltered == null) {
                    LOG.warn("No procedures found while fetching lastAltered timestamp. procedureName: " + procedureName);
                    return Optional.empty();
                }

                LOG.debug("Found lastAltered timestamp. procedureName: " + procedureName + "; lastAltered: " + lastAltered);
                return Optional.of(lastAltered);
            }
        } catch (Exception ex) {
            // Any exception, including a failed prepare or execute, becomes an empty result, which
            // makes the caching strategy bypass its cache for this call.
            LOG.warn("Unexpected exception while fetching lastAltered timestamp. procedureName: " + procedureName, ex);
            return Optional.empty();
        }
    }
}
