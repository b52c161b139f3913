/*
 * Reads connection settings from an optional properties file overlaid with system properties,
 * opens a JDBC connection, maps the driver's product name to a DatabaseType, and splits the
 * procedure name for that type. It then prints the rejoined full name and one line per parameter,
 * as returned by the caching metadata strategy. The JDBC URL is also the data-source argument of
 * getProcedureMetadata. The connection is closed by try-with-resources once printing ends.
 */
package com.torneno.ps.example;

import com.torneno.ps.utils.CachingProcedureMetadataFetchStrategy;
import com.torneno.ps.utils.DatabaseType;
import com.torneno.ps.utils.DbProcedureInputMetadata;
import com.torneno.ps.utils.ProcedureNameParts;
import com.torneno.ps.utils.StoredProcedureUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Example: prints the parameters of a named stored procedure as the library reads them.
 * <p>
 * Usage: {@code PrintProcedureParameters <procedure name> [settings.properties]}. The connection
 * settings {@code jdbc.url}, {@code jdbc.user} and {@code jdbc.password} come from the properties
 * file, if given, and from system properties of the same names, which win.
 */
public class PrintProcedureParameters {

    public static void main(String[] args) throws Exception {
        // Exits with status 2 before any file is read or connection opened.
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: PrintProcedureParameters <procedure name> [settings.properties]"
                    + " (settings jdbc.url, jdbc.user, jdbc.password; -D system properties override the file)");
            System.exit(2);
        }
        Properties settings = new Properties();
        if (args.length == 2) {
            try (InputStream in = new FileInputStream(args[1])) {
                settings.load(in);
            }
        }
        // Runs after the file is loaded, so a system property replaces a file value of the same
        // key: a file with jdbc.url=a run with -Djdbc.url=b connects to b.
        settings.putAll(System.getProperties());
        String url = settings.getProperty("jdbc.url");
        if (url == null) {
            System.err.println("No jdbc.url setting given");
            System.exit(2);
        }

        // The user is null when unset, while the password falls back to an empty string.
        try (Connection conn = DriverManager.getConnection(url, settings.getProperty("jdbc.user"),
                settings.getProperty("jdbc.password", ""))) {
            DatabaseMetaData metaData = conn.getMetaData();
            // A product name with no mapped type gives an empty Optional, which becomes an
            // IllegalStateException, so nothing is printed for that database.
            DatabaseType type = DatabaseType.getDatabaseTypeFromProductName(metaData.getDatabaseProductName())
                    .orElseThrow(() -> new IllegalStateException("Unsupported database"));
            ProcedureNameParts parts = StoredProcedureUtils.splitProcedureName(args[0], type);
            System.out.println(StoredProcedureUtils.getFullProcedureName(parts, type) + " (" + type + "):");
            for (DbProcedureInputMetadata param : CachingProcedureMetadataFetchStrategy.getCachingMetadataFetchStrategy()
                    .getProcedureMetadata(url, parts, metaData, type)) {
                // An INOUT parameter gets both flags, e.g. "  p_note IN OUT sqlType=12". A
                // parameter with neither flag prints only its name and type.
                System.out.println("  " + param.getParameterName() + (param.isInput() ? " IN" : "")
                        + (param.isOutput() ? " OUT" : "") + " sqlType=" + param.getSqlDataType());
            }
        }
    }
}
