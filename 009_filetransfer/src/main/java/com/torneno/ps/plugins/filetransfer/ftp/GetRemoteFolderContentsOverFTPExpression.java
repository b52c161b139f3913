/*
 * Expression function that returns a remote FTP folder listing. It first runs
 * config.getSecuredCredentials with the secure store, then opens a session, lists the folder and
 * tears the session down. Any failure in either step is logged and null is returned rather than
 * thrown.
 */
package com.torneno.ps.plugins.filetransfer.ftp;

import com.torneno.ps.plugins.filetransfer.AbstractGetRemoteFolderContentsOverProtocolExpression;
import com.torneno.ps.plugins.filetransfer.Config;
import com.torneno.ps.plugins.filetransfer.FolderContent;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

@AppianScriptingFunctionsCategory
public class GetRemoteFolderContentsOverFTPExpression extends AbstractGetRemoteFolderContentsOverProtocolExpression {

	private static final Logger LOG = Logger.getLogger(GetRemoteFolderContentsOverFTPExpression.class);

	/**
	 * Entry point for expressions; it passes every argument straight through to the override
	 * below.
	 */
	@Function
	public FolderContent[] getRemoteFolderContentsOverFTP(ServiceContext sc, SecureCredentialsStore scs, ContentService cs, Config config, String serverRemoteFolder) {
		return getRemoteFolderContents(sc, scs, cs, config, serverRemoteFolder);
	}

	@Override
	public FolderContent[] getRemoteFolderContents(ServiceContext sc, SecureCredentialsStore scs, ContentService cs, Config config, String serverRemoteFolder) {	
		
		try {
			// Runs before the session is opened, so anything it sets on config is in place when
			// setup reads the credentials.
			config.getSecuredCredentials(scs);
		} catch (Exception e) {
			LOG.error(e);
			// Null marks failure; an empty folder returns an empty array, so callers can tell the
			// two apart.
			return null;
		}

		try {
			FTPUtils ftpUtil = new FTPUtils(config);
			LOG.debug("Server directory : " + serverRemoteFolder);
			FolderContent[] contents = ftpUtil.getDirectoryContents(serverRemoteFolder);
			ftpUtil.teardown();
			return contents;
		} catch (Exception e) {
			LOG.error(e);
			return null;
		}
	}
}
