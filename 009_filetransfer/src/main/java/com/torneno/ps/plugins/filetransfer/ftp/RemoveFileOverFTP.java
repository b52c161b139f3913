/*
 * Smart service that deletes one remote file over FTP. It opens a session from the inherited
 * config, removes remoteFilePath and tears the session down in a finally block. Failure is raised
 * as an exception because FTPUtils.remove throws when the server refuses the delete.
 */
package com.torneno.ps.plugins.filetransfer.ftp;

import com.torneno.ps.plugins.filetransfer.AbstractRemoveFileOverProtocol;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

@ConnectivityServices
@Order({ "config", "remoteFilePath" })
public class RemoveFileOverFTP extends AbstractRemoveFileOverProtocol {

	private static final Logger LOG = Logger.getLogger(RemoveFileOverFTP.class);
	
	private static final String PLUGIN_KEY = "SFTPSmartServices.RemoveFileOverFTP";
	private static final Long PORT_NUMBER = new Long(21);
	
	public RemoveFileOverFTP(SmartServiceContext smartServiceCtx, SecureCredentialsStore scs, ContentService cs) {
		super(smartServiceCtx, scs, cs);
	}

	@Override
	public void remove() throws Exception {
		FTPUtils ftpUtil = new FTPUtils(config);

		// The remove below throws if the server refuses, so the service fails instead of ending
		// quietly.
		LOG.debug("Remove Remote File URL : " + remoteFilePath);
		try {
			ftpUtil.remove(remoteFilePath);
		} finally {
			ftpUtil.teardown();
		}
	}
	
	@Override
	public Long portNumber() {
		return PORT_NUMBER;
	}

	@Override
	protected Logger log() {
		return LOG;
	}

	@Override
	protected String pluginKey() {
		return PLUGIN_KEY;
	}
}
