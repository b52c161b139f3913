/*
 * Returns a new random version 4 UUID string, 36 characters with hyphens, on each call.
 */
package com.torneno.ps.plugins.contenttools.functions;

import com.torneno.ps.plugins.contenttools.ContentToolsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;

import java.util.UUID;

@ContentToolsCategory
public class GenerateUuid 
{
    @Function
    public String generateUuid(@Parameter(required=false) String seed) {
        return UUID.randomUUID().toString();      
    }
}
