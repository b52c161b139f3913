/*
 * Smart service that uploads one stored document to a remote FTP folder. It passes the inherited
 * remoteFilePath and sourceDocument to FTPUtils.send, which uploads through its own URL
 * connection. The FTPUtils session is still opened from config and is torn down in a finally
 * block.
 */
package com.torneno.ps.plugins.filetransfer.ftp;

import com.torneno.ps.plugins.filetransfer.AbstractSendFileOverProtocol;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

@ConnectivityServices
@Order({ "config", "remoteFilePath", "sourceDocument" })
public class SendFileOverFTP extends AbstractSendFileOverProtocol {

	private static final Logger LOG = Logger.getLogger(SendFileOverFTP.class);
	private static final String PLUGIN_KEY = "SFTPSmartServices.SendFileOverFTP";
	private Long PORT_NUMBER = new Long(21);
	

	public SendFileOverFTP(SmartServiceContext smartServiceCtx, ContentService cs, SecureCredentialsStore scs) {
		super(smartServiceCtx, scs, cs);
	}

	@Override
	public void sendFile() throws Exception {
		// Creating FTPUtils logs in at once, so a login failure stops the service before any
		// upload.
		FTPUtils ftpUtil = new FTPUtils(config);

		LOG.debug("File Path : " + remoteFilePath);
		LOG.debug("Document Id : " + sourceDocument);
		try {
			// remoteFilePath names the target folder; the uploaded file takes the document's
			// display name.
			ftpUtil.send(cs, remoteFilePath, sourceDocument);
		} finally {
			ftpUtil.teardown();
		}
	}
	
	@Override
	public Long portNumber() {
		return PORT_NUMBER;
	}

	@Override
	public Logger log() {
		return LOG;
	}

	@Override
	public String pluginKey() {
		return PLUGIN_KEY;
	}
}
