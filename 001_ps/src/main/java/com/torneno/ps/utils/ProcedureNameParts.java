/*
 * Immutable value of the three name parts, made only through the nested builder because the
 * constructor is private. equals and hashCode compare all three parts null-safely. This lets tests
 * compare split results with assertEquals, and lets the parts serve inside the strategy's cache
 * key.
 */
package com.torneno.ps.utils;

import java.util.Objects;

/**
 * The catalog, schema and procedure parts of a stored procedure name; any part may be null.
 */
public final class ProcedureNameParts {
    private final String catalogName;
    private final String schemaName;
    private final String procedureName;

    private ProcedureNameParts(String catalogName, String schemaName, String procedureName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.procedureName = procedureName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getProcedureName() {
        return procedureName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof is equivalent here because the class is
        // final.
        if (o == null || getClass() != o.getClass()) return false;
        ProcedureNameParts that = (ProcedureNameParts) o;
        return Objects.equals(catalogName, that.catalogName) &&
                Objects.equals(schemaName, that.schemaName) &&
                Objects.equals(procedureName, that.procedureName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal parts always hash alike,
        // nulls included.
        return Objects.hash(catalogName, schemaName, procedureName);
    }

    /**
     * Any part left unset stays null. The setters return the builder for chaining, and each build
     * call makes a new instance from the values set so far.
     */
    public static class ProcedureNamePartsBuilder {
        private String catalogName;
        private String schemaName;
        private String procedureName;

        public ProcedureNamePartsBuilder setCatalogName(String catalogName) {
            this.catalogName = catalogName;
            return this;
        }

        public ProcedureNamePartsBuilder setSchemaName(String schemaName) {
            this.schemaName = schemaName;
            return this;
        }

        public ProcedureNamePartsBuilder setProcedureName(String procedureName) {
            this.procedureName = procedureName;
            return this;
        }

        public ProcedureNameParts build() {
            return new ProcedureNameParts(catalogName, schemaName, procedureName);
        }
    }
}
