/*
 * Reads one page of rows from a sheet of an Excel document and returns it as a DataSubset. The
 * document id is first resolved to its current version and that version's internal file. The file
 * is opened as a streaming workbook, using the password if one is given. Paging, column count,
 * locale and blank-row handling are then passed to ExcelHelperUtils.getWorksheetData.
 */
package com.torneno.ps.exceltools.expression;

import com.torneno.plugins.typetransformer.AppianTypeFactory;
import com.torneno.ps.exceltools.util.ExcelHelperUtils;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.type.Type;
import com.torneno.suiteapi.type.TypeService;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;

@ExcelFunctionsCategory
public class PagedReadExcelFileFunction {

	private static final Logger LOG = Logger.getLogger(PagedReadExcelFileFunction.class);

	@Function
	@Type(namespace = "http://www.appian.com/ae/types/2009", name = "DataSubset")
	public DataSubset readExcelSheetPaging(ServiceContext sc, ContentService cs, TypeService ts, @DocumentDataType @Parameter(required = true) Long excelDocument,
			@Parameter(required = true) int sheetNumber, @Parameter(required = true) PagingInfo pagingInfo, @Parameter(required = false) Integer numberOfColumns,
			@Parameter(required = false) String password, @Parameter(required = false) Boolean stopReadingAtFirstBlankRow) throws AppianException {
		// A null column count is passed on as 0; getWorksheetData decides what 0 means.
		if (numberOfColumns == null) {
			numberOfColumns = 0;
		}
		long docId = cs.getVersionId(excelDocument, ContentConstants.VERSION_CURRENT);

		// Blank-row stopping defaults to true when the optional flag is omitted.
		boolean stopAtFirstBlank = true;
		if (stopReadingAtFirstBlankRow != null)
			stopAtFirstBlank = stopReadingAtFirstBlankRow;

		AppianTypeFactory tf = AppianTypeFactory.newInstance(ts);
		// try-with-resources closes the workbook once the page is built, even if reading fails.
		// Any exception is logged and rethrown wrapped in AppianException.
		try (Workbook wb = ExcelHelperUtils.getStreamingWorkbook(cs.getInternalFilename(docId), password);) {
			return ExcelHelperUtils.getWorksheetData(wb, sheetNumber, pagingInfo, numberOfColumns, tf, sc.getLocale(), stopAtFirstBlank);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new AppianException(e);
		}
	}

}
