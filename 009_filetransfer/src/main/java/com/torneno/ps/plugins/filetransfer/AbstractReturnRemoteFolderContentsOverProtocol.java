/*
 * Declares the common contract for functions that list a remote folder's contents. A subclass
 * implements getRemoteFolderContents, which takes a service context, credentials store, content
 * service, connection config and remote folder path, and returns a FolderContent array.
 */
package com.torneno.ps.plugins.filetransfer;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

@AppianScriptingFunctionsCategory
public abstract class AbstractReturnRemoteFolderContentsOverProtocol { 

    @Function
    public abstract FolderContent[] getRemoteFolderContents(ServiceContext sc, SecureCredentialsStore scs,
            ContentService cs, Config config, String remoteFolderPath);
	
}
