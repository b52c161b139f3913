/*
 * Checked exception for a procedure column that can't be mapped; its message names the column and
 * its numeric type code.
 */
package com.torneno.ps.exceptions;

public class InvalidParameterException extends Exception {
    private final String message;
    
    public InvalidParameterException(String columnName, int columnType) {
        message = "Unsupported input for the procedure. Column type: "+columnType+". Column name: " + columnName;  
    }

    @Override
    public String getMessage() {
        return message;
    }

}
