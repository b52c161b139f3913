/*
 * Lists a remote folder as a smart service. run first loads credentials into config, then calls
 * the subclass's getFolderContents, whose result is exposed through the contents output. An
 * exception from either step is logged and reported as FAILED with its message instead of being
 * rethrown. status becomes SUCCESS only when both steps complete, so callers must read status to
 * detect failure.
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

public abstract class AbstractGetRemoteFolderContentsOverProtocol extends AbstractActionOverProtocol {

	protected String serverRemoteFolder;
	protected FolderContent[] contents;
	
	@Name("serverRemoteFolder")
	@Input(required = Required.ALWAYS)
	public void setServerRemoteFolder(String val) {
		serverRemoteFolder = val;
	}

	@Name("contents")
	public FolderContent[] getContents() {
		return contents;
	}
	
	public AbstractGetRemoteFolderContentsOverProtocol( SmartServiceContext smartServiceCtx, SecureCredentialsStore scs) {
		super(smartServiceCtx, scs);
	}

	public AbstractGetRemoteFolderContentsOverProtocol( SmartServiceContext smartServiceCtx, SecureCredentialsStore scs, ContentService cs) {
		super(smartServiceCtx, scs, cs);
	}

	public abstract void getFolderContents() throws Exception;

	public void run() throws SmartServiceException {

		try {
			config.getSecuredCredentials(scs);
		} catch (Exception e) {
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
			// Returning here means getFolderContents never runs without credentials loaded into
			// config.
			return;
		}

		try {
			getFolderContents();
			status = STATUS_SUCCESS;
		} catch (Exception e) {
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
		}
	}

	/**
	 * Both hooks do nothing, so any check of the folder path has to happen in getFolderContents.
	 */
	@Override
	public void onSave(MessageContainer messages) {}

	@Override
	public void validate(MessageContainer messages) {}	
	
}
