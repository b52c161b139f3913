/*
 * Exposes an expression function that reads cell values from an Excel document by cell name. All
 * three required arguments and the content service go unchanged to
 * ExcelHelperUtils.readCellsByName, and its string array is returned as is.
 */
package com.torneno.ps.exceltools.expression;

import com.torneno.ps.exceltools.util.ExcelHelperUtils;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentDataType;

@ExcelFunctionsCategory
public class ExcelReadCellsByName {

	@Function
	public String[] excelReadCellsByName(ContentService cs, @Parameter(required = true) @DocumentDataType Long excelDoc,
			@Parameter(required = true) Long[] sheetNumbers, @Parameter(required = true) String[] cellNames)  {

		return ExcelHelperUtils.readCellsByName(cs, excelDoc, sheetNumbers, cellNames);
	}

}
