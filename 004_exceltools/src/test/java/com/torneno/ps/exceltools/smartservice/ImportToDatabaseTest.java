/*
 * Runs the CSV and Excel import services through Runner into a fresh table per test, in the
 * database named by the test.jdbc.* properties. host writes two data sources to the same database:
 * jdbc/xl2 with the given URL, and jdbc/xl2mysql with the URL switched to MySQL's driver and local
 * LOAD DATA allowed. Before each test a table with a random name is created, and after it the
 * table is dropped. run uploads the file, adds the data source and table inputs, and calls the
 * service; rows and query read the table back as one string to compare, and assertDecrypts checks
 * encrypted columns with the host's EncryptionService.
 */
package com.torneno.ps.exceltools.smartservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Host;
import standin.Runner;

/**
 * The import jobs through the stand-in host, into a table xl2_t<random> of the test.jdbc.* database.
 * Data sources: jdbc/xl2 (test.jdbc.url) and jdbc/xl2mysql (MySQL's driver, LOAD DATA allowed).
 */
public class ImportToDatabaseTest {
	private static final String PKG = "com.torneno.ps.exceltools.smartservice.";
	/**
	 * No default, so test.jdbc.url must be set; the user defaults to root and the password to
	 * empty.
	 */
	private static final String URL = System.getProperty("test.jdbc.url");
	private static final String USER = System.getProperty("test.jdbc.user", "root");
	private static final String PASSWORD = System.getProperty("test.jdbc.password", "");

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Runner runner;
	/**
	 * Set anew before each test, so every test imports into its own empty table.
	 */
	private String table;

	@BeforeClass
	public static void host() throws Exception {
		File home = tmp.newFolder("home");
		String mysql = URL.replaceFirst("^jdbc:mariadb:", "jdbc:mysql:") + (URL.contains("?") ? "&" : "?")
				+ "allowLoadLocalInfile=true";
		Files.write(new File(home, "datasources.properties").toPath(), String.join("\n",
				"jdbc/xl2.url=" + URL, "jdbc/xl2.user=" + USER, "jdbc/xl2.password=" + PASSWORD,
				"jdbc/xl2mysql.url=" + mysql, "jdbc/xl2mysql.user=" + USER, "jdbc/xl2mysql.password=" + PASSWORD)
				.getBytes("UTF-8"));
		runner = new Runner(new Host(home));
	}

	@Before
	public void createTable() throws Exception {
		// The random suffix keeps tables apart when test runs share a database.
		table = "xl2_t" + Math.abs(new Random().nextInt());
		sql("CREATE TABLE " + table + " (id INT, name VARCHAR(50), born DATE, amount DECIMAL(10,2),"
				+ " secret VARCHAR(255), src VARCHAR(20))");
	}

	@After
	public void dropTable() throws Exception {
		sql("DROP TABLE IF EXISTS " + table);
	}

	@Test
	public void importCsvToDatabaseTypesValuesByHeaderName() throws Exception {
		// Headers in other cases map to the columns, Unknown has no column and is left out, an
		// empty born becomes NULL, and DECIMAL(10,2) returns 12.5 as "12.50".
		Map<String, Object> out = run("ImportCsvToDatabase", csv("ID,Name,Born,Amount,Unknown\n1,Ann,2020-01-31,12.5,x\n2,Bob,,3,y\n", "UTF-8"));
		assertEquals(true, out.get("Success"));
		assertEquals("[1|Ann|2020-01-31|12.50, 2|Bob|null|3.00]", rows("id, name, born, amount"));
	}

	@Test
	public void columnsComeFromTheNamedTableOnly() throws Exception {
		// '_' is a wildcard in a metadata pattern: the look-alike table must not lend its column
		String lookAlike = table.replace("xl2_", "xl2x");
		sql("CREATE TABLE " + lookAlike + " (note VARCHAR(5))");
		try {
			assertEquals(true, run("ImportCsvToDatabase", csv("id,note\n1,x\n", "UTF-8")).get("Success"));
			assertEquals("[1]", rows("id"));
		} finally {
			sql("DROP TABLE " + lookAlike);
		}
	}

	@Test
	public void importCsvToDatabase8MapsHeadersFromStartRowAndEncrypts() throws Exception {
		Map<String, Object> out = run("ImportCsvToDatabase8",
				csv("Export of 2020\nRef;Full Name;Note;Secret\n1;Zoë;n;pin1\n", "ISO-8859-1"), "Delimiter=;",
				"Charset=ISO-8859-1", "StartRow=2", "CsvHeaderNames=Ref,Full Name,Secret", "DatabaseFieldNames=id,name,secret",
				"EncryptedColumnNames=secret", "AdditionalColumns=src", "AdditionalValues=v8");
		assertEquals("", out.get("ErrorMessage"));
		assertEquals("[1|Zoë|v8]", rows("id, name, src"));
		assertDecrypts("pin1", 1);
	}

