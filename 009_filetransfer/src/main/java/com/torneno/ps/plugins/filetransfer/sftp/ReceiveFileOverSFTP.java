/*
 * Downloads one remote file over SFTP into a content-service document as a process step and keeps
 * the result in the inherited document field. receive() logs every input and builds an SFTPUtils
 * from the configured connection and content service. It hands it the remote path with the
 * destination folder, document, name and description, and calls teardown in a finally block so
 * teardown runs whether or not the transfer succeeds. The remaining overrides give the base class
 * its logger, plugin key and port.
 */
package com.torneno.ps.plugins.filetransfer.sftp;

import com.torneno.ps.plugins.filetransfer.AbstractReceiveFileOverProtocol;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

/**
 * Receives a file from a remote SFTP server.
 * 
 */

@ConnectivityServices
@Order({ "config", "remoteFilePath", "destinationFolder", "destinationDocument",
	"documentName", "documentDescription" })
public class ReceiveFileOverSFTP extends AbstractReceiveFileOverProtocol {

	private static final Logger LOG = Logger
			.getLogger(ReceiveFileOverSFTP.class);
	
	private static final String PLUGIN_KEY="SFTPSmartServices.ReceiveFileOverSFTP";
	private static final Long PORT_NUMBER=new Long(22);

	public ReceiveFileOverSFTP(SecureCredentialsStore scs, SmartServiceContext smartServiceCtx, ContentService cs) {
		super(smartServiceCtx, scs, cs);
	}

	@Override
	public void receive() throws Exception {

		// Built before the try, so a failure while constructing it skips the teardown below.
		SFTPUtils sftpUtil = new SFTPUtils(this.config, cs);
	
		LOG.debug("Remote file path : " + this.remoteFilePath);
		LOG.debug("Destination Document Id : " + this.destinationDocument);
		LOG.debug("Destination Folder Id : " + this.destinationFolder);
		LOG.debug("Document Name : " + this.documentName);
		LOG.debug("Document Description : " + this.documentDescription);
		
		try {
			this.document =sftpUtil.receive(cs, this.remoteFilePath,this.destinationFolder,this.destinationDocument,this.documentName,this.documentDescription);
		} finally {
			sftpUtil.teardown();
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
		return PLUGIN_KEY ;
	}

	
}
