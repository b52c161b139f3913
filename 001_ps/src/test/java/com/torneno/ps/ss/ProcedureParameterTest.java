/*
 * Checks that a ProcedureParameter takes its name and SQL type from the metadata and its value
 * from either an ActivityClassParameter, which it keeps, or a ProcedureInput, in which case getACP
 * is null.
 */
package com.torneno.ps.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torneno.ps.function.ProcedureInput;
import com.torneno.ps.utils.DbProcedureInputMetadata;
import com.torneno.suiteapi.process.ActivityClassParameter;

import java.sql.Types;

import org.junit.Test;

public class ProcedureParameterTest {

    @Test
    public void pairsMetadataWithTheValueToBind() {
        // Arguments are name, input flag, output flag and SQL type; this describes an input-only
        // INTEGER parameter.
        DbProcedureInputMetadata meta = new DbProcedureInputMetadata("p_id", true, false, Types.INTEGER);
        ActivityClassParameter acp = new ActivityClassParameter("id", 7);
        ProcedureParameter fromAcp = new ProcedureParameter(meta, acp);
        assertEquals(7, fromAcp.getValue());
        assertEquals(acp, fromAcp.getACP());
        assertEquals("p_id", fromAcp.getParameterName());

        ProcedureParameter fromInput = new ProcedureParameter(meta, new ProcedureInput("x"));
        assertEquals("x", fromInput.getValue());
        assertNull(fromInput.getACP());
        assertEquals(Types.INTEGER, fromInput.getSQLDataType());
    }
}
