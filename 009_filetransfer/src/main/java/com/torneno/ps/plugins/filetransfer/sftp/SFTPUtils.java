/*
 * Wraps one JSch SFTP session and its single sftp channel: the constructor runs setup, which signs
 * in with either a private key read from an Appian document or a password, and then opens the
 * channel that every later call uses. receive streams a remote file into a newly created Appian
 * document, send uploads the file behind a stored document, getDirectoryContents lists a remote
 * directory, and rename and remove act on remote paths. Callers must call teardown when finished,
 * and setup calls it itself before rethrowing a failure. MyLogger forwards JSch's internal
 * messages to log4j.
 */
package com.torneno.ps.plugins.filetransfer.sftp;

import com.torneno.ps.plugins.filetransfer.AppianUtils;
import com.torneno.ps.plugins.filetransfer.Config;
import com.torneno.ps.plugins.filetransfer.FolderContent;
import com.torneno.ps.plugins.filetransfer.ftp.FTPUtils;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SFTPUtils {
  
  /**
   * Null until setup reaches openChannel, and shared by every transfer method afterwards.
   */
  private ChannelSftp sftpChannel = null;
  
  private Session session = null;
  
  private static final Logger LOG = Logger.getLogger(FTPUtils.class);
  
  public SFTPUtils(Config config, ContentService cs) throws Exception {
    setup(config, cs);
  }
  
  public void setup(Config config, ContentService cs) throws Exception {
    try {
      
      //set the logger to be used internally by JSch
      JSch.setLogger(new SFTPUtils.MyLogger());

      JSch jsch = new JSch();

      // When a key file is configured it becomes the identity, and its passphrase is passed only
      // if one is set.
      if(config.getPrivateKeyFile() != null) {
        //Get internal filename from Appian generated Temp file from source private key
        Document keyDocument = AppianUtils.getDocumentFromAppian(cs, config.getPrivateKeyFile());
        if(config.getPrivateKeyPassphrase() != null) {
          jsch.addIdentity(keyDocument.getInternalFilename(), config.getPrivateKeyPassphrase());
        } else {
          jsch.addIdentity(keyDocument.getInternalFilename());
        }

      }

      session = jsch.getSession(config.username(), config.getServerHostName());

      // A password is applied only when no key file is configured, so the key wins if both are
      // given.
      if(config.getPrivateKeyFile() == null && config.password() != null) {
        session.setPassword(config.password());
      }
      
      session.setPort(config.getServerPort().intValue());
      
      session.setConfig("StrictHostKeyChecking", "no");
      // Both directions and the cipher check are limited to the same list of AES ciphers in CTR
      // and CBC modes.
      session.setConfig("cipher.s2c", "aes128-ctr,aes128-cbc,aes192-ctr,aes192-cbc,aes256-ctr,aes256-cbc");
      session.setConfig("cipher.c2s", "aes128-ctr,aes128-cbc,aes192-ctr,aes192-cbc,aes256-ctr,aes256-cbc");
      session.setConfig("CheckCiphers", "aes128-ctr,aes128-cbc,aes192-ctr,aes192-cbc,aes256-ctr,aes256-cbc");

      // The timeout is in milliseconds, so a connect that takes longer than 3 seconds throws and
      // falls into the catch below.
      session.connect(3000);

      sftpChannel = (ChannelSftp) session.openChannel("sftp");
      sftpChannel.connect();


    } catch(Exception e) {
      // Closing before rethrowing means a session that connected but whose channel failed is not
      // left open.
      teardown();
      throw e;
    }
  }
  
  public void rename(String oldName, String newName) throws Exception{
    try {
      sftpChannel.rename(oldName, newName);
    } catch(Exception e) {
      throw new Exception("Failed to rename " + oldName + " to " + newName + ".  Verify file exists on remote server.");
    }
  }

  public void remove(String remoteFilePath) throws Exception {
    sftpChannel.rm(remoteFilePath);
  }
  
  /**
   * Retrieves a file from the SFTP server and stores it in Appian as a version of a Knowledge document.  This method creates a temporary Appian file 
   * first, reads and transfers the bytes from the SFTP server into Appian, gets information about the file (specifically the size) and updates the
   * Document object in Appian and then returns the Appian document id.
   */
  public Long receive(ContentService cs, String remoteFilePath, Long destinationFolder, Long destinationDocument, String documentName, String documentDescription) throws Exception {
    // The document exists before any bytes arrive, and its internal file is the download target
    // written below.
    Document document = AppianUtils.createDocumentInAppian(cs, remoteFilePath, destinationFolder, destinationDocument, documentName, documentDescription);

    InputStream fileBodyIns = null;

    BufferedOutputStream out = null;
    try {

      fileBodyIns = sftpChannel.get(remoteFilePath);

      File destinationFile = new File(document.getInternalFilename());

      out = new BufferedOutputStream(new FileOutputStream(destinationFile));

      int len;
      byte[] buf = new byte[32768];
      // Copies in 32 KB chunks until read returns -1 at end of stream; the flush puts the buffered
      // tail on disk before the length check reads the file size.
      while((len = fileBodyIns.read(buf)) > 0)
        out.write(buf, 0, len);
      out.flush();

      File downloadedFile = new File(document.getInternalFilename());
      // An empty download into a new document counts as a missing remote file, so the document is
      // deleted and an exception raised; when destinationDocument is given, an empty file is kept
      // as a new version.
      if(destinationDocument == null && downloadedFile.length() <= 0) {
        cs.delete(document.getId(), false);
        LOG.debug("Temp Appian document deleted " + document.getExternalFilename());
        throw new Exception("File not found");
      }


      // Records the final byte count, which was unknown when the document was created before the
      // copy.
      cs.setSizeOfDocumentVersion(document.getId());

      return document.getId();

    } finally {
      // Runs whether the copy succeeded or threw, closing each stream that was opened.
      if(out != null) {
        out.flush();
        out.close();
      }
      if(fileBodyIns != null) {
        fileBodyIns.close();
      }
    }
  }
  
  /**
   * Sends a document to the SFTP server.
   */
  public void send(ContentService cs, String remoteDirPath, Long documentId) throws Exception {
    Document document = AppianUtils.getDocumentFromAppian(cs, documentId);
    String fileLocation = document.getInternalFilename();
    
    InputStream fileBodyIns = null;
    try {
      
      fileBodyIns = new FileInputStream(fileLocation);
      // The remote path is the upload destination, and the stream is closed in the finally block.
      sftpChannel.put(fileBodyIns, remoteDirPath);

    } finally {
      if(fileBodyIns != null) {
        fileBodyIns.close();
      }
    }
  }
  
  public FolderContent[] getDirectoryContents(String serverRemoteDirectory) throws Exception {
    // Returns a raw Vector whose elements are cast to LsEntry below.
    Vector entries = sftpChannel.ls(serverRemoteDirectory);
    List<FolderContent> folderContents = new ArrayList<FolderContent>();

    for(int i = 0; i < entries.size(); i++) {
      ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) entries.get(i);
      // The type comes from the first character of the ls-style long listing, so "drwxr-xr-x ..."
      // gives a directory and "-rw-r--r-- ..." gives a file.
      if(entry.getLongname().charAt(0) == 'd') {
        //skip current and parent folders
        if(!(entry.getFilename().equals(".") || entry.getFilename().equals(".."))) {
          folderContents.add(new FolderContent(entry.getFilename(), "directory"));
        }
      } else {
        //skip parent folder
        if(!entry.getFilename().equals("..")) {
          folderContents.add(new FolderContent(entry.getFilename(), "file"));
        }
      }
    }

    return folderContents.toArray(new FolderContent[folderContents.size()]);
  }
  
  public void teardown() throws Exception {
    // Each part is disconnected only if it exists and is still connected, so calling after a
    // partial setup or a second time does nothing extra; the channel is closed before the session.
    if(sftpChannel != null && sftpChannel.isConnected()) {
      sftpChannel.disconnect();
    }

    if(session != null && session.isConnected()) {
      session.disconnect();
    }
  }
  
  public static class MyLogger implements com.jcraft.jsch.Logger {

    private static final Logger LOG = Logger.getLogger(MyLogger.class);

    @Override
    public boolean isEnabled(int level) {
      // Every level reports enabled, which leaves filtering to the log4j level set for this
      // class's logger.
      return true;
    }

    @Override
    public void log(int level, String message) {
      // Levels other than the five JSch constants fall through the switch and are not logged.
      switch(level) {
        case com.jcraft.jsch.Logger.DEBUG:
          LOG.debug(message);
          break;
        case com.jcraft.jsch.Logger.INFO:
          LOG.info(message);
          break;
        case com.jcraft.jsch.Logger.WARN:
          LOG.warn(message);
          break;
        case com.jcraft.jsch.Logger.ERROR:
          LOG.error(message);
          break;
        case com.jcraft.jsch.Logger.FATAL:
          LOG.fatal(message);
          break;
      }
    }
  }
}
