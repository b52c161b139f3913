/*
 * Unit tests of splitting and joining procedure names per DatabaseType, and of mapping driver
 * product names to types. assertParts checks both directions: the split must give the expected
 * parts, and joining those parts must give back the exact input.
 */
package com.torneno.ps.utils;

import static org.junit.Assert.assertEquals;

import java.util.Optional;

import org.junit.Test;

public class StoredProcedureUtilsTest {

    private static void assertParts(String name, DatabaseType type, String catalog, String schema, String procedure) {
        ProcedureNameParts parts = StoredProcedureUtils.splitProcedureName(name, type);
        assertEquals(new ProcedureNameParts.ProcedureNamePartsBuilder().setCatalogName(catalog)
                .setSchemaName(schema).setProcedureName(procedure).build(), parts);
        assertEquals(name, StoredProcedureUtils.getFullProcedureName(parts, type));
    }

    @Test
    public void splitsAndJoinsNamesPerDatabaseType() {
        assertParts("proc", DatabaseType.MARIADB, null, null, "proc");
        // With two parts on Oracle, the first part goes to the schema slot and the catalog stays
        // null.
        assertParts("app.proc", DatabaseType.ORACLE, null, "app", "proc");
        // On SQL Server, three parts fill catalog, schema and procedure in written order.
        assertParts("db.dbo.proc", DatabaseType.SQLSERVER, "db", "dbo", "proc");
        // On Oracle, three parts put the first into the schema and the middle into the catalog,
        // the reverse of SQL Server, and still rejoin as written.
        assertParts("app.pkg.proc", DatabaseType.ORACLE, "pkg", "app", "proc");
    }

    @Test
    public void nameWithMoreThanThreePartsIsKeptWhole() {
        // More than three dotted parts are not split: the whole string becomes the procedure name
        // and rejoins unchanged.
        assertParts("a.b.c.d", DatabaseType.MYSQL, null, null, "a.b.c.d");
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyNameIsRefused() {
        StoredProcedureUtils.splitProcedureName("", DatabaseType.MYSQL);
    }

    @Test
    public void mapsProductNames() {
        assertEquals(Optional.of(DatabaseType.MARIADB), DatabaseType.getDatabaseTypeFromProductName("MariaDB"));
        // A product name such as "DB2/LINUXX8664" still maps to DB2, so the mapping is not plain
        // equality with a fixed name.
        assertEquals(Optional.of(DatabaseType.DB2), DatabaseType.getDatabaseTypeFromProductName("DB2/LINUXX8664"));
        assertEquals(Optional.empty(), DatabaseType.getDatabaseTypeFromProductName("MySQL Community"));
        // A null product name gives an empty Optional rather than an exception.
        assertEquals(Optional.empty(), DatabaseType.getDatabaseTypeFromProductName(null));
    }
}
