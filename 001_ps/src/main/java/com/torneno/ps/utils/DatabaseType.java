/*
 * Lists the supported database kinds and maps a JDBC product name string onto one of them,
 * returning empty and logging a warning when the name is null or unrecognized.
 */
package com.torneno.ps.utils;

import java.util.Optional;

import org.apache.log4j.Logger;

public enum DatabaseType {
    DB2, MYSQL, ORACLE, SQLSERVER, POSTGRESQL, MARIADB;
    
    public static final String MYSQL_PRODUCT_NAME = "MySQL";
    public static final String ORACLE_PRODUCT_NAME = "Oracle";
    public static final String SQL_SERVER_PRODUCT_NAME_STARTS_WITH = "Microsoft SQL Server";
    public static final String DB2_PRODUCT_NAME_STARTS_WITH = "DB2/";
    public static final String POSTGRESQL_PRODUCT_NAME_STARTS_WITH = "PostgreSQL";
    public static final String MARIADB_PRODUCT_NAME = "MariaDB";

    private static final Logger LOG = Logger.getLogger(DatabaseType.class);

    /**
     * Checks are case-sensitive. MySQL, Oracle and MariaDB need an exact match, while SQL Server,
     * DB2 and PostgreSQL match by prefix, so "DB2/" followed by anything gives DB2 but "Oracle"
     * with any suffix gives empty.
     */
    public static Optional<DatabaseType> getDatabaseTypeFromProductName(final String productName) {
        if (productName != null) {
            if (MYSQL_PRODUCT_NAME.equals(productName)) {
                return Optional.of(MYSQL);
            }
            if (ORACLE_PRODUCT_NAME.equals(productName)) {
                return Optional.of(ORACLE);
            }
            if (productName.startsWith(SQL_SERVER_PRODUCT_NAME_STARTS_WITH)) {
                return Optional.of(SQLSERVER);
            }
            if (productName.startsWith(DB2_PRODUCT_NAME_STARTS_WITH)) {
                return Optional.of(DB2);
            }
            if (productName.startsWith(POSTGRESQL_PRODUCT_NAME_STARTS_WITH)) {
                return Optional.of(POSTGRESQL);
            }
            if (MARIADB_PRODUCT_NAME.equals(productName)) {
                return Optional.of(MARIADB);
            }
        }
        // Reached both for null input and for any name that none of the checks accept.
        LOG.warn("Could not determine DatabaseType from product name: "+productName);
        return Optional.empty();
    }
}
