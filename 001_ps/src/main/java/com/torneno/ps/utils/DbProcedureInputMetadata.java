/*
 * Describes one stored procedure parameter: its name, whether it is passed in, out or both, and
 * its SQL type code. Instances have no setters and compare by all four fields, so lists of them
 * can be cached and compared as values.
 */
package com.torneno.ps.utils;

import java.util.Objects;

public class DbProcedureInputMetadata {

    private String parameterName;
    private boolean isInput;
    private boolean isOutput;
    /**
     * Holds a java.sql.Types code, or the custom cursor code that the querying strategy
     * substitutes for REF CURSOR.
     */
    private int sqlDataType;

    public DbProcedureInputMetadata(String parameterName, boolean isInput, boolean isOutput, int sqlDataType) {
        this.parameterName = parameterName;
        this.isInput = isInput;
        this.isOutput = isOutput;
        this.sqlDataType = sqlDataType;
    }

    public String getParameterName() {
        return parameterName;
    }

    public int getSqlDataType() {
        return sqlDataType;
    }
    
    public boolean isInput() {
    	return isInput;
    }
    
    public boolean isOutput() {
    	return isOutput;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DbProcedureInputMetadata that = (DbProcedureInputMetadata) o;
        // parameterName is dereferenced here, so it must be non-null for equality checks.
        return isInput == that.isInput &&
                isOutput == that.isOutput &&
                sqlDataType == that.sqlDataType &&
                parameterName.equals(that.parameterName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameterName, isInput, isOutput, sqlDataType);
    }

    @Override
    public String toString() {
        return "DbProcedureParamMetadata{" +
                "parameterName='" + parameterName + '\'' +
                ", isInput=" + isInput +
                ", isOutput=" + isOutput +
                ", sqlDataType=" + sqlDataType +
                '}';
    }

}
