/*
 * Runs the export, conversion and older services through Runner, against the table xl3_orders in
 * the database named by the test.jdbc.* properties and against documents built and uploaded by the
 * tests. setUp writes datasources.properties, types.properties, reports.properties and two process
 * model files under a temporary home, points the standin.home property at that home, then builds
 * Host and Runner and creates the table. Tests build inputs with book, call run or flat, and read
 * the results back through the ContentService file of the returned document id. The shared fields
 * are filled only by setUp, so every helper that uploads or runs depends on it having run first.
 */
package com.torneno.ps.exceltools.smartservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.ps.exceltools.deprecated.ExcelMerger;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Host;
import standin.Runner;
import standin.TemplateMerge;

/**
 * The export, conversion and deprecated services run as the host runs them (standin.Runner), on
 * the table xl3_orders of the test database, documents made here, and process data given to the
 * stand-ins (reports.properties, types.properties, the model store).
 */
public class ExportJobsTest {

	/**
	 * run adds this prefix to any class name not starting with "com.", so "ExportSqlToExcel" and
	 * "export.ExportSqlToFlatFile" both resolve under the smartservice package.
	 */
	private static final String SS = "com.torneno.ps.exceltools.smartservice.";
	/**
	 * Mixes DATE, DATETIME and TIME columns so each temporal type's formatting is checked; ORDER
	 * BY id keeps Ann before Bob, which the row assertions rely on.
	 */
	private static final String SQL = "sql=SELECT id, name, placed, stamp, at_time FROM xl3_orders ORDER BY id";

	/**
	 * A class rule, so the home folder and every uploaded file stay in place for all tests and are
	 * removed once after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The URL has no default, so the tests need test.jdbc.url set; the user defaults to root and
	 * the password to empty.
	 */
	private static String url = System.getProperty("test.jdbc.url");
	private static String user = System.getProperty("test.jdbc.user", "root");
	private static String password = System.getProperty("test.jdbc.password", "");
	/**
	 * Whatever standin.home held before setUp, or null, so tearDown can restore or clear it.
	 */
	private static String oldHome;
	private static File home;
	private static Runner runner;
	private static ContentService cs;
	/**
	 * Id of the "exports" folder as text; it is passed as the save directory and parsed back with
	 * Long.valueOf in documentsNamed.
	 */
	private static String folder;

