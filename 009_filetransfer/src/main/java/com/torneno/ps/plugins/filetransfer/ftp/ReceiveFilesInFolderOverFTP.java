/*
 * Smart service that receives every plain file in a remote FTP folder into one destination folder.
 * It passes the optional mode and type inputs with the inherited folder inputs to
 * FTPUtils.receives. Ids of files that arrived go into the inherited documents field, and the
 * message of each failed file is added to the inherited errorMessages list.
 */
package com.torneno.ps.plugins.filetransfer.ftp;

import com.torneno.ps.plugins.filetransfer.AbstractReceiveFilesOverProtocol;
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
@Order({ "config", "remoteFolderPath", "destinationFolder", "binaryFileType", "enterLocalActiveMode" })
public class ReceiveFilesInFolderOverFTP extends AbstractReceiveFilesOverProtocol {

	private static final Logger LOG = Logger.getLogger(ReceiveFilesInFolderOverFTP.class);
	private static final Long PORT_NUMBER = new Long(21);
	private static final String PLUGIN_KEY = "SFTPSmartServices.ReceiveFileOverFTP";
	
	// Both stay null if their setters are never called, and each file's receive unboxes both.
	protected Boolean enterLocalActiveMode;
	protected Boolean binaryFileType;

	public ReceiveFilesInFolderOverFTP(SmartServiceContext smartServiceCtx, SecureCredentialsStore scs, ContentService cs) {
		super(smartServiceCtx, scs, cs);
	}

	@Override
	public void receives() throws Exception {
		FTPUtils ftpUtil = new FTPUtils(config);

		LOG.debug("Remote folder path : " + remoteFolderPath);
		LOG.debug("Destination Folder Id : " + destinationFolder);
		LOG.debug("Binary Transfer Mode : " + binaryFileType);
		LOG.debug("Enter Local Active Mode : " + enterLocalActiveMode);

		// A single file's failure does not throw here; it only adds a message to errorMessages.
		documents = ftpUtil.receives(cs, remoteFolderPath, destinationFolder, binaryFileType, enterLocalActiveMode, errorMessages);
		ftpUtil.teardown();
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
	protected Logger log() {
		return LOG;
	}

	@Override
	protected String pluginKey() {
		return PLUGIN_KEY;
	}
}
