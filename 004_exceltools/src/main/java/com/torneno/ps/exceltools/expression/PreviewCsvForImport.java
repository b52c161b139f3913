/*
 * Parses the start of a CSV document for preview and returns an object with success, errorMsg and
 * data keys. The document id is resolved to its current version's internal file, an RFC 4180
 * format is built with the chosen delimiter, and row parsing is delegated to
 * CsvHelperUtils.parseCsvForPreview. Lookup and parse failures are logged and reported as success
 * false with a message instead of being thrown.
 */
package com.torneno.ps.exceltools.expression;

import com.torneno.plugins.typetransformer.AppianList;
import com.torneno.plugins.typetransformer.AppianObject;
import com.torneno.plugins.typetransformer.AppianTypeFactory;
import com.torneno.ps.exceltools.util.CsvHelperUtils;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.io.File;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@ExcelFunctionsCategory
public class PreviewCsvForImport {

    private static final Logger LOG = Logger.getLogger(PreviewCsvForImport.class);
    /**
     * Upper bound on the rows requested. For example, a request for 5000 rows is passed on as
     * 1000.
     */
    private static final int MAX_ROWS = 1000;
    private static final String DEFAULT_DELIMITER = ",";
    private static final String DEFAULT_CHARSET = "UTF-8";

    @Function
    public TypedValue previewCsvForImport(ContentService cs, TypeService ts, ServiceContext sc,
        @Parameter(required = true) @DocumentDataType Long document,
        @Parameter(required = true) String delimiter,
        @Parameter(required = true) String charset,
        @Parameter(required = true) Integer numberOfRows) throws Exception {

        // Set up local values and defaults
        if (StringUtils.isEmpty(delimiter)) {
            // A null or empty delimiter falls back to a comma; the charset gets the same treatment
            // just below, with UTF-8.
            delimiter = DEFAULT_DELIMITER;
        }
        if (StringUtils.isEmpty(charset)) {
            charset = DEFAULT_CHARSET;
        }

        AppianTypeFactory tf = AppianTypeFactory.newInstance(ts);
        AppianObject returnValue = (AppianObject) tf.createElement(94L);
        boolean isSuccess = true;
        String errorMsg = null;
        // A list is created up front so the data key still holds a list when loading or parsing
        // fails.
        AppianList resultList = tf.createList(97L);
        String filename = null;
        Long latestVersionContentId = null;

        // numberOfRows is unboxed here, so it must be non-null; values above MAX_ROWS are clamped.
        if (numberOfRows > MAX_ROWS) {
            LOG.debug(String.format("%d rows requested. Limiting to maximum (%d rows)", numberOfRows, MAX_ROWS));
            numberOfRows = MAX_ROWS;
        }

        try {
            LOG.debug(String.format("Loading document with content id %s from Content Service", document));
            latestVersionContentId = cs.getVersionId(document, ContentConstants.VERSION_CURRENT);
            filename = cs.getInternalFilename(latestVersionContentId);
            LOG.debug(String.format("Document content id %s is at location %s", document, filename));

            File csvData = new File(filename);
            // Only the delimiter's first character is used, so ";;" acts as ";". The RFC 4180
            // quoting rules stay in place.
            CSVFormat format = CSVFormat.RFC4180.withDelimiter(delimiter.charAt(0));

            // Parse errors are caught separately so the message names a CSV parse problem rather
            // than a lookup problem; resultList then keeps its initial value.
            try {
                resultList = CsvHelperUtils.parseCsvForPreview(ts, csvData, charset, format, numberOfRows);
                LOG.debug(String.format("Parsed CSV preview from document with id %s ", document));
            } catch (Exception e) {
                isSuccess = false;
                errorMsg = String.format("Failed to parse document with id %s to CSV", document);
                LOG.error(errorMsg, e);
            }

        } catch(InvalidContentException e) {
            isSuccess = false;
            errorMsg = String.format("Document with id %s does not exist", document);
            LOG.error(errorMsg, e);
        } catch(InvalidVersionException e) {
            isSuccess = false;
            errorMsg = String.format("Invalid version of document id %s. Details: %s", document, e.getMessage());
            LOG.error(errorMsg, e);
        } catch(PrivilegeException e) {
            isSuccess = false;
            errorMsg = String.format("Insufficient privilege to load document id %s. Details: %s", document, e.getMessage());
            LOG.error(errorMsg, e);
        } catch(Exception e) {
            isSuccess = false;
            errorMsg = String.format("Exception parsing document id %s. Details: %s", document, e.getMessage());
            LOG.error(errorMsg, e);
        }

        returnValue.put("success", tf.createBoolean(isSuccess));
        returnValue.put("errorMsg", tf.createString(errorMsg));
        returnValue.put("data", resultList);

        return tf.toTypedValue(returnValue);
    }

}
