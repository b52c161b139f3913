/*
 * Wraps one Apache Commons Net FTPClient session that is opened at construction from the Config
 * host, port and credentials. Callers run one or more operations (list, receive, rename, remove)
 * and then call teardown to log out and disconnect. Receiving writes the retrieved bytes straight
 * into the internal file of a document made through the content service, and the folder receive
 * loops over a directory listing, calling the single-file receive for each plain file. Sending
 * does not use the FTPClient session: it reads the whole document into memory and writes it
 * through a java.net URL connection built from the same Config.
 */
package com.torneno.ps.plugins.filetransfer.ftp;

import com.torneno.ps.plugins.filetransfer.AppianUtils;
import com.torneno.ps.plugins.filetransfer.Config;
import com.torneno.ps.plugins.filetransfer.FolderContent;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FTPUtils {

	private static final Logger LOG = Logger.getLogger(FTPUtils.class);
	/**
	 * The open session, replaced on each setup call; every operation other than setup and teardown
	 * assumes setup succeeded.
	 */
	private FTPClient ftp = null;
	private Config config = null;

	public FTPUtils(Config config) throws Exception {
		this.config = config;
		setup(config);
	}

	/**
	 * Connects, logs in, then checks the last reply for a 2xx positive completion. On any failure
	 * it tears down before rethrowing, so a failed setup leaves no connection open.
	 */
	public void setup(Config config) throws Exception {
		ftp = new FTPClient();

		try {

			ftp.connect(config.getServerHostName(), config.getServerPort().intValue());
			if (!ftp.login(config.username(), config.password())) {
				throw new Exception("Login failed with username: " + config.username());
			}

			// Login is the last command sent, so this is the server's reply to it.
			int reply = ftp.getReplyCode();
			LOG.debug("FTP Reply code : " + reply);

			if (!FTPReply.isPositiveCompletion(reply)) {
				throw new Exception("Bad FTP reply code. Failed");
			}

		} catch (Exception e) {
			teardown();
			throw e;
		}
	}

	/**
	 * A false result from the server becomes an exception, so a normal return means the rename was
	 * accepted; the NOOP is sent either way.
	 */
	public void rename(String oldName, String newName) throws Exception {
		boolean result = ftp.rename(oldName, newName);
		ftp.noop();

		if (!result) {
			throw new Exception("Failed to rename " + oldName + " to " + newName + ".  Verify file exists on remote server.");
		}
	}

	/**
	 * The transfer type and the active or passive data mode are set for each call. Both Boolean
	 * flags must be non-null, since unboxing a null throws NullPointerException.
	 */
	public Long receive(ContentService cs, String remoteFilePath, Long destinationFolder, Long destinationDocument,
			String documentName, String documentDescription, Boolean binaryFileType, Boolean enterLocalActiveMode) throws Exception {

		if (binaryFileType) {
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
		} else {
			ftp.setFileType(FTP.ASCII_FILE_TYPE);
		}

		if (enterLocalActiveMode) {
			ftp.enterLocalActiveMode();
		} else {
			ftp.enterLocalPassiveMode();
		}

		Document d = AppianUtils.createDocumentInAppian(cs, remoteFilePath, destinationFolder, destinationDocument, documentName, documentDescription);
		FileOutputStream fos = null;
		try {

			// Retrieved bytes go directly into the document's own internal file, so no separate
			// copy step follows.
			File f = new File(d.getInternalFilename());
			fos = new FileOutputStream(f);

			// 1024 * 4 gives a 4096-byte transfer buffer.
			ftp.setBufferSize(1024 * 4);
			boolean received = ftp.retrieveFile(remoteFilePath, fos);
			ftp.noop();

			// This runs before the received check: when no destination document was given and
			// nothing was written, the just-created document is deleted and "File not found" is
			// thrown. With a destination document, an empty result is kept and falls through to
			// the received check.
			if (destinationDocument == null && f.length() <= 0) {
				cs.delete(d.getId(), false);
				LOG.debug("Temp Appian document deleted " + d.getExternalFilename());
				throw new Exception("File not found");
			}

			if (!received) {
				throw new Exception("Failed to retrieve " + remoteFilePath + ".  Verify file exists on remote server.");
			}

			// Recorded only after the bytes are on disk, so the stored size matches the written
			// file.
			cs.setSizeOfDocumentVersion(d.getId());

			return d.getId();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Lists the folder and receives each entry typed "file" at folder + "/" + name, with no
	 * destination document, name or description. Example: "/in" holding a.txt and directory sub
	 * leads to receive("/in/a.txt") only. A failing file adds its message to errorMessages and the
	 * loop goes on; the returned ids follow listing order. A failure in the listing itself
	 * propagates.
	 */
	public Long[] receives(ContentService cs, String remoteFolderPath, Long destinationFolder, Boolean binaryFileType, Boolean enterLocalActiveMode,
			List<String> errorMessages) throws Exception {
		List<Long> documentList = new ArrayList<Long>();
		FolderContent[] folderContents = getDirectoryContents(remoteFolderPath);

		for (FolderContent content : folderContents) {
			if (content.getType() == "file") {
				try {
					Long docId = receive(cs, remoteFolderPath + "/" + content.getName(), destinationFolder, null, null, null, binaryFileType,
							enterLocalActiveMode);
					documentList.add(docId);
				} catch (Exception e) {
					errorMessages.add(e.getMessage());
				}
			}
		}

		return documentList.toArray(new Long[documentList.size()]);
	}

	public void send(ContentService cs, String filePath, Long documentId) throws Exception {

		Document d = AppianUtils.getDocumentFromAppian(cs, documentId);

		String fileLocation = d.getInternalFilename();
		LOG.debug("Appian document URL " + fileLocation);
		InputStream is = null;
		OutputStream os = null;

		try {

			File file = new File(fileLocation);
			is = new FileInputStream(file);

			long len = file.length();
			if (len > Integer.MAX_VALUE) {
				LOG.error("File too large");
			}

			// The buffer is sized to the whole file; the loop keeps reading until it is full or
			// read returns -1 at end of stream.
			byte[] bt = new byte[(int) len];
			int offset = 0;
			int numRead = 0;
			while (offset < bt.length && (numRead = is.read(bt, offset, bt.length - offset)) >= 0) {
				offset += numRead;
			}

			if (offset < bt.length) {
				LOG.error("Count not complete reading file");
			}

			// Only logged; the uploaded file takes the display name instead.
			String remote_filename = d.getName() + "." + d.getExtension();
			LOG.debug("Remote filename : " + remote_filename);

			String writtenFileName = d.getDisplayName();

			String urlString = "ftp://" + config.username() + ":" + config.password() + "@" + config.getServerHostName() + ":" + config.getServerPort() + filePath + "/"
					+ writtenFileName;
			// The password is masked so it never reaches the log
			LOG.debug("URL for File transfer : " + "ftp://" + config.username() + ":****@" + config.getServerHostName() + ":" + config.getServerPort()
					+ filePath + "/" + writtenFileName);
			URL url = new URL(urlString);
			// This JDK URL connection logs in on its own, apart from the FTPClient session.
			URLConnection urlc = url.openConnection();
			LOG.debug("URL connection : " + urlc.getClass().getName());

			os = urlc.getOutputStream();
			os.write(bt);

		} finally {
			if (is != null) {
				is.close();
			}

			// Flushing and closing the output stream completes the upload.
			if (os != null) {
				os.flush();
				os.close();
			}
		}
	}

	/**
	 * A false result from the server becomes an exception; the NOOP is sent first either way.
	 */
	public void remove(String remoteFilePath) throws Exception {
		boolean result = ftp.deleteFile(remoteFilePath);
		ftp.noop();

		if (!result) {
			throw new Exception("Failed to remove " + remoteFilePath + ".  Verify file exists on remote server.");
		}
	}

	/**
	 * Sorts each entry into "directory", "file", "link" or "unknown", tested in that order. The
	 * array keeps listing order, and an empty directory yields an empty array.
	 */
	public FolderContent[] getDirectoryContents(String serverRemoteDirectory) throws Exception {
		List<FolderContent> fcl = new ArrayList<FolderContent>();

		for (FTPFile f : ftp.listFiles(serverRemoteDirectory)) {

			if (f.isDirectory()) {
				fcl.add(new FolderContent(f.getName(), "directory"));
			} else if (f.isFile()) {
				fcl.add(new FolderContent(f.getName(), "file"));
			} else if (f.isSymbolicLink()) {
				fcl.add(new FolderContent(f.getName(), "link"));
			} else {
				fcl.add(new FolderContent(f.getName(), "unknown"));
			}

		}

		ftp.noop();
		return fcl.toArray(new FolderContent[0]);
	}

	/**
	 * Does nothing when not connected, so a second call after a disconnect has no effect.
	 */
	public void teardown() throws Exception {
		if (ftp.isConnected()) {
			ftp.logout();
			ftp.disconnect();
		}
	}
}
