/*
 * Smart service that renames or moves one remote file over FTP. It passes the inherited old and
 * new paths to FTPUtils.rename and tears the session down in a finally block. A refused rename
 * surfaces as an exception from FTPUtils.rename.
 */
package com.torneno.ps.plugins.filetransfer.ftp;

import com.torneno.ps.plugins.filetransfer.AbstractRenameFileOverProtocol;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

@ConnectivityServices
@Order({ "config", "oldRemoteFilePath", "newRemoteFilePath" })
public class RenameFileOverFTP extends AbstractRenameFileOverProtocol {

	private static final Logger LOG = Logger.getLogger(RenameFileOverFTP.class);
	
	private static final String PLUGIN_KEY = "SFTPSmartServices.RenameFileOverFTP";
	private Long PORT_NUMBER = new Long(21);
	
	public RenameFileOverFTP(SmartServiceContext smartServiceCtx, SecureCredentialsStore scs, ContentService cs) {
		super(smartServiceCtx, scs, cs);
	}

	@Override
	public void rename() throws Exception {
		FTPUtils ftpUtil = new FTPUtils(config);

		LOG.debug("Old Remote File URL : " + oldRemoteFilePath);
		LOG.debug("New Remote File URL : " + newRemoteFilePath);
		try {
			// Both paths go to the server unchanged, so they are read by the server's own rules
			// for paths.
			ftpUtil.rename(oldRemoteFilePath, newRemoteFilePath);
		} finally {
			ftpUtil.teardown();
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
	public Logger log() {
		return LOG;
	}
}
