/*
 * Provides JDBC helpers that read a table's columns and SQL types from database metadata, build a
 * parameterised INSERT, and bind one text row at a time into a batch. They also write a query's
 * rows as delimited text, either into memory or streamed into a content document. An import fits
 * together as getColumnTypes for the chosen columns, getInsertSQL with the same column order, then
 * addBatchInsert per row with that types array. The caller runs the batch and closes the
 * connection. Both exports take their header from the column labels through headerRow.
 */
package com.torneno.ps.exceltools.util;

import com.torneno.ps.utils.DatabaseType;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.encryption.EncryptionService;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * JDBC helpers shared by the import and export services.
 */
public class DatabaseUtils {

	private static final Logger LOG = Logger.getLogger(DatabaseUtils.class);

	private DatabaseUtils() {
	}

	/**
	 * The data source bound under the JNDI name, and a connection from it.
	 */
	public static Connection getConnection(String jndiName, Context ctx) throws NamingException, SQLException {
		// The caller owns the returned connection and must close it; a JNDI object that is not a
		// DataSource fails the cast with ClassCastException.
		DataSource ds = (DataSource) ctx.lookup(jndiName);
		return ds.getConnection();
	}

	/**
	 * The table's column names, lower-case, in table order.
	 */
	public static String[] getColumnNames(Connection conn, DatabaseType dbType, String tableName) throws SQLException {
		// getColumns fills a LinkedHashMap, so the names keep the order in which the metadata
		// lists the columns.
		return getColumns(conn, dbType, tableName).keySet().toArray(new String[0]);
	}

	/**
	 * The java.sql.Types of the given columns (any case), in the order given.
	 */
	public static int[] getColumnTypes(Connection conn, DatabaseType dbType, String tableName, String[] columns)
			throws SQLException {
		// Look-ups use the trimmed, lower-cased name, so " Name " finds the column stored as name.
		// The first name not in the table ends the call with an SQLException, so a returned array
		// holds one type per requested column.
		Map<String, Integer> tableColumns = getColumns(conn, dbType, tableName);
		int[] types = new int[columns.length];
		for (int i = 0; i < columns.length; i++) {
			Integer type = tableColumns.get(columns[i].trim().toLowerCase());
			if (type == null) {
				throw new SQLException("Column " + columns[i] + " not found in table " + tableName);
			}
			types[i] = type;
		}
		return types;
	}