	@BeforeClass
	public static void setUp() throws Exception {
		home = tmp.newFolder("home");
		oldHome = System.setProperty("standin.home", home.getPath()); // ServiceLocator's host
		// Maps the name jdbc/xl3, which every export receives as jndiName, to the test database.
		write("datasources.properties", "jdbc/xl3.url=" + url + "\njdbc/xl3.user=" + user + "\njdbc/xl3.password=" + password + "\n");
		// Defines type 2001 with the fields name, qty, price, placed and paid;
		// exportCdtToExcelChosenFields builds values of this type and picks fields from it by
		// these names.
		write("types.properties", "2001=urn:xl3|Order|name:3,qty:1,price:2,placed:7,paid:26\n");
		// Report 6 has one number column and 1001 rows whose value equals their row number, so a
		// reader has to go past the first 1000 rows; with no header the last row index is 1000 and
		// A1001 holds "1001".
		StringBuilder many = new StringBuilder("\nreport.6.name=Many\nreport.6.column.1=N|number"); // more rows than a page of 1000
		for (int i = 1; i <= 1001; i++) {
			many.append("\nreport.6.row.").append(i).append("=model:3|").append(i);
		}
		// Report 5 rows carry model 3 or 4, so a context of value 3 leaves only Ann and Bob and
		// the Ann filter leaves one. The process and task report rows carry models 11 and 12, the
		// ids of the two model files below. Starts one hour apart and durations of 1.5 and 0.5
		// days give the 60 and 1440 minutes asserted later, and 0.0125 days of work gives 18
		// minutes.
		write("reports.properties", String.join("\n",
				"report.5.name=Orders", "report.5.contextType=1", "report.5.column.1=Customer|string",
				"report.5.column.2=Amount|number", "report.5.column.3=Note|string|false", // no base filters
				"report.5.row.1=model:3|Ann|12.5|a", "report.5.row.2=model:3|Bob|7|b", "report.5.row.3=model:4|Ann|99|c",
				"report.ProcessesForModel.name=P", "report.ProcessesForModel.column.1=Id|number",
				"report.ProcessesForModel.column.2=Started|datetime", "report.ProcessesForModel.column.3=Duration|number",
				"report.ProcessesForModel.row.1=model:11|102|2026-01-05 10:00:00|1.5",
				"report.ProcessesForModel.row.2=model:11|101|2026-01-05 09:00:00|0.5",
				"report.ProcessesForModel.row.3=model:12|201|2026-01-06 09:00:00|0.25",
				"report.TasksForModel.name=T", "report.TasksForModel.column.1=Name|string",
				"report.TasksForModel.column.2=Avg Lag|number", "report.TasksForModel.column.3=Avg Work|number",
				"report.TasksForModel.column.4=Max Lag|number", "report.TasksForModel.column.5=Max Work|number",
				"report.TasksForModel.column.6=Min Lag|number", "report.TasksForModel.column.7=Min Work|number",
				"report.TasksForModel.column.8=Std Dev Lag|number", "report.TasksForModel.column.9=Std Dev Work|number",
				"report.TasksForModel.column.10=Count|number",
				"report.TasksForModel.row.1=model:11|Start|0.0|0.0|0.0|0.0|0.0|0.0|0.0|0.0|2",
				"report.TasksForModel.row.2=model:11|Review|0.01|0.0125|0.01|0.0125|0.01|0.0125|0.0|0.0|2",
				"report.TasksForModel.row.3=model:12|Pack|0.001|0.001|0.001|0.001|0.001|0.001|0.0|0.0|1") + many);
		// Model 11 has a node whose pmUUID parameter names pm-ship, which is how the metrics
		// export reaches model 12 and its Pack node.
		write("_admin/models/00/pm-order/1.xml", "<processModel id='11' version='1' creator='alice' created='2026-01-02 09:00:00'"
				+ " lastModifiedBy='alice'><name locale='en_US'>Approve order</name><variable name='amount' type='2'/>"
				+ "<node activityClass='core.0'><name locale='en_US'>Start</name></node>"
				+ "<node activityClass='internal.1'><name locale='en_US'>Review</name></node>"
				+ "<node activityClass='internal.38'><name locale='en_US'>Ship it</name><parameter name='pmUUID' value='pm-ship'/></node>"
				+ "</processModel>");
		write("_admin/models/00/pm-ship/1.xml", "<processModel id='12' version='3' creator='bob' created='2026-01-03 09:00:00'"
				+ " lastModifiedBy='carol'><name locale='en_US'>Ship order</name>"
				+ "<node activityClass='internal.2'><name locale='en_US'>Pack</name></node></processModel>");
		Host host = new Host(home);
		runner = new Runner(host);
		cs = host.service(ContentService.class);
		folder = String.valueOf(runner.folder("exports"));
		// Dropped first, so a table left over from an interrupted run cannot make the CREATE fail.
		sql("DROP TABLE IF EXISTS xl3_orders",
				"CREATE TABLE xl3_orders (id INT, name VARCHAR(40), placed DATE, stamp DATETIME, at_time TIME)",
				"INSERT INTO xl3_orders VALUES (1, 'Ann', '2026-01-05', '2026-01-05 10:30:00', '14:15:00'),"
						+ " (2, 'Bob', '2026-02-01', '2026-02-01 08:00:00', '09:05:00')");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Undoes setUp, restoring standin.home so later test classes in the same JVM see its
		// earlier value.
		sql("DROP TABLE IF EXISTS xl3_orders");
		if (oldHome == null) {
			System.clearProperty("standin.home");
		} else {
			System.setProperty("standin.home", oldHome);
		}
	}

