/*
 * Copies one remote file over SSH with scp into a content-service document and keeps that
 * document's id. receive() connects through SCPUtils, streams the file and disconnects in a
 * finally block even when the copy fails. The other overrides hand the logger, plugin key and port
 * to the base class.
 */
package com.torneno.ps.plugins.filetransfer.scp;

import com.torneno.ps.plugins.filetransfer.AbstractReceiveFileOverProtocol;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

/**
 * Receives a file from a remote SCP server.
 * 
 */

@ConnectivityServices
@Order({ "config", "remoteFilePath", "destinationFolder", "destinationDocument",
	"documentName", "documentDescription" })
public class ReceiveFileOverSCP extends AbstractReceiveFileOverProtocol {

	private static final Logger LOG = Logger
			.getLogger(ReceiveFileOverSCP.class);
	
	private static final String PLUGIN_KEY="SFTPSmartServices.ReceiveFileOverSCP";
	private static final Long PORT_NUMBER=new Long(22);

	public ReceiveFileOverSCP(SecureCredentialsStore scs, SmartServiceContext smartServiceCtx, ContentService cs) {
		super(smartServiceCtx, scs, cs);
	}

	@Override
	public void receive() throws Exception {

		// The constructor connects at once and cleans up after its own failures, so it stays
		// outside the try.
		SCPUtils scpUtil = new SCPUtils(this.config, cs);
	
		LOG.debug("Remote file path : " + this.remoteFilePath);
		LOG.debug("Destination Document Id : " + this.destinationDocument);
		LOG.debug("Destination Folder Id : " + this.destinationFolder);
		LOG.debug("Document Name : " + this.documentName);
		LOG.debug("Document Description : " + this.documentDescription);
		
		try {
			// Yields the written document's id. Throws if the server reports status 1 or 2, or if
			// a newly created document is still empty.
			this.document =scpUtil.receive(cs, this.remoteFilePath,this.destinationDocument,this.destinationFolder,this.documentName,this.documentDescription);
		} finally {
			scpUtil.teardown();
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