	private static Map<String, Integer> getColumns(Connection conn, DatabaseType dbType, String tableName)
			throws SQLException {
		String name = tableName;
		// Oracle and DB2 keep unquoted table names in upper case and PostgreSQL in lower case, and
		// the metadata match is exact, so the name is folded to match; any other database gets the
		// name as given.
		if (dbType == DatabaseType.ORACLE || dbType == DatabaseType.DB2) {
			name = tableName.toUpperCase();
		} else if (dbType == DatabaseType.POSTGRESQL) {
			name = tableName.toLowerCase();
		}
		Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
		DatabaseMetaData meta = conn.getMetaData();
		// The name is a pattern here: '_' and '%' are escaped so that only this table matches.
		String escape = meta.getSearchStringEscape();
		// The escape string is doubled first, because doing it after the other two would also
		// double the escapes just put before '_' and '%'. With escape \ the name MY_TABLE becomes
		// MY\_TABLE.
		name = name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
		// The current catalog with a null schema pattern, so no single schema is required; the
		// null column pattern returns every column.
		try (ResultSet rs = meta.getColumns(conn.getCatalog(), null, name, null)) {
			while (rs.next()) {
				columns.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("DATA_TYPE"));
			}
		}
		// No rows means no table under that name, so callers never receive an empty column map.
		if (columns.isEmpty()) {
			throw new SQLException("Table " + tableName + " not found");
		}
		return columns;
	}

	public static String getInsertSQL(DatabaseType dbType, String tableName, String[] columns) {
		return getInsertSQL(dbType, tableName, columns, null);
	}

	/**
	 * An INSERT with one placeholder per column, the extra columns (may be null) last.
	 */
	public static String getInsertSQL(DatabaseType dbType, String tableName, String[] columns, String[] extraColumns) {
		// Trimmed names go into the statement unquoted, as given. Columns {" a","b"} with extras
		// {"id"} on table T give INSERT INTO T (a, b, id) VALUES (?, ?, ?).
		List<String> all = new ArrayList<String>();
		for (String column : columns) {
			all.add(column.trim());
		}
		if (extraColumns != null) {
			for (String column : extraColumns) {
				all.add(column.trim());
			}
		}
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < all.size(); i++) {
			marks.append(i == 0 ? "?" : ", ?");
		}
		String sql = "INSERT INTO " + tableName + " (" + String.join(", ", all) + ") VALUES (" + marks + ")";
		LOG.debug(sql);
		return sql;
	}

	/**
	 * Binds one row: each value converted to its column's type (empty as NULL), the flagged ones
	 * encrypted first; then adds the row to the batch.
	 */
	public static void addBatchInsert(PreparedStatement ps, String[] values, int[] types, boolean[] encrypted,
			SimpleDateFormat dateFormat, DateTimeFormatter dateTimeFormat, SimpleDateFormat timeFormat,
			EncryptionService es) throws SQLException, ParseException, DateTimeParseException {
		// values, types and encrypted are parallel by position, and types needs at least as many
		// entries as values; JDBC parameters count from 1, hence index = i + 1.
		for (int i = 0; i < values.length; i++) {
			int index = i + 1;
			String value = values[i];
			// Only null or "" become NULL, and the test comes before trimming, so a value made of
			// spaces reaches the converters below.
			if (value == null || value.isEmpty()) {
				ps.setNull(index, types[i]);
				continue;
			}
			// Encryption takes precedence over the column type, and the cipher text is bound as a
			// string. A flags array shorter than values leaves the later columns unencrypted.
			if (encrypted != null && i < encrypted.length && encrypted[i]) {
				ps.setString(index, es.encrypt(value));
				continue;
			}
			switch (types[i]) {
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				// Every integer type is bound as a long; text that is not a whole number throws
				// the unchecked NumberFormatException.
				ps.setLong(index, Long.parseLong(value.trim()));
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				ps.setBigDecimal(index, new BigDecimal(value.trim()));
				break;
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				ps.setDouble(index, Double.parseDouble(value.trim()));
				break;
			case Types.BIT:
			case Types.BOOLEAN:
				// "1" or "true" in any case gives true; any other text, such as "yes" or "0",
				// gives false.
				ps.setBoolean(index, "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
				break;
			case Types.DATE:
				ps.setDate(index, new java.sql.Date(dateFormat.parse(value.trim()).getTime()));
				break;
			case Types.TIMESTAMP:
				// LocalDateTime.parse needs both date and time fields from the formatter, or it
				// throws DateTimeParseException.
				ps.setTimestamp(index, Timestamp.valueOf(LocalDateTime.parse(value.trim(), dateTimeFormat)));
				break;
			case Types.TIME:
				ps.setTime(index, new Time(timeFormat.parse(value.trim()).getTime()));
				break;
			default:
				ps.setString(index, value);
			}
		}
		// This only queues the row; the caller runs executeBatch.
		ps.addBatch();
	}

	/**
	 * The query's rows as delimited text, optionally after a header row of the column labels,
	 * each row ending in endOfLine.
	 */
	public static StringBuffer exportData(Connection conn, String sql, String delimiter, Boolean includeHeader,
			String endOfLine) throws SQLException {
		// The whole result is built in memory; exportBufferedDataToFile is the streaming form.
		StringBuffer contents = new StringBuffer();
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			if (Boolean.TRUE.equals(includeHeader)) {
				contents.append(headerRow(meta, delimiter)).append(endOfLine);
			}
			while (rs.next()) {
				for (int c = 1; c <= meta.getColumnCount(); c++) {
					String value = rs.getString(c);
					// SQL NULL becomes an empty field, and values are neither quoted nor escaped,
					// so a delimiter inside a value is written unchanged.
					contents.append(c > 1 ? delimiter : "").append(value == null ? "" : value);
				}
				contents.append(endOfLine);
			}
		}
		return contents;
	}

	/**
	 * The query's rows, as exportData writes them but with dates, times and timestamps in the
	 * given formats, streamed into a new document in the folder (or a new version of
	 * documentToOverwrite). Returns the document id.
	 */
	public static Long exportBufferedDataToFile(Connection conn, String sql, String delimiter, Boolean includeHeader,
			String endOfLine, ContentService cs, Long documentToOverwrite, Long folder, String name, String extension,
			SimpleDateFormat dateFormat, SimpleDateFormat dateTimeFormat, SimpleDateFormat timeFormat)
			throws Exception {
		// The query runs before the document is registered, so a query that fails leaves no new
		// document.
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			Long docId = ContentHelperUtils.registerDocument(name, extension, documentToOverwrite, folder, cs);
			// Writes UTF-8 straight into the file behind the document id.
			try (Writer out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(cs.getInternalFilename(docId)), StandardCharsets.UTF_8))) {
				if (Boolean.TRUE.equals(includeHeader)) {
					out.write(headerRow(meta, delimiter));
					out.write(endOfLine);
				}
				while (rs.next()) {
					for (int c = 1; c <= meta.getColumnCount(); c++) {
						if (c > 1) {
							out.write(delimiter);
						}
						out.write(formatValue(rs, c, meta.getColumnType(c), dateFormat, dateTimeFormat, timeFormat));
					}
					out.write(endOfLine);
				}
			}
			// Runs after the writer's try block has flushed and closed the file, so the recorded
			// size matches what was written.
			cs.setSizeOfDocumentVersion(docId);
			return docId;
		}
	}

	/**
	 * Only DATE, TIMESTAMP and TIME columns use the given formats; every other type gives
	 * getString. NULL gives "" in both branches.
	 */
	private static String formatValue(ResultSet rs, int c, int type, SimpleDateFormat dateFormat,
			SimpleDateFormat dateTimeFormat, SimpleDateFormat timeFormat) throws SQLException {
		java.util.Date date = null;
		SimpleDateFormat format = null;
		switch (type) {
		case Types.DATE:
			date = rs.getDate(c);
			format = dateFormat;
			break;
		case Types.TIMESTAMP:
			date = rs.getTimestamp(c);
			format = dateTimeFormat;
			break;
		case Types.TIME:
			date = rs.getTime(c);
			format = timeFormat;
			break;
		default:
			String value = rs.getString(c);
			return value == null ? "" : value;
		}
		return date == null ? "" : format.format(date);
	}

	private static String headerRow(ResultSetMetaData meta, String delimiter) throws SQLException {
		StringBuilder header = new StringBuilder();
		for (int c = 1; c <= meta.getColumnCount(); c++) {
			// getColumnLabel gives the alias of a column selected with AS, or its name otherwise.
			header.append(c > 1 ? delimiter : "").append(meta.getColumnLabel(c));
		}
		return header.toString();
	}
}
