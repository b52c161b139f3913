/*
 * Deletes a remote file as a smart service. run loads credentials into config, then calls the
 * subclass's remove. status becomes SUCCESS only when both steps complete; otherwise it is FAILED,
 * with the message of the exception, which is logged and not rethrown.
 */
package com.torneno.ps.plugins.filetransfer;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

public abstract class AbstractRemoveFileOverProtocol extends AbstractActionOverProtocol {
	
	protected String remoteFilePath;

	@Name("remoteFilePath")
	@Input(required = Required.ALWAYS)
	public void setRemoteFilePath(String val) {
		remoteFilePath = val;
	}

	public AbstractRemoveFileOverProtocol(SmartServiceContext smartServiceCtx, SecureCredentialsStore scs, ContentService cs) {
		
		super(smartServiceCtx, scs, cs);
	}

	public abstract void remove() throws Exception;

	public void run() throws SmartServiceException {
		
		try {
			config.getSecuredCredentials(scs);
		} catch (Exception e) {
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
			// The early return means remove never runs when credentials could not be loaded.
			return;
		}
		
		try {			
			remove();
			status = STATUS_SUCCESS;
		} catch (Exception e) { 
			log().error(e);
			status = STATUS_FAILED;
			error = e.getMessage();
		}
		
	}

}