	private static void sql(String... statements) throws Exception {
		// Every call opens its own connection; statements run in order and the first failure
		// throws, so the rest are skipped.
		try (Connection c = DriverManager.getConnection(url, user, password); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	private static File write(String path, String text) throws Exception {
		// Paths are relative to home, and missing parent folders such as _admin/models/00/pm-order
		// are created; an existing file is overwritten.
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Uploads a workbook of one sheet holding the rows (numbers as numbers, "=..." as formulas). */
	private static String book(Workbook wb, String name, String pwd, Object[]... rows) throws Exception {
		// A fresh workbook, so "Data" becomes sheet 0, which sheet() and the services given
		// sheet_number=0 read.
		Sheet sheet = wb.createSheet("Data");
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				Object v = rows[r][c];
				// Any value that is neither a Number nor a String fails the cast. An empty string
				// gives a blank text cell rather than no cell.
				if (v instanceof Number) {
					row.createCell(c).setCellValue(((Number) v).doubleValue());
				} else if (((String) v).startsWith("=")) {
					row.createCell(c).setCellFormula(((String) v).substring(1));
				} else {
					row.createCell(c).setCellValue((String) v);
				}
			}
		}
		// Stores the cached results of the formulas, so a reader that does not evaluate formulas
		// still sees a value such as 2 for "=1+1".
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
		File f = tmp.newFile(name);
		try (OutputStream out = new FileOutputStream(f)) {
			if (pwd == null) {
				wb.write(out);
			} else {
				// Agile encryption wraps the workbook in an OLE2 container. The encrypted stream
				// has to be closed before writeFilesystem, or the container is written without the
				// full package.
				POIFSFileSystem fs = new POIFSFileSystem();
				Encryptor enc = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
				enc.confirmPassword(pwd);
				try (OutputStream os = enc.getDataStream(fs)) {
					wb.write(os);
				}
				fs.writeFilesystem(out);
			}
		}
		// Returns the uploaded document's id as text, ready to be joined into inputs such as
		// "excel_base_template=".
		return String.valueOf(runner.upload(f));
	}

	private static Map<String, Object> run(String cls, String... inputs) throws Exception {
		return runner.run(cls.startsWith("com.") ? cls : SS + cls, inputs);
	}

	/** A flat-file export with jndiName, delimiter "," and, where the service has it, end of line "\n". */
	private static Map<String, Object> flat(String cls, String... inputs) throws Exception {
		// Inputs are added after the defaults, so a test can append another value for the same
		// input; the services under the "com." name get no end_of_line.
		List<String> all = new ArrayList<String>(Arrays.asList("jndiName=jdbc/xl3", "delimiter=,"));
		if (!cls.startsWith("com.")) {
			all.add("end_of_line=\n");
		}
		all.addAll(Arrays.asList(inputs));
		return run(cls, all.toArray(new String[0]));
	}

	private static Sheet sheet(Object docId, String pwd) throws Exception {
		// Opens read-only with the given password (null for plain files); docId has to be a Long,
		// as the services return it.
		return WorkbookFactory.create(new File(cs.getInternalFilename((Long) docId)), pwd, true).getSheetAt(0);
	}

	private static String cell(Sheet s, String ref) {
		CellReference r = new CellReference(ref);
		Row row = s.getRow(r.getRow());
		// Returns null for a missing row or cell, but "" for a cell that exists and is blank,
		// which is how the tests tell the two apart. Values come out as Excel would show them, for
		// example "12.5" or "05-Jan-2026".
		Cell c = row == null ? null : row.getCell(r.getCol());
		return c == null ? null : new DataFormatter().formatCellValue(c);
	}

	private static String text(Object docId) throws Exception {
		return new String(Files.readAllBytes(new File(cs.getInternalFilename((Long) docId)).toPath()), StandardCharsets.UTF_8);
	}

	private static int documentsNamed(String name) throws Exception {
		ContentFilter f = new ContentFilter(ContentConstants.TYPE_DOCUMENT);
		f.setName(name);
		Content[] found = cs.getChildren(Long.valueOf(folder), f, 0);
		// A null answer from getChildren counts as no documents; tests use this to show that a
		// failed export stored nothing.
		return found == null ? 0 : found.length;
	}

	@Test
	public void exportSqlToExcelWritesOnTemplateRowsWithTimes() throws Exception {
		// Template row 2 has six blank cells and "x" in G2; the export starts its header at A2,
		// and the Cell_Keys/Cell_Values pair writes Q1 into H2, next to the exported rows.
		String template = book(new XSSFWorkbook(), "template.xlsx", null, new Object[] {"Orders"}, new Object[] {"", "", "", "", "", "", "x"});
		Object doc = run("ExportSqlToExcel", "jndiName=jdbc/xl3", SQL, "excel_base_template=" + template, "starting_cell=A2",
				"sheet_number=0", "include_header_row=true", "document_name_to_create=orders", "document_save_directory=" + folder,
				"Cell_Keys=[H2]", "Cell_Values=[Q1]").get("output_document");
		Sheet s = sheet(doc, null);
		assertEquals("Orders", cell(s, "A1"));
		assertEquals("Q1", cell(s, "H2"));
		assertEquals("id", cell(s, "A2"));
		assertEquals("Ann", cell(s, "B3"));
		assertEquals("05-Jan-2026", cell(s, "C3"));
		assertEquals("05-Jan-2026 10:30:00", cell(s, "D3"));
		assertEquals("14:15:00", cell(s, "E3"));
		assertEquals("2", cell(s, "A4"));
		// Overwrites the same document without starting_cell or include_header_row; Bob then lands
		// in A1 with no header above him.
		Object again = run("ExportSqlToExcel", "jndiName=jdbc/xl3", "sql=SELECT name FROM xl3_orders WHERE id = 2", "sheet_number=0",
				"document_to_overwrite=" + doc).get("output_document");
		assertEquals(doc, again);
		assertEquals("Bob", cell(sheet(doc, null), "A1"));
	}

	@Test
	public void sqlErrorGivesErrorOutputsAndNoDocument() throws Exception {
		try {
			// The Excel export fails with the general export key, while export.ExportSqlToFlatFile
			// further down reports the same SQL error through isError and output_document stays
			// null.
			run("ExportSqlToExcel", "jndiName=jdbc/xl3", "sql=SELECT nope FROM xl3_orders", "sheet_number=0",
					"document_name_to_create=bad", "document_save_directory=" + folder);
			fail("no SmartServiceException");
		} catch (SmartServiceException e) {
			assertEquals("error.export.general", e.getUserMessageKey());
		}
		assertEquals(0, documentsNamed("bad"));
		Map<String, Object> out = run("export.ExportSqlToFlatFile", "jndiName=jdbc/xl3", "sql=SELECT nope FROM xl3_orders",
				"delimiter=,", "extension=csv", "end_of_line=\n", "document_name_to_create=bad2", "document_save_directory=" + folder);
		assertEquals(true, out.get("isError"));
		assertTrue((String) out.get("errorMessage"), ((String) out.get("errorMessage")).contains("nope"));
		assertNull(out.get("output_document"));
		assertEquals(0, documentsNamed("bad2"));
	}

	@Test
	public void exportSqlToFlatFileWithHeader() throws Exception {
		// Semicolons and CRLF line ends; a DATE column comes out as yyyy-MM-dd text.
		Object doc = run("ExportSqlToFlatFile", "jndiName=jdbc/xl3", "sql=SELECT id, name, placed FROM xl3_orders ORDER BY id",
				"delimiter=;", "extension=txt", "end_of_line=\r\n", "include_header_row=true", "document_name_to_create=flat",
				"document_save_directory=" + folder).get("output_document");
		assertEquals("id;name;placed\r\n1;Ann;2026-01-05\r\n2;Bob;2026-02-01\r\n", text(doc));
	}

	/** export/ExportSqlToFlatFile and its twin export/ExportSqlToFlatFileDeprecated: a new document, then a new version of it. */
	@Test
	public void bufferedFlatFileNewDocumentThenNewVersion() throws Exception {
		for (String cls : new String[] {"export.ExportSqlToFlatFile", "export.ExportSqlToFlatFileDeprecated"}) {
			Object doc = run(cls, "jndiName=jdbc/xl3", SQL, "delimiter=|", "extension=csv", "end_of_line=\n",
					"document_name_to_create=" + cls, "document_save_directory=" + folder).get("output_document");
			assertEquals(cls, "1|Ann|2026-01-05|2026-01-05 10:30:00|14:15:00\n2|Bob|2026-02-01|2026-02-01 08:00:00|09:05:00\n", text(doc));
			// The second run writes a new version of the same document with ";" as the line end
			// after every line, the last one included, giving "name;Ann;Bob;".
			Object again = run(cls, "jndiName=jdbc/xl3", "sql=SELECT name FROM xl3_orders ORDER BY id", "delimiter=|", "extension=csv",
					"end_of_line=;", "include_header_row=true", "document_to_overwrite=" + doc).get("output_document");
			assertEquals(doc, again);
			assertEquals("name;Ann;Bob;", text(doc));
		}
	}

	/**
	 * The flat-file services: document_to_overwrite 0 with a folder and a name makes a new document; an
	 * SQL error or a document to overwrite of another extension stops the service (export/ExportSqlToFlatFile
	 * reports those in isError instead).
	 */
	@Test
	public void flatFileExportsWithOverwriteZeroAndTheirFailures() throws Exception {
		String old = "com.torneno.ps.exceltools.deprecated.ExportSqlToFlatFile";
		// Each service first makes a new document with document_to_overwrite=0;
		// export.ExportSqlToFlatFile then skips the failure cases, because it reports errors in
		// isError rather than by throwing.
		for (String cls : new String[] {"ExportSqlToFlatFile", "export.ExportSqlToFlatFile", "export.ExportSqlToFlatFileDeprecated", old}) {
			Object doc = flat(cls, "sql=SELECT name FROM xl3_orders ORDER BY id", "extension=csv", "document_to_overwrite=0",
					"document_name_to_create=zero " + cls, "document_save_directory=" + folder).get("output_document");
			assertEquals(cls, "Ann\nBob\n", text(doc));
			if (cls.equals("export.ExportSqlToFlatFile")) {
				continue;
			}
			// The first input set has a bad column; the second asks to overwrite the csv document
			// with a txt extension. Both must fail and leave the csv text as it was.
			for (String[] bad : new String[][] {
					{"sql=SELECT nope FROM xl3_orders", "extension=csv", "document_name_to_create=bad " + cls,
							"document_save_directory=" + folder},
					{"sql=SELECT id FROM xl3_orders", "extension=txt", "document_to_overwrite=" + doc}}) {
				try {
					flat(cls, bad);
					fail(cls + ": " + bad[0]);
				} catch (SmartServiceException e) {
					// the service failed
				}
			}
			assertEquals(cls, 0, documentsNamed("bad " + cls));
			assertEquals(cls, "Ann\nBob\n", text(doc));
		}
	}

	@Test
	public void deprecatedExportSqlToFlatFileStoresTheDocument() throws Exception {
		Object doc = run("com.torneno.ps.exceltools.deprecated.ExportSqlToFlatFile", "jndiName=jdbc/xl3",
				"sql=SELECT id, name FROM xl3_orders ORDER BY id", "delimiter=,", "extension=csv", "document_name_to_create=old",
				"document_save_directory=" + folder).get("output_document");
		assertEquals("1,Ann\n2,Bob\n", text(doc));
	}

	/** smartservice/ and export/ExportReportDataToExcel: context, a filter by column name, hidden columns left out. */
	@Test
	public void exportReportDataToExcel() throws Exception {
		for (String cls : new String[] {"ExportReportDataToExcel", "export.ExportReportDataToExcel"}) {
			// The filter names the column "customer" in lower case while the report's column is
			// "Customer". Starting at B2 puts the header at row index 1 and the single Ann row at
			// index 2.
			Object doc = run(cls, "Report=5", "Report_Context={instanceType:1,value:3}", "Filter_Columns=[customer]",
					"Filter_Values=[{instanceType:3,value:Ann}]", "Include_Header_Row=true", "sheetNumber=0", "Report_Starting_Cell=B2",
					"New_Document_Name=report " + cls, "New_Document_Folder=" + folder).get("Output_Document");
			Sheet s = sheet(doc, null);
			assertEquals("Customer", cell(s, "B2"));
			assertEquals("Amount", cell(s, "C2"));
			assertEquals("Ann", cell(s, "B3"));
			assertEquals("12.5", cell(s, "C3"));
			assertEquals(2, s.getLastRowNum());
			assertEquals("", cell(s, "D3")); // the hidden column is left out
		}
	}

	/** Both ExportReportDataToExcel write every row of a report longer than a page; export/ leaves the cell of an empty value blank. */
	@Test
	public void exportReportDataToExcelAllRowsAndEmptyCellValue() throws Exception {
		for (String cls : new String[] {"ExportReportDataToExcel", "export.ExportReportDataToExcel"}) {
			Sheet s = sheet(run(cls, "Report=6", "Include_Header_Row=false", "sheetNumber=0", "New_Document_Name=many " + cls,
					"New_Document_Folder=" + folder).get("Output_Document"), null);
			// With no header the 1001 rows fill indices 0 to 1000.
			assertEquals(cls, 1000, s.getLastRowNum());
			assertEquals(cls, "1001", cell(s, "A1001"));
		}
		// No Report input, only cell values; the second value has a type and no value, and the
		// cell is still created but left blank.
		Object doc = run("export.ExportReportDataToExcel", "Include_Header_Row=false", "sheetNumber=0", "Cell_Keys=[A1,B1]",
				"Cell_Values=[{instanceType:3,value:Total},{instanceType:1}]", "New_Document_Name=empty value",
				"New_Document_Folder=" + folder).get("Output_Document");
		assertEquals("Total", cell(sheet(doc, null), "A1"));
		assertEquals("", cell(sheet(doc, null), "B1"));
	}

	@Test
	public void exportProcessMetricsOfAModelAndTheModelItCalls() throws Exception {
		Object doc = run("ExportProcessMetrics", "ModelUuid=pm-order", "Folder=" + folder).get("Document");
		Sheet s = sheet(doc, null);
		assertEquals("Approve order", cell(s, "B5"));
		assertEquals("2", cell(s, "B6"));
		assertEquals("60", cell(s, "B9")); // minutes between the two starts
		assertEquals("1440", cell(s, "G9")); // average duration: one day
		assertEquals("Review", cell(s, "A15"));
		assertEquals("18", cell(s, "C15")); // average work 0.0125 days
		assertEquals("Ship it", cell(s, "A16"));
		assertEquals("Pack", cell(s, "A18"));
		assertEquals("Ship order", cell(s, "B18"));
	}

	/**
	 * Both ExportProcessModelDetails, loaded from a plug-in folder six levels below the host's folder, as the host deploys it:
	 * a plain file and an empty model folder in the store are passed over; a folder that does not exist fails the service with the upload's error.
	 */
	@Test
	public void exportProcessModelDetailsListsTheModelStore() throws Exception {
		write("_admin/models/notes.txt", "not a model group");
		new File(home, "_admin/models/00/pm-empty").mkdirs();
		// The folder or jar the service classes were loaded from; the link makes it appear as the
		// deployed plug-in path six levels below home.
		File classes = new File(ExportSqlToExcel.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File deployed = new File(home, "_admin/plugins/deployed/exceltools/1.0/lib/classes");
		deployed.getParentFile().mkdirs();
		Files.createSymbolicLink(deployed.toPath(), classes.toPath());
		// For the exceltools packages this loader looks in its own URL before the parent, so the
		// services are defined from the deployed path; every other class comes from the parent.
		// Each lookup runs under that class name's loading lock.
		try (URLClassLoader plugin = new URLClassLoader(new URL[] {deployed.toURI().toURL()}, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("com.torneno.ps.exceltools.")) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		}) {
			for (String cls : new String[] {"ExportProcessModelDetails", "export.ExportProcessModelDetails"}) {
				Map<String, String> in = new HashMap<String, String>();
				in.put("Save in Folder", folder);
				in.put("Document Name", "models");
				Object doc = runner.runSmartService(plugin.loadClass(SS + cls), in).get("Document");
				Sheet s = sheet(doc, null);
				assertEquals("Process Model name", cell(s, "A1"));
				// Only the two model files count: notes.txt and the empty pm-empty folder add no
				// row, so the last row index is 2. The order of the two names is not fixed.
				assertEquals(2, s.getLastRowNum());
				String names = cell(s, "A2") + "," + cell(s, "A3");
				assertTrue(names, names.equals("Approve order,Ship order") || names.equals("Ship order,Approve order"));
				// No folder with this id exists, so the upload fails and its message, which
				// carries the id, reaches the SmartServiceException.
				in.put("Save in Folder", "999999");
				try {
					runner.runSmartService(plugin.loadClass(SS + cls), in);
					fail(cls);
				} catch (SmartServiceException e) {
					assertTrue(cls + ": " + e.getMessage(), e.getMessage().contains("999999")); // the upload's failure
				}
			}
		}
	}

	@Test
	public void exportCdtToExcelChosenFields() throws Exception {
		String template = book(new XSSFWorkbook(), "cdt.xlsx", null, new Object[] {"Orders"});
		// Each value lists the fields in the type's order (name, qty, price, placed, paid); the
		// export writes them in the chosen order name, paid, qty into columns B to D, booleans as
		// Yes and No.
		Map<String, Object> out = run("export.ExportCdtToExcel",
				"cdt=[{instanceType:2001,value:[Ann,2,12.5,2026-01-05,true]},{instanceType:2001,value:[Bob,1,7.25,2026-02-01,false]}]",
				"cdt_fields_to_export=[name,paid,qty]", "include_header_row=true", "starting_cell=B2", "sheet_number=0",
				"excel_base_template=" + template, "document_save_directory=" + folder, "document_name_to_create=cdt");
		Sheet s = sheet(out.get("output_document"), null);
		assertEquals("Orders", cell(s, "A1"));
		assertEquals("paid", cell(s, "C2"));
		assertEquals("Ann", cell(s, "B3"));
		assertEquals("Yes", cell(s, "C3"));
		assertEquals("2", cell(s, "D3"));
		assertEquals("No", cell(s, "C4"));
	}

	@Test
	public void convertExcelToCsvWithDefaultInputs() throws Exception {
		String xlsx = book(new XSSFWorkbook(), "people.xlsx", null, new Object[] {"name", "city"}, new Object[] {"Ann", "Oslo"});
		// Only the document is given; the expected text shows comma delimiters and CRLF after
		// every row.
		Object doc = run("ConvertExcelToCSV", "ExcelDocument=" + xlsx).get("CSVDocument");
		assertEquals("name,city\r\nAnn,Oslo\r\n", text(doc));
	}

	@Test
	public void convertHtmlTableWithoutHeaderCells() throws Exception {
		File html = tmp.newFile("page.html");
		Files.write(html.toPath(), "<table id='t'><tr><td>a</td><td>b \"q\"</td></tr><tr><td>c</td><td>d</td></tr></table>".getBytes());
		Object doc = run("ConvertHtmlToCsv", "HtmlDocument=" + runner.upload(html), "CssQuery=#t").get("returnDocument");
		// The table has no th cells, so every row is data; each value is quoted, inner quotes are
		// doubled, and the last row has no line end.
		assertEquals("\"a\",\"b \"\"q\"\"\"\r\n\"c\",\"d\"", text(doc));
	}

	@Test
	public void encryptPwdExcelAndRefusalOfOtherDocuments() throws Exception {
		String xlsx = book(new XSSFWorkbook(), "plain.xlsx", null, new Object[] {"secret"});
		Object doc = run("EncryptPwdExcel", "documentToBeProtected=" + xlsx, "password=pw1", "newDocumentName=locked",
				"saveInFolder=" + folder).get("documentWithPassword");
		assertEquals("secret", cell(sheet(doc, "pw1"), "A1"));
		try {
			// An empty .csv upload is refused before the service runs; the error is the pair of
			// input name and message key.
			run("EncryptPwdExcel", "documentToBeProtected=" + runner.upload(tmp.newFile("notes.csv")), "password=pw1",
					"newDocumentName=x", "saveInFolder=" + folder);
			fail("validated");
		} catch (Runner.ValidationFailed e) {
			assertArrayEquals(new String[] {"documentToBeProtected", "extensionError"}, e.getErrors().get(0));
		}
	}

	@Test
	public void readExcelFilePluginV2ReadsEncryptedXlsxAndXls() throws Exception {
		// The encrypted xlsx is read with its password. Cells are joined with "#$", the number 1
		// reads "1", and the blank cell and the formula read "" and "2.0".
		String xlsx = book(new XSSFWorkbook(), "enc.xlsx", "pw2", new Object[] {"a", 1}, new Object[] {"b", "", "=1+1"});
		assertArrayEquals(new String[] {"a#$1#$", "b#$#$2.0"}, (String[]) run("com.torneno.ps.exceltools.deprecated.ReadExcelFilePluginV2",
				"ExcelDocument=" + xlsx, "Password=pw2").get("Output"));
		String xls = book(new HSSFWorkbook(), "old.xls", null, new Object[] {"head"}, new Object[] {"x", "y"});
		// Reading starts at the second row, so "head" is skipped.
		assertArrayEquals(new String[] {"x#$y"}, (String[]) run("com.torneno.ps.exceltools.deprecated.ReadExcelFilePluginV2",
				"ExcelDocument=" + xls, "RowNumberToReadFrom=2").get("Output"));
	}

	@Test
	public void excelMergerListsAndReplacesKeys() throws Exception {
		File template = new File(cs.getInternalFilename(Long.valueOf(book(new XSSFWorkbook(), "letter.xlsx", null,
				new Object[] {"Dear", "###name###"}, new Object[] {"Amount", "###amount###"}, new Object[] {"Twice", "=B2*2"}))));
		TemplateMerge merge = new TemplateMerge(runner.getHost());
		// Keys are listed in the order they appear on the sheet.
		assertArrayEquals(new String[] {"###name###", "###amount###"}, merge.keys(ExcelMerger.class, template));
		Map<String, String> values = new HashMap<String, String>();
		values.put("###name###", "Ann");
		values.put("###amount###", "12.5");
		File out = tmp.newFile("letter-out.xlsx");
		merge.merge(ExcelMerger.class, template, out, values);
		Sheet s = WorkbookFactory.create(out).getSheetAt(0);
		assertEquals("Ann", cell(s, "B1"));
		// B3 holds =B2*2, so 25 means 12.5 was written into B2 as a number and the formula was
		// worked out again.
		assertEquals(25.0, s.getRow(2).getCell(1).getNumericCellValue(), 0);
		// An empty value blanks its cell, while a key with no value keeps its placeholder text.
		values.put("###name###", ""); // an empty value, and no value for ###amount###
		values.remove("###amount###");
		merge.merge(ExcelMerger.class, template, out, values);
		s = WorkbookFactory.create(out).getSheetAt(0);
		assertEquals("", cell(s, "B1"));
		assertEquals("###amount###", cell(s, "B2"));
		File xls = new File(cs.getInternalFilename(Long.valueOf(book(new HSSFWorkbook(), "letter.xls", null,
				new Object[] {"###name###"}))));
		try {
			// The output is an xlsx file while the template is xls, and this merge is expected to
			// throw.
			merge.merge(ExcelMerger.class, xls, tmp.newFile("xls-out.xlsx"), values);
			fail("an .xls template merged");
		} catch (RuntimeException e) {
			// the merge failed
		}
	}
}
