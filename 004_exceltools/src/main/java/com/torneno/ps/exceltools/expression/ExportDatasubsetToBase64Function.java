/*
 * Converts a typed data subset into an XLSX workbook and returns it as a Base64 string inside an
 * object with base64Document, error and errorMessage keys. ExcelHelperUtils builds the workbook
 * using the caller's locale, labels and field names. Any exception is logged and reported through
 * the error fields rather than thrown, so callers must check error before using the document.
 */
package com.torneno.ps.exceltools.expression;

import com.torneno.plugins.typetransformer.AppianObject;
import com.torneno.plugins.typetransformer.AppianTypeFactory;
import com.torneno.ps.exceltools.util.ExcelHelperUtils;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import org.apache.commons.io.Charsets;
import org.apache.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@AppianScriptingFunctionsCategory
public class ExportDatasubsetToBase64Function {
	private static final Logger LOG = Logger.getLogger(ExportDatasubsetToBase64Function.class);

	@Function
	public TypedValue ExportDatasubsetToBase64(TypeService ts, ServiceContext sc,
			@Parameter(required = true) TypedValue datasubset, @Parameter(required = true) String[] fieldLabels,
			@Parameter(required = true) String[] fieldNames) {

		AppianTypeFactory tf = AppianTypeFactory.newInstance(ts);
		// The result object is created before the try block so the catch branch can fill the same
		// three keys, giving an empty document and a message.
		AppianObject rs = (AppianObject) tf.createElement(94L);

		try {

			XSSFWorkbook wb = ExcelHelperUtils.convertDataToExcel(ts, sc.getLocale(), datasubset, fieldLabels, fieldNames);
			rs.put("base64Document", tf.createString(writeWorkbookInBase64String(wb)));
			rs.put("error", tf.createBoolean(false));
			rs.put("errorMessage", tf.createString(""));
		} catch (Exception e) {
			LOG.error("Error exporting the datasubset to Excel", e);
			rs.put("base64Document", tf.createString(""));
			rs.put("error", tf.createBoolean(true));
			rs.put("errorMessage", tf.createString("Error exporting the datasubset to Excel: " + e.getMessage()));
		}
		return tf.toTypedValue(rs);
	}

	private String writeWorkbookInBase64String(XSSFWorkbook wb) throws IOException {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Base64.Encoder encoder = Base64.getEncoder();
		OutputStream encoderStream = encoder.wrap(stream);
		wb.write(encoderStream);
		// Closing the encoder stream writes the final Base64 bytes and padding into the byte
		// stream, so it must happen before the bytes are read out.
		encoderStream.close();
		// Base64 output uses only ASCII characters, so decoding the bytes as UTF-8 yields exactly
		// the encoded text.
		return stream.toString(Charsets.UTF_8.name());

	}

}
