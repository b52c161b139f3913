/*
 * Deletes one file on a remote SFTP server as a process step. remove() builds an SFTPUtils from
 * the configured connection and content service, asks it to remove the path and calls teardown in
 * a finally block, so teardown runs even when the removal throws. The logger and plugin-key
 * overrides are protected here, while the port override is public.
 */
package com.torneno.ps.plugins.filetransfer.sftp;

import com.torneno.ps.plugins.filetransfer.AbstractRemoveFileOverProtocol;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

/**
 * Removes a file from a remote SFTP Server
 * 
 */

@ConnectivityServices
@Order({ "config", "remoteFilePath"})
public class RemoveFileOverSFTP extends AbstractRemoveFileOverProtocol {

	private static final Logger LOG = Logger.getLogger(RemoveFileOverSFTP.class);

	private static final String PLUGIN_KEY="SFTPSmartServices.RemoveFileOverSFTP";
	private static final Long PORT_NUMBER=new Long(22);

	
	// Passes the context before the credentials store, the order the base constructor takes.
	public RemoveFileOverSFTP(SecureCredentialsStore scs, SmartServiceContext smartServiceCtx, ContentService cs ){
		super( smartServiceCtx, scs, cs);
	}
	
	@Override
	public void remove() throws Exception {
		
		SFTPUtils sftpUtil = new SFTPUtils(this.config, this.cs);
	
		LOG.debug("Remove Remote File URL : " + this.remoteFilePath);
		try {
			sftpUtil.remove(this.remoteFilePath);
		} finally {
			sftpUtil.teardown();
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
