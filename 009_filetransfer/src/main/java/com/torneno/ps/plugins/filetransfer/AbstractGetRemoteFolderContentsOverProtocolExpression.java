/*
 * Declares an expression function that returns a remote folder's contents for a Config and folder
 * path; each concrete subclass implements it for one protocol, with the service context,
 * credential store and content service passed in by the caller.
 */
package com.torneno.ps.plugins.filetransfer;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

@AppianScriptingFunctionsCategory	
public abstract class AbstractGetRemoteFolderContentsOverProtocolExpression {
	
	@Function
	public abstract FolderContent[] getRemoteFolderContents(
		ServiceContext sc,
		SecureCredentialsStore scs,
		ContentService contentService,
		Config config,
		String serverRemoteFolder);
}
