/*
 * Holds the state that all the file-transfer smart services share: the Config input, the injected
 * context and credential store, an optional content service, and the status and error outputs that
 * each subclass's run method fills. Subclasses supply the plugin key, the port number and the
 * logger used when reporting failures. Credentials are not loaded here; each run loads them into
 * config before it does the protocol work.
 */
package com.torneno.ps.plugins.filetransfer;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

public abstract class AbstractActionOverProtocol extends AppianSmartService {

	protected final SmartServiceContext smartServiceCtx;
	protected final SecureCredentialsStore scs;
	protected final ContentService cs;

	protected abstract String pluginKey();
	public abstract Long portNumber();
	protected abstract Logger log();

	/**
	 * Starts as an empty Config so the field is not null before the framework calls setConfig.
	 */
	protected Config config = new Config();
	protected String status;
	protected String error;

	protected String STATUS_SUCCESS = "SUCCESS";
	protected String STATUS_FAILED = "FAILED";
	protected String STATUS_FILE_NOT_FOUND = "FILE NOT FOUND";
	
	@Name("config")
	@Input(required = Required.ALWAYS)
	public void setConfig(Config val) {
		config = val;
	}

	@Name("status")
	public String getStatus() {
		return status;
	}

	@Name("error")
	public String getError() {
		return error;
	}

	public AbstractActionOverProtocol( SmartServiceContext smartServiceCtx, SecureCredentialsStore scs) {
		this.smartServiceCtx = smartServiceCtx;
		this.scs = scs;
		// With this constructor cs stays null, so subclasses built through it cannot use the
		// content service.
		this.cs = null;
	}

	public AbstractActionOverProtocol( SmartServiceContext smartServiceCtx, SecureCredentialsStore scs, ContentService cs) {

		this.smartServiceCtx = smartServiceCtx;
		this.scs = scs;
		this.cs = cs;
	}


}
