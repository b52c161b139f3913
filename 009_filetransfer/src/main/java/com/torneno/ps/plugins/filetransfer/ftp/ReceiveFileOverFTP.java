/*
 * Smart service that receives one remote file over FTP into a document. It adds optional inputs
 * for active or passive data mode and binary or ASCII type. It passes these, with the inherited
 * path, folder, document, name and description inputs, to FTPUtils.receive and stores the
 * resulting id in the inherited document field.
 */
package com.torneno.ps.plugins.filetransfer.ftp;

import com.torneno.ps.plugins.filetransfer.AbstractReceiveFileOverProtocol;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

@ConnectivityServices
@Order({ "config", "remoteFilePath", "destinationFolder", "destinationDocument", "documentName", "documentDescription", "enterLocalActiveMode",
		"binaryFileType" })
public class ReceiveFileOverFTP extends AbstractReceiveFileOverProtocol {

	private static final Logger LOG = Logger.getLogger(ReceiveFileOverFTP.class);
	private static final String PLUGIN_KEY = "SFTPSmartServices.ReceiveFileOverFTP";
	private Long PORT_NUMBER = new Long(21);
	
	// Both stay null if their setters are never called, and FTPUtils.receive unboxes both.
	protected Boolean enterLocalActiveMode;
	protected Boolean binaryFileType;

	public ReceiveFileOverFTP(SmartServiceContext smartServiceCtx, ContentService cs, SecureCredentialsStore scs) {
		super(smartServiceCtx, scs, cs);
	}

	@Override
	public void receive() throws Exception {
		FTPUtils ftpUtil = new FTPUtils(config);

		LOG.debug("Remote file path : " + remoteFilePath);
		LOG.debug("Destination Folder Id : " + destinationFolder);
		LOG.debug("Destination Document Id : " + destinationDocument);
		LOG.debug("Document Name : " + documentName);
		LOG.debug("Document Description : " + documentDescription);
		LOG.debug("Binary Transfer Mode : " + binaryFileType);
		LOG.debug("Enter Local Active Mode : " + enterLocalActiveMode);

		try {
			document = ftpUtil.receive(cs, remoteFilePath, destinationFolder, destinationDocument, documentName, documentDescription, binaryFileType,
					enterLocalActiveMode);
		} finally {
			ftpUtil.teardown();
		}
	}

	@Input(required = Required.OPTIONAL)
	@Name("enterLocalActiveMode")
	public void setEnterLocalActiveMode(Boolean val) {
		this.enterLocalActiveMode = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("binaryFileType")
	public void setBinaryFileType(Boolean val) {
		this.binaryFileType = val;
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
