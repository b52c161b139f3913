/*
 * Renames one file on a remote SFTP server as a process step. rename() builds an SFTPUtils from
 * the configured connection and content service, passes it the old and new paths and calls
 * teardown in a finally block, so teardown runs even when the rename throws. The other overrides
 * supply the plugin key, port and logger to the base class.
 */
package com.torneno.ps.plugins.filetransfer.sftp;

import com.torneno.ps.plugins.filetransfer.AbstractRenameFileOverProtocol;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

/**
 * Renames file from SFTP Server.
 * 
 */
@ConnectivityServices
@Order({ "config", "oldRemoteFilePath", "newRemoteFilePath" })
public class RenameFileOverSFTP extends AbstractRenameFileOverProtocol {

	private static final Logger LOG = Logger
			.getLogger(RenameFileOverSFTP.class);
	private static final String PLUGIN_KEY="SFTPSmartServices.RenameFileOverSFTP";
	// Port 22 is the standard SSH port, the same value the other step classes here return.
	private static final Long PORT_NUMBER=new Long(22);

	public RenameFileOverSFTP(SecureCredentialsStore scs,SmartServiceContext smartServiceCtx, ContentService cs) {
		super(smartServiceCtx, scs, cs);
	}

	@Override
	public void rename() throws Exception {

		SFTPUtils sftpUtil = new SFTPUtils(this.config, this.cs);

		LOG.debug("Old Remote File URL : " + this.oldRemoteFilePath);
		LOG.debug("New Remote File URL : " + this.newRemoteFilePath);
		try {
			sftpUtil.rename(this.oldRemoteFilePath, this.newRemoteFilePath);
		} finally {
			sftpUtil.teardown();
		}
	}

	@Override
	public String pluginKey() {
		return PLUGIN_KEY;
	}

	@Override
	public Long portNumber() {
		return PORT_NUMBER;
	}

	@Override
	protected Logger log() {
		return LOG;
	}

}
