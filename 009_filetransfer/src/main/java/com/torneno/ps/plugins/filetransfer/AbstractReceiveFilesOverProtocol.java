/*
 * Downloads the files of a remote folder into a destination folder as a smart service, exposing
 * the created documents through the documents output. run loads credentials into config, then
 * calls the subclass's receives, setting SUCCESS on a normal return and FAILED otherwise. The
 * errors output is built from errorMessages, not from the error field that run sets on failure.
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

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractReceiveFilesOverProtocol extends AbstractActionOverProtocol {

	protected String remoteFolderPath;
	protected Long destinationFolder;
	protected Long[] files;
	protected Long[] documents;
	/**
	 * Starts empty, so errors is an empty string when nothing is added; for example, messages "a"
	 * and "b" produce "a\nb".
	 */
	protected List<String> errorMessages = new ArrayList<String>();
	
	@Name("remoteFolderPath")
	@Input(required = Required.ALWAYS)
	public void setRemoteFolderPath(String val) {
		remoteFolderPath = val;
	}

	@Name("destinationFolder")
	@FolderDataType
	@Input(required = Required.ALWAYS)
	public void setDestinationFolder(Long val) {
		destinationFolder = val;
	}

	@Name("documents")
	@DocumentDataType
	public Long[] getDocuments() {
		return documents;
	}

	@Override
	@Name("errors")
	public String getError() {
		return String.join("\n", errorMessages);
	}	
	
	public AbstractReceiveFilesOverProtocol( SmartServiceContext smartServiceCtx, SecureCredentialsStore scs, ContentService cs) {
		super(smartServiceCtx, scs, cs);
	}

	public abstract void receives() throws Exception;

	
	public void run() throws SmartServiceException {
		
		try {
			config.getSecuredCredentials(scs);
		} catch (Exception e) {
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
			// Returning here skips receives when credentials could not be read.
			return;
		}
		
		try {	
			receives();
			status = STATUS_SUCCESS;
		} catch (Exception e) {
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
		}
	}
}
