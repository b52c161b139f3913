/*
 * Integration tests of CachingProcedureMetadataFetchStrategy against a live database given by the
 * test.jdbc.* system properties. Each test instance creates its own randomly named procedure,
 * which is dropped after the test. fetch splits that name for the detected database type and asks
 * the strategy for its parameters under the fixed key DS. The tests cover parameter order and
 * flags, the cached list being returned on a repeat fetch, a refetch after the procedure is
 * altered, and the refusal of a procedure that reports a result column.
 */
package com.torneno.ps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.ps.exceptions.InvalidParameterException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Against the database of test.jdbc.url (MariaDB or MySQL); procedure names are unique per run. */
public class ProcedureMetadataTest {
    /**
     * Only the strategy's first argument, paired with the name parts in its cache key; no
     * connection is made through it.
     */
    private static final String DS = "jdbc/ps_test";
    /**
     * JUnit makes a new instance per test method, so each test gets its own name: "ps_p" plus 12
     * hex digits. The letter prefix keeps it a valid identifier, and the random part keeps cache
     * entries of different tests and runs apart.
     */
    private final String proc = "ps_p" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private final CachingProcedureMetadataFetchStrategy strategy = CachingProcedureMetadataFetchStrategy.getCachingMetadataFetchStrategy();
    private Connection conn;

    @Before
    public void connect() throws Exception {
        conn = DriverManager.getConnection(System.getProperty("test.jdbc.url"), System.getProperty("test.jdbc.user"),
                System.getProperty("test.jdbc.password", ""));
    }

    @After
    public void dropAndClose() throws Exception {
        // The finally closes the connection even when the DROP fails.
        try (Statement st = conn.createStatement()) {
            st.execute("DROP PROCEDURE IF EXISTS " + proc);
        } finally {
            conn.close();
        }
    }

    private void createProcedure(String params, String body) throws Exception {
        try (Statement st = conn.createStatement()) {
            // Dropping first lets the same test redefine its procedure, which the first test does
            // to alter it.
            st.execute("DROP PROCEDURE IF EXISTS " + proc);
            st.execute("CREATE PROCEDURE " + proc + "(" + params + ") " + body);
        }
    }

    private List<DbProcedureInputMetadata> fetch(DatabaseMetaData metaData) throws Exception {
        // get throws NoSuchElementException if the product name maps to no DatabaseType.
        DatabaseType type = DatabaseType.getDatabaseTypeFromProductName(metaData.getDatabaseProductName()).get();
        // A name without dots splits into the procedure part alone, with null catalog and schema,
        // as the other test shows for MariaDB.
        return strategy.getProcedureMetadata(DS, StoredProcedureUtils.splitProcedureName(proc, type), metaData, type);
    }

    @Test
    public void readsParametersCachesAndFetchesAgainOnceAltered() throws Exception {
        createProcedure("IN p_id INT, OUT p_total DECIMAL(10,2)", "SET p_total = p_id * 2");
        List<DbProcedureInputMetadata> first = fetch(conn.getMetaData());
        // Parameters come back in declaration order, with IN as input only, OUT as output only,
        // and DECIMAL(10,2) reported as Types.DECIMAL.
        assertEquals(Arrays.asList(new DbProcedureInputMetadata("p_id", true, false, Types.INTEGER),
                new DbProcedureInputMetadata("p_total", false, true, Types.DECIMAL)), first);
        // assertSame rather than assertEquals: the second fetch must return the very list cached
        // by the first.
        assertSame(first, fetch(conn.getMetaData()));

        // LAST_ALTERED has one-second resolution: let the server's clock pass it before altering.
        try (PreparedStatement ps = conn.prepareStatement("SELECT NOW() > LAST_ALTERED FROM information_schema.routines"
                + " WHERE ROUTINE_SCHEMA = DATABASE() AND ROUTINE_NAME = ?")) {
            ps.setString(1, proc);
            // Polls every 50 ms until the server's NOW() is past LAST_ALTERED. The sleep is the
            // loop's update step, so it also runs once after the successful check. Without the
            // wait, recreating within the same second could leave LAST_ALTERED unchanged.
            for (boolean passed = false; !passed; Thread.sleep(50)) {
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    passed = rs.getBoolean(1);
                }
            }
        }
        // The new list differs from the cached one (INOUT gives both flags, VARCHAR type), so
        // passing proves that a fresh fetch happened.
        createProcedure("IN p_id INT, INOUT p_note VARCHAR(20)", "SET p_note = p_id");
        assertEquals(Arrays.asList(new DbProcedureInputMetadata("p_id", true, false, Types.INTEGER),
                new DbProcedureInputMetadata("p_note", true, true, Types.VARCHAR)), fetch(conn.getMetaData()));
    }

    @Test
    public void procedureWithResultColumnIsRefusedAndNotCached() throws Exception {
        createProcedure("IN p_id INT", "SELECT p_id AS id");
        // The MariaDB driver lists no result columns of a procedure; this metadata reports the one it returns.
        DatabaseMetaData real = conn.getMetaData();
        // The proxy forwards every call to the real metadata except getProcedureColumns. That call
        // gets a one-row result set describing a column of type procedureColumnResult with
        // DATA_TYPE 4, Types.INTEGER.
        DatabaseMetaData metaData = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DatabaseMetaData.class}, (p, m, args) -> {
                    if (m.getName().equals("getProcedureColumns")) {
                        return conn.createStatement().executeQuery("SELECT 'id' AS COLUMN_NAME, "
                                + DatabaseMetaData.procedureColumnResult + " AS COLUMN_TYPE, 4 AS DATA_TYPE, 'INT' AS TYPE_NAME");
                    }
                    try {
                        return m.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the cause so the real metadata's own SQLException reaches the
                        // caller instead of the reflection wrapper.
                        throw e.getCause();
                    }
                });
        try {
            fetch(metaData);
            fail("result column accepted");
        } catch (InvalidParameterException e) {
            // The message must name the offending column; passing it as the assertion message
            // shows it if the check fails.
            assertTrue(e.getMessage(), e.getMessage().contains("Column name: id"));
        }
        ProcedureNameParts parts = new ProcedureNameParts.ProcedureNamePartsBuilder().setProcedureName(proc).build();
        // A null lookup under the same parts and DS key proves that the refused fetch left no
        // cache entry.
        assertNull(strategy.getCache().getIfPresent(new CachingProcedureMetadataFetchStrategy.StoredProcedureCacheKey(parts, DS)));
    }
}
