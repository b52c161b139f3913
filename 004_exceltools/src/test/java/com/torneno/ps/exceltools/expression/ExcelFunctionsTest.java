/*
 * Calls each expression function through Runner by its "Class#method" name on workbooks and text
 * files built and uploaded inside the test, then unpacks the TypedValue dictionaries and lists it
 * returns. The workbook helper writes each given sheet row by row and can encrypt the file with a
 * password. upload hands back the document id as text, ready to pass as an argument. Each test
 * gets a fresh Host with its own home folder. The log folder is shared by the whole class because
 * its location is set once, before QueryAppianLogs reads it.
 */
package com.torneno.ps.exceltools.expression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Host;
import standin.Runner;

/**
 * The expression functions called as the host calls them (standin.Runner), on documents made here.
 */
public class ExcelFunctionsTest {

	/**
	 * Runner.call names a function as the full class name, then '#', then the method.
	 */
	private static final String PKG = "com.torneno.ps.exceltools.expression.";

	/**
	 * A class rule, so the folder exists before setLogFolder runs and stays the same for every
	 * test in the class.
	 */
	@ClassRule
	public static TemporaryFolder logs = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The host's log folder (read once, when QueryAppianLogs is loaded). */
	@BeforeClass
	public static void setLogFolder() {
		System.setProperty("standin.aeLogs", logs.getRoot().getPath());
	}

	private Runner runner;

	@Before
	public void setUp() throws IOException {
		// A fresh Host homed in the per-test folder, so uploaded documents do not carry over
		// between tests.
		runner = new Runner(new Host(tmp.newFolder("home")));
	}

