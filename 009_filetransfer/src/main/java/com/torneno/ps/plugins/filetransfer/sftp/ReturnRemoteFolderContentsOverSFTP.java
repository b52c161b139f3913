/*
 * Lists a remote folder's contents over SFTP as an expression function. The public function hands
 * its injected services and parameters to getRemoteFolderContents. That method first loads the
 * secured credentials into the config, then builds an SFTPUtils, reads the directory and tears the
 * SFTPUtils down. A failure at any step is logged and returns null.
 */
package com.torneno.ps.plugins.filetransfer.sftp;

import com.torneno.ps.plugins.filetransfer.AbstractReturnRemoteFolderContentsOverProtocol;
import com.torneno.ps.plugins.filetransfer.Config;
import com.torneno.ps.plugins.filetransfer.FolderContent;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.expression.annotations.Parameter;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

@AppianScriptingFunctionsCategory
public class ReturnRemoteFolderContentsOverSFTP extends AbstractReturnRemoteFolderContentsOverProtocol{
	

	private static final Logger LOG = Logger.getLogger(ReturnRemoteFolderContentsOverSFTP.class);

	/**
	 * Only config and serverRemoteFolder are function parameters; the three services are injected.
	 */
	@Function
	public FolderContent[] getRemoteFolderContentsOverSFTP(ServiceContext sc, SecureCredentialsStore scs, ContentService cs, 
																  @Parameter Config config,
																  @Parameter String serverRemoteFolder){
		return getRemoteFolderContents(sc, scs, cs, config, serverRemoteFolder);
	}

	@Override
	public FolderContent[] getRemoteFolderContents(ServiceContext sc,SecureCredentialsStore scs, ContentService cs, Config config, String serverRemoteFolder) {
	
		try { 		
			// Runs before SFTPUtils is built; if it fails, null is returned and no connection is
			// attempted.
			config.getSecuredCredentials(scs); // Make Secure Credentials available to SFTP class
		} catch (Exception e) {
			LOG.error(e);
			return null;
		}
		
		try {
			SFTPUtils sftpUtil = new SFTPUtils(config, cs);
		   	LOG.debug("Server directory : " + serverRemoteFolder);
			try {
				return sftpUtil.getDirectoryContents(serverRemoteFolder);
			} finally {
				// Runs whether the listing succeeds or throws, so teardown happens before any
				// error reaches the outer catch.
				sftpUtil.teardown();
			}
		} catch (Exception e) {
			// Errors from construction, listing or teardown all end here, so callers get null
			// instead of an exception.
			LOG.error(e);
			return null;
		} 
	
	}

}
