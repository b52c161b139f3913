/*
 * Uploads the document given by sourceDocument to the remote server by calling the subclass's
 * sendFile, after run has loaded credentials into config. The remote path is optional, so sendFile
 * decides the target when it is null. Failures at either step are logged, not thrown, and are
 * visible only through the status and error outputs.
 */
package com.torneno.ps.plugins.filetransfer;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

//This is the skeleton of the class that implements a generic send file operation over a protocol

public abstract class AbstractSendFileOverProtocol extends AbstractActionOverProtocol {

	/**
	 * Optional input, so this may be null; what a null path means is up to sendFile.
	 */
	protected String remoteFilePath;
	protected Long sourceDocument;

	@Name("remoteFilePath")
	@Input(required = Required.OPTIONAL)
	public void setRemoteFilePath(String val) {
		remoteFilePath = val;
	}

	@Name("sourceDocument")
	@DocumentDataType
	@Input(required = Required.ALWAYS)
	public void setSourceDocument(Long val) {
		sourceDocument = val;
	}

	public AbstractSendFileOverProtocol(SmartServiceContext smartServiceCtx, SecureCredentialsStore scs, ContentService cs) {
		
		super(smartServiceCtx, scs, cs);
	}

	public abstract void sendFile() throws Exception;
	
	/**
	 * Both hooks are empty, so no inputs are checked when the node is saved or validated.
	 */
	@Override
	public void onSave(MessageContainer messages) {}

	@Override
	public void validate(MessageContainer messages) {}

	
	/**
	 * Credentials are loaded before sendFile. Status is SUCCESS when sendFile returns, else FAILED
	 * with the exception message.
	 */
	public void run() throws SmartServiceException {

		try {
			config.getSecuredCredentials(scs);
		} catch (Exception e) {
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
			// The early return keeps sendFile from running when credentials failed to load.
			return;
		}
		
		try {			
			sendFile();
			status = STATUS_SUCCESS;
		} catch (Exception e) { 
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
		}
	}

 }
