/*
 * Lists a remote directory over SFTP as a process step and stores the listing in the inherited
 * contents field. getFolderContents() builds an SFTPUtils from the configured connection and
 * content service, asks it for the folder's entries and calls teardown in a finally block, so
 * teardown runs whether or not the listing succeeds. The other overrides give the base class its
 * logger, plugin key and port.
 */
package com.torneno.ps.plugins.filetransfer.sftp;

import com.torneno.ps.plugins.filetransfer.AbstractGetRemoteFolderContentsOverProtocol;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

/**
 * Gets the contents of a remote SFTP directory
 * 
 */
@ConnectivityServices
@Order({ "config", "serverRemoteFolder" })
public class GetRemoteFolderContentsOverSFTP extends
		AbstractGetRemoteFolderContentsOverProtocol {

	private static final Logger LOG = Logger
			.getLogger(GetRemoteFolderContentsOverSFTP.class);
	
	private static final String PLUGIN_KEY="SFTPSmartServices.GetRemoteDirectoryContentsOverSFTP";
	private static final Long PORT_NUMBER=new Long(22);

	// Unlike the SCP classes, this constructor's parameters already match the base constructor's
	// order.
	public GetRemoteFolderContentsOverSFTP(SmartServiceContext smartServiceCtx, SecureCredentialsStore scs, ContentService cs) {
		super(smartServiceCtx, scs, cs);
	}
	
	@Override
	public void getFolderContents() throws Exception {

		SFTPUtils sftpUtil = new SFTPUtils(this.config, this.cs);

		LOG.debug("Server directory : " + this.serverRemoteFolder);
		try {
			this.contents=sftpUtil.getDirectoryContents(this.serverRemoteFolder);
		} finally {
			sftpUtil.teardown();
		}
	}

	@Override
	public Logger log() {
		return LOG;
	}

	@Override
	public String pluginKey() {
		
		return PLUGIN_KEY ;
	}

	@Override
	public Long portNumber() {
		return PORT_NUMBER;
	}


}