	@Test
	public void importCsvToDatabase8WithoutHeaderEncryptsTheNamedColumn() throws Exception {
		// Without a header the columns are named by position; "extra" has no table column, and the
		// empty secret on row 8 stores NULL.
		Map<String, Object> out = run("ImportCsvToDatabase8", csv("7,x,pin7\n8,y,\n", "UTF-8"), "FileHasHeader=false",
				"ColumnNames=id,extra,secret", "EncryptedColumnNames=secret", "AdditionalColumns=src", "AdditionalValues=nohdr");
		assertEquals(true, out.get("Success"));
		assertEquals("[7|nohdr|1, 8|nohdr|0]", rows("id, src, secret IS NOT NULL"));
		assertDecrypts("pin7", 7);
	}

	@Test
	public void aRowThatDoesNotFitRollsTheWholeImportBack() throws Exception {
		// Row 1000 of the file ends the first batch, which is sent; the bad row comes after it.
		StringBuilder text = new StringBuilder("id,name\n");
		// 999 good rows plus the bad one make 1000 data rows; the count of 0 shows that the sent
		// batch was rolled back too.
		for (int i = 1; i < 1000; i++) {
			text.append(i).append(",n\n");
		}
		Map<String, Object> out = run("ImportCsvToDatabase8", csv(text.append("abc,z\n").toString(), "UTF-8"));
		assertEquals(false, out.get("Success"));
		assertTrue(String.valueOf(out.get("ErrorMessage")), String.valueOf(out.get("ErrorMessage")).contains("abc"));
		assertEquals("[0]", query("SELECT COUNT(*) FROM " + table));
	}

	@Test
	public void twoImportsAtOnceKeepTheirDates() throws Exception {
		// born = 2000-01-01 plus id days; the two files are imported on two threads at the same time
		List<String> docs = new ArrayList<String>();
		for (int t = 0; t < 2; t++) {
			StringBuilder text = new StringBuilder("id,born\n");
			// Ids 0 to 2999 and 5000 to 7999 do not overlap, so the two runs together give 6000
			// rows.
			for (int id = t * 5000; id < t * 5000 + 3000; id++) {
				text.append(id).append(',').append(LocalDate.of(2000, 1, 1).plusDays(id)).append('\n');
			}
			docs.add(String.valueOf(runner.upload(new File(csv(text.toString(), "UTF-8")))));
		}
		List<Future<Map<String, Object>>> runs = new ArrayList<Future<Map<String, Object>>>();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		for (String doc : docs) {
			runs.add(pool.submit(() -> runner.run(PKG + "ImportCsvToDatabase8", "CSVDocument=" + doc, "DataSourceName=jdbc/xl2",
					"TableName=" + table)));
		}
		// Lets both tasks finish; each get waits for its run.
		pool.shutdown();
		for (Future<Map<String, Object>> run : runs) {
			assertEquals(String.valueOf(run.get().get("ErrorMessage")), true, run.get().get("Success"));
		}
		assertEquals("[6000]", query("SELECT COUNT(*) FROM " + table + " WHERE born = DATE_ADD('2000-01-01', INTERVAL id DAY)"));
	}

	@Test
	public void loadCsvFileToDatabaseSetsTheExtraColumns() throws Exception {
		// The extra value is given in SQL quotes and stored as load.
		Map<String, Object> out = run("LoadCSVFileToDatabase", csv("id,name\r\n5,Eve\r\n6,Max\r\n", "UTF-8"),
				"DataSourceName=jdbc/xl2mysql", "ColumnNames=id,name", "ExtraColumnsNames=src", "ExtraColumnsValues='load'");
		assertEquals(true, out.get("Success"));
		assertEquals("[5|Eve|load, 6|Max|load]", rows("id, name, src"));
	}

	@Test
	public void loadCsvFileToDatabaseRefusesADatabaseNotReportedAsMySql() throws Exception {
		try {
			// jdbc/xl2 uses the test URL as given, and the service throws the asserted message
			// before any row is loaded.
			run("LoadCSVFileToDatabase", csv("id,name\r\n5,Eve\r\n", "UTF-8"), "ColumnNames=id,name");
			fail("loaded through " + URL);
		} catch (SmartServiceException e) {
			assertEquals("This method only work with MySQL databases", e.getCause().getMessage());
		}
		assertEquals("[0]", query("SELECT COUNT(*) FROM " + table));
	}