	/** Uploads a workbook whose sheets hold the given rows (null for an empty row). */
	private String workbook(Workbook wb, String name, String password, Object[][]... sheets) throws Exception {
		for (Object[][] rows : sheets) {
			Sheet sheet = wb.createSheet();
			for (int r = 0; r < rows.length; r++) {
				// A null row is skipped but still counts in r, so later rows keep their places:
				// {{"a1"}, null, {"x","one"}} fills rows 0 and 2 and leaves row 1 missing.
				if (rows[r] == null) {
					continue;
				}
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					Object v = rows[r][c];
					if (v instanceof String) {
						row.createCell(c).setCellValue((String) v);
					} else if (v instanceof Number) {
						row.createCell(c).setCellValue(((Number) v).doubleValue());
					} else if (v instanceof Date) {
						row.createCell(c).setCellValue((Date) v);
						// Each date cell gets a new style of its own before the data format is
						// set, so the format does not spread to other cells.
						row.getCell(c).setCellStyle(wb.createCellStyle());
						row.getCell(c).getCellStyle().setDataFormat((short) 14);
					}
				}
			}
		}
		File file = new File(tmp.getRoot(), name);
		if (password == null) {
			try (OutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			}
		} else {
			try (POIFSFileSystem fs = new POIFSFileSystem()) {
				// With a password, the workbook goes through an agile-mode encryptor into a POIFS
				// container. The encrypted stream is closed before the container is saved, because
				// the encrypted package is complete only once that stream closes.
				Encryptor enc = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
				enc.confirmPassword(password);
				try (OutputStream os = enc.getDataStream(fs)) {
					wb.write(os);
				}
				try (OutputStream out = new FileOutputStream(file)) {
					fs.writeFilesystem(out);
				}
			}
		}
		return upload(file);
	}

	private String text(String name, String content, Charset charset) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// The bytes are in the given charset, so a test can show that the function decodes with
		// the charset it is told.
		Files.write(file.toPath(), content.getBytes(charset));
		return upload(file);
	}

	private String upload(File file) throws Exception {
		return String.valueOf(runner.upload(file));
	}

	/** The value of a dictionary or list TypedValue field. */
	@SuppressWarnings("unchecked")
	private static Object field(Object typedValue, String name) {
		// Unwraps twice: the outer value is a map from field name to TypedValue, and that field's
		// own value is returned. A missing field throws NullPointerException.
		return ((Map<String, TypedValue>) ((TypedValue) typedValue).getValue()).get(name).getValue();
	}

	@SuppressWarnings("unchecked")
	private static List<String> texts(Object listValue) {
		List<String> result = new ArrayList<String>();
		for (TypedValue tv : (List<TypedValue>) listValue) {
			result.add((String) tv.getValue());
		}
		return result;
	}

	private static Date date(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time, so the result is local midnight, and the month is made 0-based:
		// date(2020, 1, 31) is 31 January 2020, 00:00:00.
		c.clear();
		c.set(y, m - 1, d);
		return c.getTime();
	}

	@Test
	public void readCellsByNameGivesOneValuePerRequestedCellAndSheet() throws Exception {
		String doc = workbook(new XSSFWorkbook(), "names.xlsx", null,
				new Object[][] { { "a1" }, null, { "x", "one" } }, new Object[][] { {}, {}, { "y", 42 } });
		// "1,2" selects both sheets, and each is read at b3, then C9. Sheet 1's B3 gives "one",
		// and sheet 2's B3 gives "42": the stored 42.0 without its fraction.
		Object result = runner.call(PKG + "ExcelReadCellsByName#excelReadCellsByName", doc, "1,2", "b3,C9");
		// C9 lies in an empty row: its place stays (null), so values line up with the cells asked for.
		assertArrayEquals(new String[] { "one", null, "42", null }, (String[]) result);
	}

	@Test
	public void readCellsByNumberReadsAnXlsWorkbook() throws Exception {
		String doc = workbook(new HSSFWorkbook(), "numbers.xls", null,
				new Object[][] { { "name", date(2020, 1, 31) }, { "ann", 3.5 } });
		// Columns 1 and 2, each at rows 2 and 5: column 1 row 2 is "ann", column 2 row 2 is "3.5",
		// and row 5 is null in both.
		Object result = runner.call(PKG + "ExcelReadCellsByNumber#excelReadCellsByNumber", doc, "1", "1,2", "2,5");
		// columns, then rows; row 5 does not exist
		assertArrayEquals(new String[] { "ann", null, "3.5", null }, (String[]) result);
		// Column 2, row 1 is the date cell, read back as date and time.
		result = runner.call(PKG + "ExcelReadCellsByNumber#excelReadCellsByNumber", doc, "1", "2", "1");
		assertArrayEquals(new String[] { "2020-01-31 00:00:00" }, (String[]) result);
	}

	@Test
	public void readExcelSheetPagingGivesOnePageWithRowNumbersAndTotal() throws Exception {
		Object[][] rows = { { "h1", "h2" }, { "a", "b" }, { "c", "d", "e" }, { "f" }, { "g", "h" } };
		for (String password : new String[] { null, "secret" }) {
			String doc = workbook(new XSSFWorkbook(), "paged.xlsx", password, rows);
			// The encrypted copy takes the password as the fifth argument, after an empty fourth.
			String[] args = password == null ? new String[] { doc, "0", "{startIndex:2,batchSize:3}" }
					: new String[] { doc, "0", "{startIndex:2,batchSize:3}", "", password };
			// startIndex 2 and batchSize 3 over five rows give rows 2, 3 and 4 counted from 1 (a,
			// c and f). The total of 5 includes the header row.
			DataSubset<?, ?> page = (DataSubset<?, ?>) runner.call(PKG + "PagedReadExcelFileFunction#readExcelSheetPaging", args);
			assertEquals(5, page.getTotalCount());
			assertEquals("[2, 3, 4]", page.getIdentifiers().toString());
			// every row as wide as the widest row of the sheet (3)
			assertEquals("[a, b, null]", texts(field(page.getData().get(0), "values")).toString());
			assertEquals("[c, d, e]", texts(field(page.getData().get(1), "values")).toString());
			assertEquals("[f, null, null]", texts(field(page.getData().get(2), "values")).toString());
		}
	}

	@Test
	public void readExcelSheetGivesRowsFromTheStartRow() throws Exception {
		// Sheet 0 from row 2 yields the rows of a and b. The x in the third cell of the last row
		// is not returned, and the number 1 comes back as "1".
		String doc = workbook(new XSSFWorkbook(), "sheet.xlsx", null, new Object[][] { { "h" }, { "a", 1 }, { "b", 2, "x" } });
		Object rs = runner.call(PKG + "ReadExcelFileFunction#readExcelSheet", doc, "0", "2", "2");
		assertEquals(1L, field(rs, "success"));
		@SuppressWarnings("unchecked")
		List<TypedValue> rows = (List<TypedValue>) field(rs, "result");
		assertEquals(2, rows.size());
		assertEquals("[a, 1]", texts(field(rows.get(0), "values")).toString());
		assertEquals("[b, 2]", texts(field(rows.get(1), "values")).toString());
	}

	@Test
	public void previewCsvForImportReadsTheFirstRowsWithDelimiterAndCharset() throws Exception {
		String doc = text("latin.csv", "name;city\nRené;Genève\nAnn;Oslo\n", StandardCharsets.ISO_8859_1);
		// The limit of 2 counts the header line, so the rows are the header and René's line, not
		// Ann's. The accented letters come out right only when decoded as ISO-8859-1.
		Object rs = runner.call(PKG + "PreviewCsvForImport#previewCsvForImport", doc, ";", "ISO-8859-1", "2");
		assertEquals(1L, field(rs, "success"));
		@SuppressWarnings("unchecked")
		List<TypedValue> rows = (List<TypedValue>) field(rs, "data");
		assertEquals(2, rows.size());
		assertEquals("[René, Genève]", texts(rows.get(1).getValue()).toString());
	}

	@Test
	public void validateDocumentHeadersMatchesXlsxAndCsvHeaders() throws Exception {
		String csv = text("people.csv", "Name,Age,Extra\nann,3,x\n", StandardCharsets.UTF_8);
		// The workbook's headers sit on the second sheet, in row 2 from column B after an empty
		// row, and the extra "1" argument selects that sheet; both documents must give the same
		// result.
		String xlsx = workbook(new XSSFWorkbook(), "people.xlsx", null, new Object[][] { { "title" } },
				new Object[][] { null, { null, "Name", "Age", "Extra" } });
		for (String[] doc : new String[][] { { csv }, { xlsx, "1" } }) {
			String[] args = doc.length == 1 ? new String[] { doc[0], "name,age,city" } : new String[] { doc[0], "name,age,city", doc[1] };
			Object rs = runner.call(PKG + "ValidateDocumentHeaders#validateDocumentHeaders", args);
			assertEquals(1L, field(rs, "success"));
			// Matching ignores case. Two of the three expected headers match, so the percentage is
			// 200/3, about 66.67.
			assertEquals("[name, age]", texts(field(rs, "matchedHeaders")).toString());
			assertEquals("[city]", texts(field(rs, "headersNotMatched")).toString());
			assertEquals("[extra]", texts(field(rs, "additionalHeaders")).toString());
			assertEquals(200.0 / 3, (Double) field(rs, "percentageMatched"), 1e-9);
		}
	}

	@Test
	public void exportDatasubsetToBase64WritesLabelsAndFormattedDates() throws Exception {
		// Only name and born are exported, under the labels Name and Born, so row 0 holds the
		// labels and row 2 holds the second record, Bob; the n field is left out.
		Object rs = runner.call(PKG + "ExportDatasubsetToBase64Function#ExportDatasubsetToBase64",
				"typed:{data:[{name:Ann,born:1990-05-01,n:3},{name:Bob,born:2001-12-24,n:4}]}", "Name,Born", "name,born");
		assertEquals(0L, field(rs, "error"));
		byte[] bytes = Base64.getDecoder().decode((String) field(rs, "base64Document"));
		try (XSSFWorkbook wb = new XSSFWorkbook(new java.io.ByteArrayInputStream(bytes))) {
			Sheet sheet = wb.getSheetAt(0);
			DataFormatter f = new DataFormatter();
			assertEquals("Name", f.formatCellValue(sheet.getRow(0).getCell(0)));
			assertEquals("Born", f.formatCellValue(sheet.getRow(0).getCell(1)));
			// The born cell is a real date cell, since DataFormatter renders it in a date format
			// and not as the input text.
			assertEquals("Bob", f.formatCellValue(sheet.getRow(2).getCell(0)));
			// the host's locale is en_US
			assertEquals("12/24/2001", f.formatCellValue(sheet.getRow(2).getCell(1)));
		}
	}

	@Test
	public void queryAppianLogsRunsSqlOverTheLogFiles() throws Exception {
		File audit = logs.newFolder("audit");
		// The query's table name xl_logins matches the file xl_logins.csv in the audit folder.
		Files.write(new File(audit, "xl_logins.csv").toPath(),
				"name,visits,day\nann,3,2024-01-02\nbob,5,2024-02-03\n".getBytes(StandardCharsets.UTF_8));
		StringBuilder wide = new StringBuilder();
		for (int c = 1; c <= 12; c++) {
			wide.append(c > 1 ? "," : "").append("v").append(c);
		}
		// One line of twelve values and no header, so names past COLUMN9 are checked as well.
		Files.write(new File(audit, "xl_wide.csv").toPath(), (wide + "\n").getBytes(StandardCharsets.UTF_8));

		// The type list gives one type per selected column, so visits comes back as a Long and day
		// as a date. WHERE visits > 3 keeps bob (5) and drops ann (3).
		Object rs = runner.call(PKG + "QueryAppianLogs#queryAppianLogs",
				"SELECT name, visits, day FROM xl_logins WHERE visits > 3", "audit", "String,Int,Date");
		assertEquals(1L, field(rs, "success"));
		@SuppressWarnings("unchecked")
		List<TypedValue> rows = (List<TypedValue>) field(rs, "data");
		assertEquals(1, rows.size());
		assertEquals("bob", field(rows.get(0), "name"));
		assertEquals(5L, field(rows.get(0), "visits"));
		assertEquals("2024-02-03", field(rows.get(0), "day").toString());

		// without a header row the columns are named COLUMN1 ... by their place
		rs = runner.call(PKG + "QueryAppianLogs#queryAppianLogs", "SELECT * FROM xl_wide", "audit", null, null, "false");
		@SuppressWarnings("unchecked")
		List<TypedValue> wideRows = (List<TypedValue>) field(rs, "data");
		for (int c = 1; c <= 12; c++) {
			assertEquals("v" + c, field(wideRows.get(0), "COLUMN" + c));
		}

		// one instance, as the host may keep it, runs a query of other columns after the first
		QueryAppianLogs f = runner.getHost().create(QueryAppianLogs.class);
		TypeService ts = runner.getHost().service(TypeService.class);
		// The first query selects two columns; the second, on the same instance, must still give
		// all twelve columns of xl_wide.
		f.queryAppianLogs(ts, null, null, null, "SELECT name, visits FROM xl_logins", "audit", null, null, null);
		rs = f.queryAppianLogs(ts, null, null, null, "SELECT * FROM xl_wide", "audit", null, null, false);
		assertEquals(1L, field(rs, "success"));
		@SuppressWarnings("unchecked")
		Map<String, TypedValue> row = (Map<String, TypedValue>) ((List<TypedValue>) field(rs, "data")).get(0).getValue();
		assertEquals(12, row.size());
	}

	@Test
	public void aDocumentThatIsNoWorkbookOrASheetOutOfRangeGivesTheFunctionsErrorResult() throws Exception {
		String notWorkbook = text("notes.xlsx", "just text", StandardCharsets.UTF_8);
		// A text file named .xlsx is not a workbook, and the function answers with success 0 and
		// an error instead of throwing.
		Object rs = runner.call(PKG + "ReadExcelFileFunction#readExcelSheet", notWorkbook, "0", "1");
		assertEquals(0L, field(rs, "success"));
		assertNotNull(field(rs, "error"));

		String xlsx = workbook(new XSSFWorkbook(), "one.xlsx", null, new Object[][] { { "a" } });
		// Asks for sheet 5 of a one-sheet workbook; this function names its message field errorMsg
		// rather than error.
		rs = runner.call(PKG + "ValidateDocumentHeaders#validateDocumentHeaders", xlsx, "a", "5");
		assertEquals(0L, field(rs, "success"));
		assertFalse(((String) field(rs, "errorMsg")).isEmpty());
	}
}
