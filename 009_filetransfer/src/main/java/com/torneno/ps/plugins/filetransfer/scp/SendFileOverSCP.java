/*
 * Uploads one content-service document to a remote path over SSH with scp. sendFile() connects
 * through SCPUtils, sends the document and disconnects in a finally block even when the upload
 * fails. The other overrides hand the logger, plugin key and port to the base class.
 */
package com.torneno.ps.plugins.filetransfer.scp;

import com.torneno.ps.plugins.filetransfer.AbstractSendFileOverProtocol;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

/**
 * Sends a file to a remote SCP server.
 * 
 */
@ConnectivityServices
@Order({ "config", "remoteFilePath", "sourceDocument" })
public class SendFileOverSCP extends AbstractSendFileOverProtocol {

	private static final Logger LOG = Logger.getLogger(SendFileOverSCP.class);
	private static final String PLUGIN_KEY="SFTPSmartServices.SendFileOverSCP";
	private static final Long PORT_NUMBER=new Long(22);

	public SendFileOverSCP(SecureCredentialsStore scs, SmartServiceContext smartServiceCtx,ContentService cs ) {
		super(smartServiceCtx, scs, cs);
	}

	@Override
	public void sendFile() throws Exception {

		SCPUtils scpUtil = new SCPUtils(this.config, cs);
	
		LOG.debug("File Path : " + this.remoteFilePath);
		LOG.debug("Document Id : " + this.sourceDocument);
		try {
			// The remote name is the text after the last slash, so "/in/report.csv" is written as
			// report.csv with mode 0644. Any non-zero acknowledgment throws.
			scpUtil.send(cs, this.remoteFilePath,this.sourceDocument);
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
