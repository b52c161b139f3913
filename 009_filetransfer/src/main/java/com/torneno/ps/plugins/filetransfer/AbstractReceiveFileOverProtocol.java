/*
 * Downloads one remote file into a document as a smart service. The inputs give the remote path
 * and the destination folder, and optionally an existing document, a name and a description;
 * receive is left to set the document output. run loads credentials into config first and stops
 * with FAILED if that throws. Otherwise it calls receive and sets SUCCESS, or FAILED with the
 * exception message. Errors are logged but never rethrown, so callers must check status.
 */
package com.torneno.ps.plugins.filetransfer;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

public abstract class AbstractReceiveFileOverProtocol extends AbstractActionOverProtocol {

	protected String remoteFilePath;
	protected Long destinationFolder;
	/**
	 * Optional, so it may be null; how it is combined with destinationFolder is decided in
	 * receive.
	 */
	protected Long destinationDocument;
	protected String documentName;
	protected String documentDescription;
	protected Long document;

	@Name("remoteFilePath")
	@Input(required = Required.ALWAYS)
	public void setremoteFilePath(String val) {
		remoteFilePath = val;
	}

	@Name("destinationFolder")
	@FolderDataType
	@Input(required = Required.ALWAYS)
	public void setDestinationFolder(Long val) {
		destinationFolder = val;
	}

	@Name("destinationDocument")
	@DocumentDataType
	@Input(required = Required.OPTIONAL)
	public void setDestinationDocument(Long val) {
		destinationDocument = val;
	}
	
	@Name("documentName")
	@Input(required = Required.OPTIONAL)
	public void setDocumentName(String val) {
		documentName = val;
	}
	
	@Name("documentDescription")
	@Input(required = Required.OPTIONAL)
	public void setDocumentDescription(String val) {
		documentDescription = val;
	}

	@Name("document")
	@DocumentDataType
	public Long getDocument() {
		return document;
	}

	public AbstractReceiveFileOverProtocol( SmartServiceContext smartServiceCtx, SecureCredentialsStore scs, ContentService cs) {
		super(smartServiceCtx, scs, cs);
	}

	public abstract void receive() throws Exception;

	public void run() throws SmartServiceException {
		
		try {
			config.getSecuredCredentials(scs);
		} catch (Exception e) {
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
			// The early return skips receive, so no download is attempted when credentials could
			// not be read.
			return;
		}
		
		try {			
			// status is set only after receive returns normally; if it throws, any outputs it
			// already set are kept as they are.
			receive();
			status = STATUS_SUCCESS;
		} catch (Exception e) {
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
		}
	}

}
