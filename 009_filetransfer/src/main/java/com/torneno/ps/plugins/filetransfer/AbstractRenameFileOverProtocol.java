/*
 * Renames a remote file from oldRemoteFilePath to newRemoteFilePath, both required inputs, by
 * calling the subclass's rename. run loads credentials into config first and returns FAILED if
 * that throws. A rename exception is logged and turned into FAILED with its message rather than
 * rethrown, and SUCCESS is set only when rename returns normally.
 */
package com.torneno.ps.plugins.filetransfer;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

//This is the skeleton of the class that implements a generic rename file operation over a protocol

public abstract class AbstractRenameFileOverProtocol extends AbstractActionOverProtocol {

	protected String oldRemoteFilePath;
	protected String newRemoteFilePath;

	@Name("oldRemoteFilePath")
	@Input(required = Required.ALWAYS)
	public void setOldRemoteFilePath(String val) {
		oldRemoteFilePath = val;
	}

	@Name("newRemoteFilePath")
	@Input(required = Required.ALWAYS)
	public void setNewRemoteFilePath(String val) {
		newRemoteFilePath = val;
	}

	/**
	 * Both hooks do nothing, so any check that the two paths differ or are valid has to happen in
	 * rename.
	 */
	@Override
	public void onSave(MessageContainer messages) {}

	@Override
	public void validate(MessageContainer messages) {}


	public AbstractRenameFileOverProtocol(	SmartServiceContext smartServiceCtx, SecureCredentialsStore scs, ContentService cs) {
		
		super(smartServiceCtx, scs, cs);
	}

	public abstract void rename() throws Exception;
	
	public void run() throws SmartServiceException {

		try {
			config.getSecuredCredentials(scs);
		} catch (Exception e) {
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
			// The early return keeps rename from running without credentials loaded.
			return;
		}
		
		try {			
			rename();
			status = STATUS_SUCCESS;
		} catch (Exception e) { 
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
		}
	}

}
