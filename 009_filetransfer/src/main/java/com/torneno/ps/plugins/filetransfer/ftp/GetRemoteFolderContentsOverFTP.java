/*
 * Process smart service that lists a remote folder over FTP. It opens an FTPUtils session from the
 * inherited config, stores the listing of serverRemoteFolder in the inherited contents field and
 * then tears the session down. portNumber reports 21, and log and pluginKey give the base class
 * this service's logger and key.
 */
package com.torneno.ps.plugins.filetransfer.ftp;

import com.torneno.ps.plugins.filetransfer.AbstractGetRemoteFolderContentsOverProtocol;
import com.torneno.ps.plugins.filetransfer.sftp.GetRemoteFolderContentsOverSFTP;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

@ConnectivityServices
@Order({ "config", "serverRemoteFolder" })
public class GetRemoteFolderContentsOverFTP extends AbstractGetRemoteFolderContentsOverProtocol {

	private static final Logger LOG = Logger.getLogger(GetRemoteFolderContentsOverSFTP.class);

	private static final String PLUGIN_KEY = "SFTPSmartServices.GetRemoteDirectoryContentsOverFTP";
	private static final Long PORT_NUMBER = new Long(21);
	
	public GetRemoteFolderContentsOverFTP(SmartServiceContext smartServiceCtx, SecureCredentialsStore scs) {
		super(smartServiceCtx, scs);
	}
	
	@Override
	public void getFolderContents() throws Exception {
		// Opening the FTPUtils session connects and logs in right away, so bad host or credential
		// settings fail here, before the listing.
		FTPUtils ftpUtil = new FTPUtils(config);
		LOG.debug("Server directory : " + serverRemoteFolder);
		// The result is kept in the inherited field rather than returned, for the base class to
		// read.
		contents = ftpUtil.getDirectoryContents(serverRemoteFolder);
		ftpUtil.teardown();
	}
	
	@Override
	public Logger log() {
		return LOG;
	}

	@Override
	public String pluginKey() {
		return PLUGIN_KEY;
	}

	@Override
	public Long portNumber() {
		return PORT_NUMBER;
	}
}
