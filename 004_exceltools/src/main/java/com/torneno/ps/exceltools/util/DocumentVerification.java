/*
 * Checks whether the current version of a stored xlsx or csv document carries an expected set of
 * header names, and reports the outcome as a dictionary typed value. performDocumentVerification
 * resolves the file's version, validates the extension and input, reads headers through
 * ExcelHelperUtils or CsvHelperUtils, then sorts them into matched, missing and additional lists.
 * generateListOfHeaderMappings turns the expected names into HeaderMapping entries for the xlsx
 * reader and for HeaderMapping.getAllHeaderNames. Exceptions do not escape; they set success to
 * false and an error message in the same dictionary shape.
 */
package com.torneno.ps.exceltools.util;

import com.torneno.plugins.typetransformer.AppianList;
import com.torneno.plugins.typetransformer.AppianObject;
import com.torneno.plugins.typetransformer.AppianTypeFactory;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/*
 * This class performs validate checks on a file within Appian Content.
 */
public class DocumentVerification {
    private static final Logger LOG = Logger.getLogger(DocumentVerification.class);

    /**
     * Returns the same dictionary shape on success and failure; when a check or lookup fails
     * before headers are read, the lists stay empty and percentageMatched stays 0.0.
     */
    public static TypedValue performDocumentVerification(
        ContentService contentService,
        TypeService typeService,
        Long document,
        String[] expectedHeaders,
        Integer sheetNumber
    ) {
        AppianTypeFactory tf = AppianTypeFactory.newInstance(typeService);
        AppianObject dictionary = (AppianObject)tf.createElement(94L);
        // The three lists are created up front so that an early failure still returns them, empty,
        // instead of leaving the keys out.
        AppianList matchedHeaders = tf.createList(3L);
        AppianList headersNotMatched = tf.createList(3L);
        AppianList additionalHeaders = tf.createList(3L);
        double percentage = 0.0;
        boolean isSuccess = true;
        String errorMsg = null;
        String extension = null;
        String filePath = null;
        Long latestVersionContentId = null;
        List<String> headersFound = new ArrayList<>();

        // A null sheet index falls back to the first sheet, index 0; the csv path never uses it.
        sheetNumber = sheetNumber == null ? 0 : sheetNumber;

        try {
            latestVersionContentId = contentService.getVersionId(document, ContentConstants.VERSION_CURRENT);
            filePath = contentService.getInternalFilename(latestVersionContentId);
            // The extension is the text after the last dot and is compared case-sensitively below,
            // so a file ending in .XLSX is rejected as neither xlsx nor csv.
            extension = FilenameUtils.getExtension(filePath);

            // Validate provided values and extension
            if (!(extension.equals("xlsx") || extension.equals("csv"))) {
                isSuccess = false;
                errorMsg = String.format(
                    "Document must be an xlsx or csv, instead received %s",
                    extension
                );
            } else if (expectedHeaders.length == 0 || expectedHeaders[0].equals("")) {
                // Only the first element is tested for being empty; empty names later in the array
                // still pass through as expected headers.
                isSuccess = false;
                errorMsg = "At least one expected header value must be provided";
            }

            if (isSuccess) {
                // Build header mappings from the expected headers
                List<HeaderMapping> headerMappings = generateListOfHeaderMappings(expectedHeaders);

                if (extension.equals("xlsx")) {
                    headersFound = ExcelHelperUtils.getHeaderNames(contentService, headerMappings, document, sheetNumber);
                } else {
                    // The csv reader receives neither the header mappings nor the sheet index.
                    headersFound = CsvHelperUtils.getHeaderNames(contentService, document);
                }

                // Strip mappings down to just expected headers
                final String[] cleanedExpectedHeaders = HeaderMapping.getAllHeaderNames(headerMappings);

                // Iterate through headers
                for (String header: headersFound) {
                    // If header is in list of expected headers, add to matched headers
                    if (Arrays.asList(cleanedExpectedHeaders).contains(header)) {
                        // Runs once per occurrence in headersFound, so a header repeated in the
                        // file is added to matched or additional once per repeat.
                        matchedHeaders.add(tf.createString(header));
                    } else {
                        // If not in list of expected headers, add to additional headers
                        additionalHeaders.add(tf.createString(header));
                    }
                }

                // Iterate through expected headers
                for (String expectedHeader: cleanedExpectedHeaders) {
                    // If the expected header is not in list of headers found, add to headersNotMatched
                    if (!headersFound.contains(expectedHeader)) {
                        headersNotMatched.add(tf.createString(expectedHeader));
                    }
                }
                // Divides by the raw expectedHeaders length, not the cleaned array; for example 3
                // matches against 4 expected headers gives 3 / 4 * 100 = 75.0.
                percentage = ((double) matchedHeaders.size() / expectedHeaders.length) * 100;
            }
        } catch (InvalidContentException ice) {
            isSuccess = false;
            errorMsg = String.format("Document with id %s does not exist", document);
            LOG.error(errorMsg, ice);
        } catch(InvalidVersionException ive) {
            isSuccess = false;
            errorMsg = String.format("Invalid version of document id %s. Details: %s", document, ive.getMessage());
            LOG.error(errorMsg, ive);
        } catch (PrivilegeException pe) {
            isSuccess = false;
            errorMsg = String.format("Insufficient privilege to load document id %s. Details: %s", document, pe.getMessage());
            LOG.error(errorMsg, pe);
        } catch(Exception e) {
            // Catches whatever the narrower handlers miss, including failures inside the header
            // readers, so the method still returns a dictionary.
            isSuccess = false;
            errorMsg = String.format("Exception parsing document id %s. Details: %s", document, e.getMessage());
            LOG.error(errorMsg, e);
        }

        // Filled after the try block so every path, successful or not, returns the same seven
        // keys; errorMsg is still null when no check failed.
        dictionary.put("success", tf.createBoolean(isSuccess));
        dictionary.put("errorMsg", tf.createString(errorMsg));
        dictionary.put("matchedHeaders", matchedHeaders);
        dictionary.put("headersNotMatched", headersNotMatched);
        dictionary.put("additionalHeaders", additionalHeaders);
        dictionary.put("numberOfMatchedHeaders", tf.createDouble((double) matchedHeaders.size()));
        dictionary.put("percentageMatched", tf.createDouble(percentage));

        return tf.toTypedValue(dictionary);
    }

    /**
     * This helper method generates a list of header mapping based off header names
     * @param headerNames - Array of header names
     * @return A list of HeaderMapping Objects
     */
    private static List<HeaderMapping> generateListOfHeaderMappings(String[] headerNames) {
        List<HeaderMapping> mappings = new ArrayList<>();
        // Pairs each name with an empty string, keeping input order; empty or repeated names are
        // not filtered out.
        for (String headerName: headerNames) {
            // Header name paired with an empty mapping
            HeaderMapping headerMapping = new HeaderMapping(headerName,"");
            mappings.add(headerMapping);
        }
        return mappings;
    }
}
