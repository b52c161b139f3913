package com.torneno.ps.plugins.filetransfer;

import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Document helpers shared by the transfer utilities and the text utilities: read a document's
 * current version, and create a document (or a new version of one) whose file the caller then
 * writes.
 */
public class AppianUtils {

	private static final Logger LOG = Logger.getLogger(AppianUtils.class);

	public static Document getDocumentFromAppian(ContentService cs, Long documentId) throws Exception {
		Document[] docs = cs.download(documentId, ContentConstants.VERSION_CURRENT, false);

		if (docs.length > 0) {
			LOG.debug("Document : " + docs[0]);
			LOG.debug("Document Id : " + documentId);
			return docs[0];
		} else {
			return null;
		}
	}

	public static String getInternalFilePath(ContentService cs, Document d) throws Exception {
		String path = cs.getInternalFilename(d.getId());
		if (path == null || path.trim().isEmpty()) {
			path = d.getInternalFilename();
		}
		return path;
	}

	/**
	 * A new version of destinationDocument when it is given, else a new document in
	 * destinationFolder. The name is documentName, else the base name of filePath; the extension
	 * comes from filePath. The returned document's internal file is the one the caller fills.
	 */
	public static Document createDocumentInAppian(ContentService cs, String filePath, Long destinationFolder, Long destinationDocument,
			String documentName, String documentDescription) throws Exception {

		String fileName = new File(filePath).getName();
		int dot = fileName.lastIndexOf('.');
		String baseName = dot > 0 ? fileName.substring(0, dot) : fileName;
		String extension = dot > 0 ? fileName.substring(dot + 1) : null;
		String name = documentName != null ? documentName : baseName;

		LOG.debug("File Path : " + filePath);
		LOG.debug("Document Name : " + name);
		LOG.debug("File Extension : " + extension);

		Long documentId;

		if (destinationDocument != null) {
			documentId = destinationDocument;

			Document d = getDocumentFromAppian(cs, documentId);
			d.setName(name);
			d.setExtension(extension);
			d.setDescription(documentDescription);
			cs.createVersion(d, ContentConstants.UNIQUE_NONE);

		} else {
			Document d = new Document(destinationFolder, name, extension);
			d.setDescription(documentDescription);
			d.setState(127);

			documentId = cs.create(d, ContentConstants.UNIQUE_NONE);
		}

		return getDocumentFromAppian(cs, documentId);
	}
}
