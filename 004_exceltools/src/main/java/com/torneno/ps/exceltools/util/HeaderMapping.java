/*
 * Pairs a spreadsheet column header, kept trimmed and lower-cased, with a database field and a
 * statement index; static helpers list mappings as parallel arrays and find one by normalizing a
 * raw file header the same way.
 */
package com.torneno.ps.exceltools.util;

import java.util.ArrayList;
import java.util.List;

public class HeaderMapping {
    private String header;
    private String databaseField;
    /**
     * Stays 0 until setSqlStatementIndex is called, since the constructor does not set it.
     */
    private int sqlStatementIndex;

    public HeaderMapping(String header, String databaseField){
        this.header = cleanHeader(header);
        this.databaseField = databaseField;
    }

    public static String cleanHeader(String header) {
        // "  Customer Name " becomes "customer name"; a null header throws NullPointerException.
        return header.trim().toLowerCase();
    }

    /**
     * Keeps list order, so index i here matches index i from getAllDatabaseFields for the same
     * list.
     */
    public static String[] getAllHeaderNames(List<HeaderMapping> headerMappings) {
        List<String> headerMappingNames = new ArrayList<String>();

        for (HeaderMapping headerMapping : headerMappings) {
            headerMappingNames.add(headerMapping.getHeader());
        }
        return headerMappingNames.toArray(new String[0]);
    }

    public static String[] getAllDatabaseFields(List<HeaderMapping> headerMappings) {
        List<String> headerMappingDatabaseFields = new ArrayList<String>();

        for (HeaderMapping headerMapping : headerMappings) {
            headerMappingDatabaseFields.add(headerMapping.getDatabaseField());
        }
        return headerMappingDatabaseFields.toArray(new String[0]);
    }

    public static HeaderMapping getMappedHeaderFromFileHeader(List<HeaderMapping> headerMappings, String header) {
        for (HeaderMapping headerMapping : headerMappings) {
            // The first match in list order wins, so duplicate headers after it are never
            // returned.
            if (headerMapping.getHeader().equals(header.trim().toLowerCase())) {
                return headerMapping;
            }
        }
        return null;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        // Stores the value without cleanHeader, so lookups find it only if it is already trimmed
        // and lower-case.
        this.header = header;
    }

    public String getDatabaseField() {
        return databaseField;
    }

    public void setDatabaseField(String databaseField) {
        this.databaseField = databaseField;
    }

    public int getSqlStatementIndex() {
        return sqlStatementIndex;
    }

    public void setSqlStatementIndex(int sqlStatementIndex) {
        this.sqlStatementIndex = sqlStatementIndex;
    }
}
