/*
 * Exposes header checking of a stored document as an expression function. It passes the document
 * id, the expected header names and the optional sheet number straight to
 * DocumentVerification.performDocumentVerification and returns its result unchanged.
 */
package com.torneno.ps.exceltools.expression;

import com.torneno.ps.exceltools.util.DocumentVerification;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

@ExcelFunctionsCategory
public class ValidateDocumentHeaders {

  @Function
  public TypedValue validateDocumentHeaders(ContentService cs, TypeService ts,
      @Parameter(required = true) @DocumentDataType Long document,
      @Parameter(required = true) String[] expectedHeaders, @Parameter(required = false) Integer sheetNumber) {

    return DocumentVerification.performDocumentVerification(cs, ts, document, expectedHeaders, sheetNumber);
  }

}
