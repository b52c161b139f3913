/*
 * Pairs one procedure parameter's metadata with the value to bind. The value is taken at
 * construction from either an ActivityClassParameter or a ProcedureInput, and the name, direction
 * and type getters read through to the metadata.
 */
package com.torneno.ps.ss;

import com.torneno.ps.function.ProcedureInput;
import com.torneno.ps.utils.DbProcedureInputMetadata;
import com.torneno.suiteapi.process.ActivityClassParameter;

public class ProcedureParameter{

	private DbProcedureInputMetadata paramMetadata;
	private ActivityClassParameter acp;
	private Object value;
	
	public ProcedureParameter(DbProcedureInputMetadata paramMetadata,ActivityClassParameter acp){
		this.paramMetadata = paramMetadata;
		this.acp = acp;
		
		if (acp != null) {
		    this.value = acp.getValue();
		}
	}
	
	/**
	 * This constructor leaves acp null, so getACP returns null. In either constructor a null
	 * source leaves the value null.
	 */
	public ProcedureParameter(DbProcedureInputMetadata paramMetadata, ProcedureInput input) {
	    this.paramMetadata = paramMetadata;
	    
        if (input != null) {
            this.value = input.getValue();
        }
    }
	
	public String toString() {
		return "[parameterMetadata: {"+ paramMetadata+ "}, " +
				"value: " + value + "]";
	}
	
	public String getParameterName(){
		// paramMetadata must be non-null for this and the other metadata getters to work.
		return paramMetadata.getParameterName();
	}

	public boolean isInput(){
		return paramMetadata.isInput();
	}
	
	public boolean isOutput(){
		return paramMetadata.isOutput();
	}

	public int getSQLDataType(){
		return paramMetadata.getSqlDataType();
	}

	public ActivityClassParameter getACP(){
		return acp;
	}
	
	public Object getValue(){
		return value;
	}
}
