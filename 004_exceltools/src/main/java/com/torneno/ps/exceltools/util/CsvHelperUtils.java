/*
 * Loads rows of a CSV file into a database table through batched prepared inserts, and reads CSV
 * files for previews and header lists. Each import learns the database type from the connection
 * metadata and finds which file columns match table columns. It then prepares one INSERT for those
 * columns plus optional fixed extra columns and feeds each later record through
 * DatabaseUtils.addBatchInsert. A batch is executed whenever the parser's record number is a
 * multiple of 1000, and once more at the end. On any exception the connection is rolled back and
 * the exception rethrown, and the statement is closed either way. A separate MySQL-only path hands
 * the file to LOAD DATA LOCAL INFILE instead.
 */
package com.torneno.ps.exceltools.util;

import com.torneno.plugins.typetransformer.AppianList;
import com.torneno.ps.utils.DatabaseType;
import com.torneno.plugins.typetransformer.AppianTypeFactory;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.type.TypeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CsvHelperUtils {
	private static final Logger LOG = Logger.getLogger(CsvHelperUtils.class);
	
	public static final char DEFAULT_DELIMITER = ',';
	
	public static final String EXTENSION_CSV = "csv";
	
	// One SimpleDateFormat per thread: an instance is not safe for imports running at the same time.
	public static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
	/**
	 * A single shared instance is enough because DateTimeFormatter is immutable. Between date and
	 * time the pattern accepts a space, a literal T, both or neither, and after the time an
	 * optional space and an optional literal Z.
	 */
	public static final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd[ ]['T']HH:mm:ss[ ]['Z']");
	public static final ThreadLocal<SimpleDateFormat> timeFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss"));
	
	/**
	 * The overloads form a chain, each filling one default: UTF-8 charset, then empty extra
	 * columns and values, then no header mappings, then start row 1.
	 */
	public static void importDataWithHeaderFromFile(Connection conn, String tableName, String filePath, char delimiter,
			String encryptedColumnNames, EncryptionService es)
			throws SQLException, ParseException, DateTimeParseException, IOException {

		importDataWithHeaderFromFile(conn, tableName, filePath, delimiter, encryptedColumnNames, "UTF-8", es);

	}

	public static void importDataWithHeaderFromFile(Connection conn, String tableName, String filePath, char delimiter,
			String encryptedColumnNames, String charset, EncryptionService es)
			throws SQLException, ParseException, DateTimeParseException, IOException {

		importDataWithHeaderFromFile(conn, tableName, filePath, delimiter, encryptedColumnNames, charset, es, "", "");

	}

	public static void importDataWithHeaderFromFile(Connection conn, String tableName, String filePath, char delimiter,
			String encryptedColumnNames, String charset, EncryptionService es, String additionalColumns,
			String additionalValues) throws SQLException, ParseException, DateTimeParseException, IOException {

		importDataWithHeaderFromFile(conn, tableName, filePath, delimiter, encryptedColumnNames, charset, es, additionalColumns,
				additionalValues, Collections.emptyList());

	}

	public static void importDataWithHeaderFromFile(Connection conn, String tableName, String filePath, char delimiter,
			String encryptedColumnNames, String charset, EncryptionService es, String additionalColumns,
			String additionalValues, List<HeaderMapping> headerMappings)
			throws SQLException, ParseException, DateTimeParseException, IOException {

		importDataWithHeaderFromFile(conn, tableName, filePath, delimiter, encryptedColumnNames, charset, es, additionalColumns, additionalValues, headerMappings, 1L);

	}

	/**
	 * Record numbers are 1-based. Records numbered below startRow are skipped, and the first
	 * record not skipped is read as the header. For example, startRow 3 skips records 1 and 2 and
	 * takes record 3 as the header.
	 */
	public static void importDataWithHeaderFromFile(Connection conn, String tableName, String filePath, char delimiter,
			String encryptedColumnNames, String charset, EncryptionService es, String additionalColumns,
			String additionalValues, List<HeaderMapping> headerMappings, Long startRow) throws SQLException, ParseException, DateTimeParseException, IOException {
		
		String[] fileColumns = null;
	    
		List<String> encryptedColumns = new ArrayList<String>();
		if (!StringUtils.isEmpty(encryptedColumnNames)) {
			// Names are split on commas without trimming and later compared with the lowercased
			// header text, so "ssn, name" yields " name", which never matches the header name.
			encryptedColumns = Arrays.asList(encryptedColumnNames.split(","));
		}
	
	    int[] columnTypes = null;
	    boolean[] columnEncryptedFlags = new boolean[0];
	     
	    File csvData = new File(filePath);
		CSVFormat format = CSVFormat.RFC4180.withDelimiter(delimiter);
		
		// An unrecognised product name leaves dbType null, and that null is passed on to every
		// DatabaseUtils call.
		DatabaseType dbType = DatabaseType.getDatabaseTypeFromProductName(conn.getMetaData().getDatabaseProductName()).orElse(null);
		    
		Boolean header = true;
		PreparedStatement ps = null;
		
		// defaultString turns null into an empty string, so split never fails. An empty string
		// still splits into one empty element, which is why the array sizes below test
		// isEmpty(additionalColumns) rather than the array length.
		String[] staticColumns = StringUtils.defaultString(additionalColumns).split(",");
		String[] staticValues = StringUtils.defaultString(additionalValues).split(",");
		
		List<Integer> csvColumnToDBColumn = new ArrayList<>();

		int batchCounter = 0;
	    try (CSVParser parser = CsvHelperUtils.getCSVParser(csvData, Charset.forName(charset), format);) {
	    for (CSVRecord csvRecord : parser) {
	    	if (csvRecord.getRecordNumber() < startRow) {
					continue;
	    	}
	    	List<String> values = new ArrayList<>();
	    	Iterator<String> i = csvRecord.iterator();
	    	if (header) {
	    		while(i.hasNext()) { 
	    			// Header cells are lowercased so that matching ignores the case used in the
	    			// file.
	    			values.add( i.next().toLowerCase());
	    		}
	    		
	    		fileColumns = new String[values.size()];
	    		
	    		
	    		int x = 0;
	            for (String s : values) {
	                fileColumns[x] = s;
	                x++;
	            }
	            
	    		
	    		// With mappings, the allowed names come from the mappings; without them, from the
	    		// table's own columns. A header matches only if its lowercased text appears
	    		// exactly in that list.
	    		String[] dbColumns = !headerMappings.isEmpty() ? HeaderMapping.getAllHeaderNames(headerMappings) : DatabaseUtils.getColumnNames(conn, dbType, tableName);
	            
	            List<String> dbColumnsList = Arrays.asList(dbColumns);
	            
	            // Collects the file positions of matched headers in file order. For example,
	            // headers id, junk, name against table columns id and name give positions 0 and 2.
	            for(int j = 0; j < fileColumns.length; j++) {
	            	if(dbColumnsList.contains(fileColumns[j].toLowerCase())){
	            		csvColumnToDBColumn.add(j);
	            	}
	            }

	    		// Sized for the matched file columns plus the trimmed extra columns, which are
	    		// appended after them in the order given.
	    		String[] matchedColumns = new String[csvColumnToDBColumn.size() + (StringUtils.isEmpty(additionalColumns)  ? 0 : staticColumns.length)];
	    		
	            x = 0;
				for (int j : csvColumnToDBColumn) {
					if (headerMappings.isEmpty()) {
						matchedColumns[x] = values.get(j).toLowerCase();
					} else {
						// With mappings, the INSERT names the mapped database field rather than
						// the file header itself.
						matchedColumns[x] = HeaderMapping.getMappedHeaderFromFileHeader(headerMappings, values.get(j).toLowerCase()).getDatabaseField();
					}
					x++;
				}
				
				if(!StringUtils.isEmpty(additionalColumns)) {
					for(int j = 0; j < staticColumns.length; j++) {
						matchedColumns[x] = staticColumns[j].trim();
						x++;
					}
				}
				LOG.debug("Matched columns: " + Arrays.asList(matchedColumns).toString());
				// The flags are indexed by position among the matched columns, not by file
				// position. In the example above, an encrypted name column sets flag 1. Only the
				// first csvColumnToDBColumn.size() entries are ever set true.
				columnEncryptedFlags = new boolean[fileColumns.length + (StringUtils.isEmpty(additionalColumns)  ? 0 : staticColumns.length)];
				if (!StringUtils.isEmpty(encryptedColumnNames)) {
					for(int j = 0; j < csvColumnToDBColumn.size(); j++) {
						if(encryptedColumns.contains(fileColumns[csvColumnToDBColumn.get(j)])) {
			        		columnEncryptedFlags[j] = true;
			        	}
					}
				}
	            
	            // Types are fetched for matchedColumns in the same order that values are bound in
	            // each row.
	            columnTypes = DatabaseUtils.getColumnTypes(conn, dbType, tableName, matchedColumns);
	            ps = conn.prepareStatement(DatabaseUtils.getInsertSQL(dbType, tableName, matchedColumns));
	    		header = false;

	    	} else {
	    		// Data cells keep their original case; only header cells are lowercased.
	    		while(i.hasNext()) { 
	    			values.add( i.next());
	    		}
	    		
	    		
	    		// Keeps only the cells at the matched positions. If none of those positions exist
	    		// in a record, the record adds nothing to the batch.
	    		values = removeExtraValues(values, csvColumnToDBColumn);
				if (values.size() != 0) {
					if(!StringUtils.isEmpty(additionalValues)) {
						for(int j = 0; j < staticValues.length; j++) {
							// Extra values are appended untrimmed after the file values, lining up
							// with the extra columns at the end of matchedColumns.
							values.add(staticValues[j]);
						}
					}
					// get() fetches the calling thread's own date and time formatters.
					DatabaseUtils.addBatchInsert(ps, values.toArray(new String[values.size()]), columnTypes, columnEncryptedFlags, dateFormat.get(), dateTimeFormat, timeFormat.get(), es);
				}
	    	}
	    	
	    	
	    	
	    	 // The parser's record number also counts skipped and header records, so flushes fall
	    	 // at records 1000, 2000 and so on, whatever startRow is.
	    	 if (parser.getRecordNumber() % 1000 == 0) {
                 batchCounter++;
                 LOG.debug("Executing batch #" + batchCounter);
                 ps.executeBatch();
             }
         }
	    	
	   // Execute left over batch
		batchCounter++;
		LOG.debug("Executing batch #" + batchCounter);
		// Sends whatever was added since the last flush. With 2500 records, batches run at records
		// 1000 and 2000, and this final one carries the last 500.
		ps.executeBatch();

	    } catch (Exception e) {
	    	// Discards the work of this transaction, including batches already executed, before
	    	// the original exception is passed on.
	    	conn.rollback();
	    	throw e;
	    } finally {
	     if (ps != null) {
	       ps.close();
	     }
	    }
		    
	}
	
	 /**
	  * Overloads for files without a header row fill in UTF-8, empty extra columns and values, and
	  * start row 1.
	  */
	 public static void importDataWithColumnNames(Connection conn, String tableName, String filePath,
	                                           char delimiter, String headerValue, String encryptedColumnNames, EncryptionService es)
	            throws SQLException, ParseException, DateTimeParseException,IOException {

	        importDataWithColumnNames(conn, tableName, filePath, delimiter, headerValue, encryptedColumnNames, "UTF-8", es);

	    }

	    public static void importDataWithColumnNames(Connection conn, String tableName, String filePath,
	                                           char delimiter, String headerValue, String encryptedColumnNames, String charset, EncryptionService es)
	            throws SQLException, ParseException, DateTimeParseException, IOException {

	        importDataWithColumnNames(conn, tableName, filePath, delimiter, headerValue, encryptedColumnNames, charset, es, "", "", 1L);

	    }
	    
	    public static void importDataWithColumnNames(Connection conn, String tableName, String filePath,
	            char delimiter, String headerValue, String encryptedColumnNames, String charset, EncryptionService es, String additionalColumns, String additionalValues)
	    		throws SQLException, ParseException, DateTimeParseException, IOException {

	    	importDataWithColumnNames(conn, tableName, filePath, delimiter, headerValue, encryptedColumnNames, charset, es, additionalColumns, additionalValues, 1L);
	    	
	    }

	    /**
	     * Column names come from headerValue, so each record from startRow on is data and none is
	     * read as a header.
	     */
	    public static void importDataWithColumnNames(Connection conn, String tableName, String filePath,
	                                           char delimiter, String headerValue, String encryptedColumnNames, String charset, EncryptionService es, String additionalColumns, String additionalValues, Long startRow)
	            throws SQLException, ParseException, DateTimeParseException, IOException {

	    	DatabaseType dbType = DatabaseType.getDatabaseTypeFromProductName(conn.getMetaData().getDatabaseProductName()).orElse(null);
	 	    int batchCounter = 0;
	    	// Names are neither trimmed nor lowercased. Matching lowercases them for the check,
	    	// but the SQL and the encryption test use them exactly as given.
	    	String[] fileColumns = headerValue.split(",");
	    	String[] staticColumns = StringUtils.defaultString(additionalColumns).split(",");
	    	String[] staticValues = StringUtils.defaultString(additionalValues).split(",");
	    	
	    	String[] dbColumns = DatabaseUtils.getColumnNames(conn, dbType, tableName);
	    	List<Integer> csvColumnToDBColumn = new ArrayList<>();
	    	List<String> dbColumnsList = Arrays.asList(dbColumns);
	    	
	    	
	    	for(int i = 0; i < fileColumns.length; i++) {
            	if(dbColumnsList.contains(fileColumns[i].toLowerCase())){
            		csvColumnToDBColumn.add(i);
            	}
            }
	    	String[] matchingColumns = new String[csvColumnToDBColumn.size() + (StringUtils.isEmpty(additionalColumns)  ? 0 : staticColumns.length)];
	    	int x = 0;
	    	for(int i : csvColumnToDBColumn) {
	    		matchingColumns[x] = fileColumns[i];
	    		x++;
	    	}
	    	
	    	if(!StringUtils.isEmpty(additionalColumns)) {
				for(int j = 0; j < staticColumns.length; j++) {
					matchingColumns[x] = staticColumns[j].trim();
					x++;
				}
			}
	    	LOG.debug("Matching Columns: " + Arrays.asList(matchingColumns).toString());
	    	List<String> encryptedColumns = new ArrayList<String>();
	    	// Flags follow the same indexing as in the header import: by position among the
	    	// matched columns, sized by file columns plus extras.
	    	boolean[] columnEncryptedFlags = new boolean[fileColumns.length + (StringUtils.isEmpty(additionalColumns)  ? 0 : staticColumns.length)];
	    	if(StringUtils.isNotEmpty(encryptedColumnNames)) {
	    		encryptedColumns = Arrays.asList(encryptedColumnNames.split(","));
	        	for(int i = 0; i < csvColumnToDBColumn.size(); i++) {
	        		if(encryptedColumns.contains(fileColumns[csvColumnToDBColumn.get(i)])) {
		        		columnEncryptedFlags[i] = true;
		        	} else {
		        		columnEncryptedFlags[i] = false;
		        	}
	        	}
	        	
	    	}
	    	
	    	 File csvData = new File(filePath);
	 		CSVFormat format = CSVFormat.RFC4180.withDelimiter(delimiter);

	 		PreparedStatement ps = null;

		    try (CSVParser parser = getCSVParser(csvData, Charset.forName(charset), format);) {
		    	
		     // Statement and column types can be prepared before reading, because the columns are
		     // known from headerValue.
		     ps = conn.prepareStatement(DatabaseUtils.getInsertSQL(dbType, tableName, matchingColumns));
		    	 	    
		     int[] columnTypes = DatabaseUtils.getColumnTypes(conn, dbType, tableName, matchingColumns);

		     for (CSVRecord csvRecord : parser) {
		    	 	if (csvRecord.getRecordNumber() < startRow) {
						continue;
		    	 	}

		    	 	List<String> values = new ArrayList<>();
		    	 	Iterator<String> i = csvRecord.iterator();
		         while(i.hasNext()) { values.add( i.next());

		         }


					values = removeExtraValues(values, csvColumnToDBColumn);
					if (values.size() != 0) {
						if(!StringUtils.isEmpty(additionalValues)) {
							for(int j = 0; j < staticValues.length; j++) {
								values.add(staticValues[j]);
							}
						}
						DatabaseUtils.addBatchInsert(ps, values.toArray(new String[values.size()]), columnTypes, columnEncryptedFlags, dateFormat.get(), dateTimeFormat, timeFormat.get(), es);
					}

		         if (parser.getRecordNumber() % 1000 == 0) {
		             batchCounter++;
		             LOG.debug("Executing batch #" + batchCounter);
		             ps.executeBatch();
		         }
		     }
		     // Execute left over batch
		     batchCounter++;
		     LOG.debug("Executing batch #" + batchCounter);
		     ps.executeBatch();

		    } catch (Exception e) {
		    	conn.rollback();
		    	throw e;
		    } finally {
		     if (ps != null) {
		       ps.close();
		     }
		    }
	    	
	    }
	    
	    /**
	     * Returns the values at the given positions, in that order, skipping positions past the
	     * end of the row. Positions are ascending, so a short row loses only trailing values:
	     * positions 0, 2 and 3 over a, b, c give a, c.
	     */
	    private static List<String> removeExtraValues(List<String> values, List<Integer> csvColumnToDBColumn){
	    	List<String> newValues = new ArrayList<>();
	    	for(int i : csvColumnToDBColumn){
	    		if(i < values.size()) {
	    			newValues.add(values.get(i));
	    		}
	    	}
	    	return newValues;
	    }
	 
	     /**
	      * Builds a LOAD DATA LOCAL INFILE statement by string concatenation. It skips the first
	      * file line, expects CRLF line ends, and loads into the listed columnNames. The extra
	      * column values go into the SQL text as given, so string values must carry their own
	      * quotes.
	      */
	     public static void importLoadData(Connection conn, String tableName, String filePath,
	                                       char delimiter, String columnNames, String extraColumnsNames, String extraColumnsValues)
	      throws Exception {

	    	 DatabaseType dbType = DatabaseType.getDatabaseTypeFromProductName(conn.getMetaData().getDatabaseProductName()).orElse(null);
	   
	 	 	String[] extraColumns = null;
	 	    if (StringUtils.isNotEmpty(extraColumnsNames)) {
	 	    	 extraColumns = extraColumnsNames.split(",");
	    	}
	 	   
	 	 	String[] extraColumnsVal = null;
	 	    if (StringUtils.isNotEmpty(extraColumnsValues)) {
	 	    	 extraColumnsVal = extraColumnsValues.split(",");
	 	    }
	 	   
	 	   String extraColumnsStatement = "";
	 	   
	 	   // The SET clause is added only when both names and values are given, and pairs are
	 	   // formed by index. For example, names "a,b" with values "1,2" give " SET a = 1, b = 2".
	 	   if(extraColumns != null && extraColumnsVal != null) {
		 	   extraColumnsStatement = extraColumnsStatement.concat(" SET");
		 	   
			   for(int i = 0; i < extraColumnsVal.length; i++) {
				   extraColumnsStatement = extraColumnsStatement.concat(" " + extraColumns[i] + " = " + extraColumnsVal[i]);
				   if (i < extraColumnsVal.length - 1) {
					   extraColumnsStatement = extraColumnsStatement.concat(",");
				   } 
			   }
	 	   }
	 	   
	 	   
	 	    try (PreparedStatement ps = conn.prepareStatement("LOAD DATA LOCAL INFILE \"" + filePath + "\" INTO TABLE " + tableName + " COLUMNS TERMINATED BY \'" + delimiter + "\'  LINES TERMINATED BY \'\\r\\n\'IGNORE 1 LINES (" + columnNames + ")" + extraColumnsStatement + ";")){
	 	     
	 	   	 // The type is checked after the statement is prepared, so on a non-MySQL database
	 	   	 // prepareStatement still runs, but the exception is thrown before execute.
	 	   	 if(dbType != DatabaseType.MYSQL) {
		   		throw new Exception("This method only work with MySQL databases");
		   	 }
		   LOG.debug("** Excel To Database ** Insert CSV to Database - Query: " + ps.toString());
	 	   ps.execute();

	 	  }
	 	}

	 /**
	  * Returns one list of strings per record, header included, for at most numberOfRows records.
	  * With numberOfRows 2, records 1 and 2 are added and the third iteration breaks. A value of
	  * zero or less gives an empty list.
	  */
	 public static AppianList parseCsvForPreview(TypeService ts, File csvData, String charset,
	         CSVFormat format, int numberOfRows) throws Exception {

	     AppianTypeFactory tf = AppianTypeFactory.newInstance(ts);
	     AppianList resultList = tf.createList(97L);
	     int rowCount = 0;
	     try (CSVParser parser = getCSVParser(csvData, Charset.forName(charset), format);) {
	         for (CSVRecord csvRecord : parser) {
	             rowCount++;
	             if (rowCount > numberOfRows)
	                 break;
	             AppianList rowColumnValues = tf.createList(3L);

	             Iterator<String> i = csvRecord.iterator();
	             while(i.hasNext()) {
	                  rowColumnValues.add(tf.createString(i.next()));
	             }
	             resultList.add(rowColumnValues);
	         }
	     }
	     return resultList;
	 }

	 /**
	  * When the file starts with a UTF-8 byte order mark, the stream is wrapped in BOMInputStream
	  * so the mark does not end up in the first cell. Otherwise the file is parsed directly. The
	  * file is opened twice: once to probe, once to parse.
	  */
	 private static CSVParser getCSVParser(File csvData, Charset charset, CSVFormat format)
	         throws IOException {
	     boolean hasUtf8Bom = hasUtf8Bom(csvData);

	     return hasUtf8Bom ? CSVParser.parse(new BOMInputStream(new FileInputStream(csvData)), charset, format) : CSVParser
	             .parse(csvData, charset, format);
	 }

	 private static boolean hasUtf8Bom(File csvData) throws IOException {
	     byte[] bom = new byte[3];
	     boolean result = false;

	     try (FileInputStream is = new FileInputStream(csvData);) {
	         // A file shorter than three bytes leaves trailing zeros in the buffer, so it cannot
	         // equal the mark and counts as having none.
	         is.read(bom);
	         // Check if bom equals the utf8 BOM in bytes
	         if (Arrays.equals(bom, ByteOrderMark.UTF_8.getBytes())) {
	             LOG.debug("UTF-8 BOM found in file");
	             result = true;
	         }

	     }
	     return result;
	 }
	 
	 /**
	  * Reads only the first record of the document's internal file, as comma-delimited UTF-8,
	  * returning each cell lowercased and trimmed. An empty file gives an empty list.
	  */
	 static List<String> getHeaderNames(ContentService contentService, Long csvDocument)
             throws InvalidContentException, IOException {

         List<String> headerNames = new ArrayList<String>();
         String filePath = contentService.getInternalFilename(csvDocument);
         File csvData = new File(filePath);
         CSVFormat format = CSVFormat.RFC4180.withDelimiter(',');

         try (CSVParser parser = getCSVParser(csvData, StandardCharsets.UTF_8, format);) {
             Iterator<CSVRecord> iterator = parser.iterator();
             if (iterator.hasNext()) {
                 CSVRecord csvRecord = iterator.next();
                 for (String s : csvRecord) {
                     headerNames.add(s.toLowerCase().trim());
                 }
             }
         }

         return headerNames;

     }
}