	@Test
	public void importExcelFileToDatabaseFindsTheMappedHeaders() throws Exception {
		// the header row starts at column B, with an empty cell between the mapped names
		Map<String, Object> out = run("ImportExcelFileToDatabase",
				xlsx(new String[] {"Staff"}, null, new String[] {null, "Ref", null, "Full Name", "Unused"},
						new String[] {null, "1", null, "Ann", "a"}, new String[] {null, "2", null, "Bob", "b"},
						new String[] {null, "3", null, "Cy", "c"}),
				"ExcelHeaderNames=Ref,Full Name", "DatabaseFieldNames=id,name", "NewColumns=src", "NewColumnsValues=xlsx",
				"BatchSize=2");
		assertEquals(false, out.get("errorOccurred"));
		assertEquals("[1|Ann|xlsx, 2|Bob|xlsx, 3|Cy|xlsx]", rows("id, name, src"));
	}

	@Test
	public void aFailedExcelImportLeavesNoRowAfterASentBatch() throws Exception {
		// "four" fails in the second batch after the first was sent, and the count of 0 shows
		// nothing was kept.
		Map<String, Object> out = run("ImportExcelFileToDatabase", xlsx(new String[] {"id", "name"}, new String[] {"1", "a"},
				new String[] {"2", "b"}, new String[] {"3", "c"}, new String[] {"four", "d"}), "BatchSize=2");
		assertEquals(true, out.get("errorOccurred"));
		assertEquals("[0]", query("SELECT COUNT(*) FROM " + table));
	}

	@Test
	public void importExcelFileToDatabasev3TakesTheFirstRowAsColumnNames() throws Exception {
		Map<String, Object> out = run("ImportExcelFileToDatabasev3",
				xlsx(new String[] {"id", "name"}, new String[] {"4", "Dan"}, new String[] {"5", "Flo"}), "NewColumns=src",
				"NewColumnsValues=v3");
		assertEquals(false, out.get("errorOccurred"));
		assertEquals("[4|Dan|v3, 5|Flo|v3]", rows("id, name, src"));
	}

	private Map<String, Object> run(String service, String document, String... inputs) throws Exception {
		List<String> args = new ArrayList<String>();
		// The input name depends on the service, and the path gets a "doc:" prefix; extra inputs
		// are appended after the data source and table.
		args.add((service.startsWith("ImportExcel") ? "ExcelDocument=doc:" : "CSVDocument=doc:") + document);
		args.add("DataSourceName=jdbc/xl2");
		args.add("TableName=" + table);
		for (String input : inputs) {
			args.add(input);
		}
		return runner.run(PKG + service, args.toArray(new String[0]));
	}

	private static String csv(String text, String charset) throws Exception {
		// A random name, because newFile throws when a file of that name already exists in the
		// shared folder.
		File f = tmp.newFile("f" + new Random().nextInt(1000000) + ".csv");
		Files.write(f.toPath(), text.getBytes(Charset.forName(charset)));
		return f.getPath();
	}

	/** A workbook of one sheet, a row per array (null: no row or no cell). */
	private static String xlsx(String[]... rows) throws Exception {
		File f = tmp.newFile("w" + new Random().nextInt(1000000) + ".xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = new FileOutputStream(f)) {
			Sheet sheet = wb.createSheet();
			for (int r = 0; r < rows.length; r++) {
				if (rows[r] != null) {
					Row row = sheet.createRow(r);
					for (int c = 0; c < rows[r].length; c++) {
						if (rows[r][c] != null) {
							row.createCell(c).setCellValue(rows[r][c]);
						}
					}
				}
			}
			wb.write(os);
		}
		return f.getPath();
	}

	private void assertDecrypts(String plain, int id) throws Exception {
		// query wraps the single value as "[value]", so the brackets are stripped before
		// decrypting.
		String stored = query("SELECT secret FROM " + table + " WHERE id = " + id).replaceAll("^\\[|\\]$", "");
		assertNotEquals(plain, stored);
		assertEquals(plain, runner.getHost().service(EncryptionService.class).decrypt(stored));
	}

	private String rows(String columns) throws Exception {
		return query("SELECT " + columns + " FROM " + table + " ORDER BY id");
	}

	/** The rows as [a|b, c|d]. */
	private static String query(String select) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(select)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// getString gives "null" for SQL NULL, as in "2|Bob|null|3.00".
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows.toString();
	}

	private static void sql(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
			s.execute(statement);
		}
	}
}
