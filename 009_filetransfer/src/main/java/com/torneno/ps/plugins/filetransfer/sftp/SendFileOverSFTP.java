/*
 * Smart service that uploads an Appian document to an SFTP server. The base class receives the
 * credentials store, context and content service, and supplies config, remoteFilePath and
 * sourceDocument. sendFile opens a new SFTPUtils connection on each call and tears it down in a
 * finally block, even when send throws.
 */
package com.torneno.ps.plugins.filetransfer.sftp;

import com.torneno.ps.plugins.filetransfer.AbstractSendFileOverProtocol;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.ConnectivityServices;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import org.apache.log4j.Logger;

@ConnectivityServices
@Order({ "config", "remoteFilePath", "sourceDocument" })
public class SendFileOverSFTP extends AbstractSendFileOverProtocol {
  private static final Logger LOG = Logger.getLogger(SendFileOverSFTP.class);
  private static final String PLUGIN_KEY = "SFTPSmartServices.SendFileOverSFTP";
  // Standard SSH port, given to the base class through portNumber.
  private static final Long PORT_NUMBER = new Long(22);

  public SendFileOverSFTP(SecureCredentialsStore scs, SmartServiceContext smartServiceCtx, ContentService cs) {
    super(smartServiceCtx, scs, cs);
  }
  
  @Override
  public void sendFile() throws Exception {
    // Connecting happens here, outside the try, so a failed setup has already closed itself and
    // skips the teardown below.
    SFTPUtils sftpUtil = new SFTPUtils(config, cs);
    LOG.debug("File Path : " + remoteFilePath);
    LOG.debug("Document Id : "+ sourceDocument);
    try {
      sftpUtil.send(this.cs, remoteFilePath, sourceDocument);
    } finally {
      sftpUtil.teardown();
    }
  }
  
  @Override
  public Long portNumber() {
    return PORT_NUMBER;
  }
  
  @Override
  public org.apache.log4j.Logger log() {
    return LOG;
  }
  
  @Override
  public String pluginKey() {
    return PLUGIN_KEY;
  }
}
