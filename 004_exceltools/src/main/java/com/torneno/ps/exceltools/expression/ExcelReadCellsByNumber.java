/*
 * Exposes an expression function that reads cell values from an Excel document by sheet, column
 * and row numbers. Every argument goes unchanged to ExcelHelperUtils.readCellsByNumbers, and its
 * string array is returned directly.
 */
package com.torneno.ps.exceltools.expression;

import com.torneno.ps.exceltools.util.ExcelHelperUtils;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentDataType;

@ExcelFunctionsCategory
public class ExcelReadCellsByNumber {

	@Function
	public String[] excelReadCellsByNumber(ContentService cs, @Parameter(required = true) @DocumentDataType Long excelDoc,
			@Parameter(required = true) Long[] sheetNumbers, @Parameter(required = true) Long[] columnNumbers,
			@Parameter(required = true) Long[] rowNumbers) {

		return ExcelHelperUtils.readCellsByNumbers(cs, excelDoc, sheetNumbers, columnNumbers, rowNumbers);
	}

}
