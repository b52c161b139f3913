package com.torneno.ps.function;

/**
 * A value given to a stored procedure's input parameter.
 */
public class ProcedureInput {
    private final Object value;

    public ProcedureInput(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
