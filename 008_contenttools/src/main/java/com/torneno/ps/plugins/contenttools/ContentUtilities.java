/*
 * Turns content objects into readable text for debugging, creates and fetches documents through a
 * ContentService, and checks inputs. getContentObjectDetails builds one summary line from a
 * current and an original version, using getContentObjectType, getContentObjectStateName and
 * getFileSystemName to fill in parts of it. getRevisionHistory reads every version page by page
 * into one string. All methods are static and share only the logger, so no call order is needed.
 */
package com.torneno.ps.plugins.contenttools;

import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class ContentUtilities {

	/* [Logging] */
	private static final Logger LOG = Logger.getLogger(ContentUtilities.class);

	public static final String NOT_FOUND_BY_UUID_MSG = "No object with this UUID has been found";
	public static final String NOT_FOUND_BY_ID_MSG = "No object with this ID has been found";
	public static final String NOT_FOUND_BY_NAME_MSG = "No object with this INTERNAL FILE NAME has been found";

	/**
	 * Values for the isReturnOnlyUUIDNotId argument of getContentObjectDetails: true gives only
	 * the UUID and null gives both UUID and Id; false, which has no constant, gives only the Id.
	 */
	public static final Boolean RETURN_UUID_BUT_NOT_ID = true;
	public static final Boolean RETURN_UUID_AND_ID = null;
	/**
	 * Added to getNumberOfVersions to form the reported latest version, so an object reporting 2
	 * versions prints "Latest version: 3".
	 */
	private static final int CURRENT_VERSION_OFFSET = 1;
	
	/*
	 * Appian COLUMN_TYPE returns one of these integers,
	 * this will return a readable text name to use for debugging
	 */
	public static String getContentObjectType(int type) {
		// A type not listed below leaves this empty, so the details string then shows an empty
		// type part.
		String res = "";
		switch (type) {

		case 1:
			res = "Type: Document";
			break;

		case 2:
			res = "Type: Folder";
			break;

		case 4:
			res = "Type: Personal Knowledge Center";
			break;

		case 8:
			res = "Type: Knowledge Center";
			break;

		case 16:
			res = "Type: Community";
			break;

		case 32:
			res = "Type: Rule or Constant";
			break;

		case 64:
			res = "Type: Application or Data Store";
			break;
		}

		return res;
	}

	/**
	 * The creator and creation time come from the original version, while every other field,
	 * including the internal file name, comes from the current version.
	 */
	public static String getContentObjectDetails(ContentService cs, Content contentCurrentVersion, Content contentOriginalVersion, Boolean isReturnOnlyUUIDNotId)
			throws InvalidContentException {

		String identifier = "";
		// A Boolean is used so that null can select both identifiers rather than one.
		if (isReturnOnlyUUIDNotId != null) {
			identifier = (isReturnOnlyUUIDNotId ? (", UUID: " + contentCurrentVersion.getUuid()) : (", Id: " + contentCurrentVersion.getId()));
		} else {
			identifier = (", UUID: " + contentCurrentVersion.getUuid() + ", Id: " + contentCurrentVersion.getId());
		}

		return "Content Object [" + "Name: " + contentCurrentVersion.getDisplayName() + identifier + ", Parent: "
				+ contentCurrentVersion.getParentName() + ", Parent Id: " + contentCurrentVersion.getParent() + ", "
				+ getContentObjectType(contentCurrentVersion.getType()) + ", Created by: " + contentOriginalVersion.getCreator() + ", Created on: "
				+ contentOriginalVersion.getCreatedTimestamp() + ", Last updated by: " + contentCurrentVersion.getCreator() + ", Last updated on: "
				+ contentCurrentVersion.getUpdatedTimestamp() + ", Latest version: "
				+ (contentCurrentVersion.getNumberOfVersions() + CURRENT_VERSION_OFFSET) + ", State: "
				+ getContentObjectStateName(contentCurrentVersion.getState()) + ", Internal file name: "
				+ getFileSystemName(cs, contentCurrentVersion.getId(), contentCurrentVersion.getVersionId()) + "]";

	}

	/**
	 * Produces a header row and then one bracketed row per version, in ascending id order, reading
	 * pages of 100 until a page comes back empty. With 250 versions it reads offsets 0, 100 and
	 * 200, and the request at 300 returns nothing and ends the loop.
	 */
	public static String getRevisionHistory(ContentService cs, Long id) throws Exception {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("[ Version Id, Date Created, Date Updated, Size (Bytes), Author], ");

		int offset = 0;
		int pageSize = 100;

		ResultPage rp = cs.getAllVersionsPaging(id, offset, pageSize, ContentConstants.COLUMN_ID, Constants.SORT_ORDER_ASCENDING);

		// A null or empty result ends the loop, so content with no versions yields only the header
		// row.
		while (rp.getResults() != null && rp.getResults().length > 0) {

			Content[] contentArray = (Content[]) rp.getResults();

			for (Content content : contentArray) {
				Object data;
				long size = 0;

				// A constant's size is that of its value in text. Rules other than freeform
				// rules, and all other content, report a size of 0.
				if (content instanceof Constant) {
					data = ((Constant) content).getTypedValue().getValue();
					String constantValue = String.valueOf(data);
					// Size counts UTF-8 bytes rather than characters, so a value of "é" reports 2.
					byte[] utf8Bytes = constantValue.getBytes("UTF-8");
					size = utf8Bytes.length;
				} else { // Else if is Rule
					if (content instanceof FreeformRule) {
						String ruleDef = ((FreeformRule) content).getDefinition();
						byte[] utf8Bytes = ruleDef.getBytes("UTF-8");
						size = utf8Bytes.length;
					}
				}

				strBuilder.append("[ ").append(content.getVersionId()).append(", ");
				strBuilder.append(content.getCreatedTimestamp()).append(", ");
				strBuilder.append(content.getUpdatedTimestamp()).append(", ");

				strBuilder.append(size).append(", ");
				strBuilder.append(content.getCreator()).append("], ");
			}

			// The offset moves by a whole page so that the next request starts after the rows just
			// read.
			offset += pageSize;
			rp = cs.getAllVersionsPaging(id, offset, pageSize, ContentConstants.COLUMN_ID, Constants.SORT_ORDER_ASCENDING);
		}

		return strBuilder.toString();
	}

	/**
	 * Loads the given version as a Document and joins its file system id and extension with a dot.
	 * Any exception, including a ClassCastException when the version is not a document, returns
	 * "N/A".
	 */
	private static String getFileSystemName(ContentService cs, Long id, int versionId) {
		String fileSystemName;
		Document doc;
		try {
			doc = (Document) cs.getVersion(id, versionId);

			fileSystemName = doc.getFileSystemId() + "." + doc.getExtension();

			if ((fileSystemName != null) && (!fileSystemName.isEmpty())) {
				return fileSystemName;
			} else {
				return new String("N/A");
			}
		} catch (Exception e) {
			return new String("N/A");
		}

	}

	/**
	 * A state not listed below is returned as its decimal number, so 3 gives "3".
	 */
	private static String getContentObjectStateName(int state) {
		String res = "";
		switch (state) {
		case 1:
			res = new String("Inactive Pending Approval");
			break;

		case 2:
			res = new String("Inactive Rejected");
			break;

		case 127:
			res = new String("Invactive Published");
			break;

		case 128:
			res = new String("Active");
			break;

		case 129:
			res = new String("Active Pending Approval");
			break;

		case 130:
			res = new String("Active Rejected");
			break;

		case 255:
			res = new String("Active Published");
			break;

		default:
			res = new String(state + "");
			break;
		}

		return res;
	}

	/*
	 * Create a placeholder in Appian for a document.
	 */
	public static Document createDocumentInAppian(ContentService cs, String fileName, String fileExtension, Long destinationFolder, String documentName,
			String documentDescription) throws Exception {
		// Builds a Document in the destination folder, sets its description and state, and creates
		// it with UNIQUE_NONE. The returned object is the one passed to create, with the new id
		// set on it.
		LOG.debug("File Name : " + fileName);
		LOG.debug("File Extension : " + fileExtension);
		Document d = null;
		Long documentId = null;

		d = new Document(destinationFolder, fileName, fileExtension);
		d.setDescription(documentDescription);
		d.setState(127);
		documentId = cs.create(d, ContentConstants.UNIQUE_NONE);
		// The id from create is copied onto the object so callers can use the returned Document to
		// refer to the stored content.
		d.setId(documentId);
		return d;
	}

	/*
	 * Get a document from Appian
	 */
	public static Document getDocumentFromAppian(ContentService cs, Long documentId) throws Exception {
		// Downloads the current version and returns the first element of the result, or null when
		// the array is empty.
		Document[] docs = (Document[]) cs.download(documentId, ContentConstants.VERSION_CURRENT, false);
		if (docs.length > 0) {
			LOG.debug("Document size in k : " + docs[0].getSizeInKB());
			LOG.debug("Document : " + docs[0]);
			LOG.debug("Document Id : " + documentId);
			return docs[0];
		}

		return null;
	}

	/**
	 * The limit is measured by String.length(), so it counts UTF-16 code units rather than bytes.
	 */
	private final static int MAX_INPUT_LENGTH = 500;

	/**
	 * Check the length of the passed in string and throw a runtime exception if
	 * the string is too long.
	 *
	 * @param parameter
	 *            - String value to be checked
	 */
	public static void performLengthValidation(String parameter) {

		// Null and empty strings pass without any check.
		if ((parameter != null) && (!parameter.isEmpty())) {
			int paramLength = parameter.length();

			// A string of exactly 500 characters passes, and one of 501 throws an
			// AppianRuntimeException carrying the message.
			if (paramLength > MAX_INPUT_LENGTH) {

				String errorMessage = String.format("Value to convert must not be longer than %d characters. Received %d characters.",
												MAX_INPUT_LENGTH, paramLength);

				LOG.error(errorMessage);
				throw new AppianRuntimeException(ErrorCode.EE_SYNTAX_ERROR, new Object[] { errorMessage });
			}
		}
	}

	/**
	 * Returns true as soon as any element of arrayValues is equal, by equals, to an element of
	 * arrayToCheck. An empty arrayValues always gives false.
	 */
	public static boolean containsCommonElements(Long[] arrayValues, Long[] arrayToCheck) {

		for (Long element1 : arrayValues) {
			if (Arrays.asList(arrayToCheck).contains(element1)) {
				return true;
			}
		}

		return false;

	}

}
