/*
 * Runs the shared job tests from JobsTestBase against the in-process FTP server by supplying the
 * protocol name, the FTP port and the server's live connection count. Adds FTP-only cases for
 * sending a document into a folder, receiving one file or a whole folder as documents, failing on
 * a missing file with and without a target document, and failing on a wrong password. Each job
 * runs through the runner with the "local" credentials config unless a case builds its own.
 */
package com.torneno.ps.plugins.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class FtpJobsTest extends JobsTestBase {

	@Override
	protected String protocol() {
		return "FTP";
	}

	@Override
	protected int port() {
		return servers.ftpPort;
	}

	@Override
	protected int openConnections() {
		return servers.ftpConnections();
	}

	@Test
	public void sendsADocumentIntoARemoteFolder() throws Exception {
		new File(remote, "out").mkdirs();
		Long doc = document("report.txt", "sent over ftp");
		// The remote path names a folder, so the file lands there under the uploaded document's
		// own name, report.txt.
		Map<String, Object> out = run("ftp.SendFileOverFTP", config(), "remoteFilePath=/out", "sourceDocument=" + doc);
		assertEquals("SUCCESS", out.get("status"));
		assertEquals("sent over ftp", read(new File(remote, "out/report.txt")));
	}

	@Test
	public void receivesAFileAsANewDocument() throws Exception {
		write(new File(remote, "in/data.csv"), "a,b\n1,2\n");
		Map<String, Object> out = run("ftp.ReceiveFileOverFTP", config(), "remoteFilePath=/in/data.csv",
				"destinationFolder=folder:Received", "binaryFileType=true", "enterLocalActiveMode=false");
		assertEquals("SUCCESS", out.get("status"));
		assertEquals("a,b\n1,2\n", text(out.get("document")));
	}

	@Test
	public void aMissingRemoteFileFailsWithFileNotFound() throws Exception {
		Map<String, Object> out = run("ftp.ReceiveFileOverFTP", config(), "remoteFilePath=/in/none.txt",
				"destinationFolder=folder:Received", "binaryFileType=true", "enterLocalActiveMode=false");
		assertEquals("FAILED", out.get("status"));
		// With no destinationDocument, the missing file yields the short "File not found" message,
		// and assertClosed then polls for up to five seconds until the server shows no open
		// connection.
		assertEquals("File not found", out.get("error"));
		assertClosed("ftp.ReceiveFileOverFTP");
	}

	@Test
	public void aMissingRemoteFileFailsIntoAnExistingDocument() throws Exception {
		Long doc = document("kept.txt", "kept text");
		Map<String, Object> out = run("ftp.ReceiveFileOverFTP", config(), "remoteFilePath=/in/none.txt", "destinationFolder=folder:Received",
				"destinationDocument=" + doc, "binaryFileType=true", "enterLocalActiveMode=false");
		assertEquals("FAILED", out.get("status"));
		// Once a destinationDocument is given, the same missing file produces this longer message
		// that names the remote path.
		assertEquals("Failed to retrieve /in/none.txt.  Verify file exists on remote server.", out.get("error"));
	}

	@Test
	public void receivesEveryFileOfAFolder() throws Exception {
		write(new File(remote, "batch/one.txt"), "1");
		write(new File(remote, "batch/two.txt"), "2");
		// The empty subfolder has to be skipped, so exactly two documents come back for the two
		// files.
		new File(remote, "batch/sub").mkdirs();
		Map<String, Object> out = run("ftp.ReceiveFilesInFolderOverFTP", config(), "remoteFolderPath=/batch",
				"destinationFolder=folder:Batch", "binaryFileType=true", "enterLocalActiveMode=false");
		Long[] docs = (Long[]) out.get("documents");
		assertEquals("SUCCESS", out.get("status"));
		assertEquals("", out.get("errors"));
		assertEquals(2, docs.length);
		String texts = text(docs[0]) + text(docs[1]);
		// The listing order is not fixed, so both "12" and "21" are accepted.
		assertTrue(texts, texts.equals("12") || texts.equals("21"));
	}

	@Test
	public void aWrongPasswordFails() throws Exception {
		Map<String, Object> out = run("ftp.RemoveFileOverFTP", "config=" + config(servers.ftpPort, "bad"), "remoteFilePath=/x.txt");
		assertEquals("FAILED", out.get("status"));
		// The "bad" key pairs user ft with the wrong password, and the error names that user.
		assertEquals("Login failed with username: ft", out.get("error"));
	}
}
