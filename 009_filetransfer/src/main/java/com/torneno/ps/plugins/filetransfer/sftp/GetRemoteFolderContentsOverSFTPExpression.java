/*
 * Exposes SFTP directory listing as an expression function that returns null instead of throwing.
 * Credentials are read from the secure store before any connection is tried. An SFTPUtils then
 * lists the folder and is torn down in a finally block.
 */
package com.torneno.ps.plugins.filetransfer.sftp;

import com.torneno.ps.plugins.filetransfer.AbstractGetRemoteFolderContentsOverProtocolExpression;
import com.torneno.ps.plugins.filetransfer.Config;
import com.torneno.ps.plugins.filetransfer.FolderContent;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

/**
 * Gets the contents of a remote SFTP directory
 *
 */
@AppianScriptingFunctionsCategory
public class GetRemoteFolderContentsOverSFTPExpression extends AbstractGetRemoteFolderContentsOverProtocolExpression{

	private static final Logger LOG = Logger.getLogger(GetRemoteFolderContentsOverSFTPExpression.class);


	@Function
	public FolderContent[] getRemoteFolderContentsOverSFTP(ServiceContext sc, SecureCredentialsStore scs,ContentService cs, Config config, String serverRemoteFolder ) {
		return getRemoteFolderContents(sc, scs, cs, config, serverRemoteFolder);
	}

	@Override
	public FolderContent[] getRemoteFolderContents(ServiceContext sc, SecureCredentialsStore scs,ContentService cs, Config config, String serverRemoteFolder) {
		
		try{
			// Any failure while reading credentials is logged and ends the call with null before a
			// connection is attempted.
			config.getSecuredCredentials(scs);
		}catch(Exception e){
			LOG.error(e);
			return null;
		}
		
		try{
			SFTPUtils sftpUtil = new SFTPUtils(config, cs);
			LOG.debug("Server directory : " + serverRemoteFolder);
			try {
				return sftpUtil.getDirectoryContents(serverRemoteFolder);
			} finally {
				sftpUtil.teardown();
			}

		}catch(Exception e){
			// Covers connecting, listing and teardown alike. An exception from teardown replaces
			// the listing already being returned, so that case also yields null.
			LOG.error(e);
			return null;
		}
		
	}
}
