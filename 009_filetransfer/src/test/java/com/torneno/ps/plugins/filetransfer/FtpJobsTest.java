package com.torneno.ps.plugins.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class FtpJobsTest extends JobsTestBase {

	private static String config() {
		return "config=" + config(servers.ftpPort, "local");
	}

	@Test
	public void sendsADocumentIntoARemoteFolder() throws Exception {
		new File(remote, "out").mkdirs();
		Long doc = document("report.txt", "sent over ftp");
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
		assertEquals("File not found", out.get("error"));
	}

	@Test
	public void receivesEveryFileOfAFolder() throws Exception {
		write(new File(remote, "batch/one.txt"), "1");
		write(new File(remote, "batch/two.txt"), "2");
		new File(remote, "batch/sub").mkdirs();
		Map<String, Object> out = run("ftp.ReceiveFilesInFolderOverFTP", config(), "remoteFolderPath=/batch",
				"destinationFolder=folder:Batch", "binaryFileType=true", "enterLocalActiveMode=false");
		Long[] docs = (Long[]) out.get("documents");
		assertEquals("SUCCESS", out.get("status"));
		assertEquals("", out.get("errors"));
		assertEquals(2, docs.length);
		String texts = text(docs[0]) + text(docs[1]);
		assertTrue(texts, texts.equals("12") || texts.equals("21"));
	}

	@Test
	public void removesARemoteFile() throws Exception {
		File f = write(new File(remote, "gone.txt"), "x");
		assertEquals("SUCCESS", run("ftp.RemoveFileOverFTP", config(), "remoteFilePath=/gone.txt").get("status"));
		assertFalse(f.exists());
	}

	@Test
	public void renamesARemoteFile() throws Exception {
		write(new File(remote, "old.txt"), "x");
		Map<String, Object> out = run("ftp.RenameFileOverFTP", config(), "oldRemoteFilePath=/old.txt",
				"newRemoteFilePath=/new.txt");
		assertEquals("SUCCESS", out.get("status"));
		assertTrue(new File(remote, "new.txt").isFile());
	}

	private static void listFolder() throws Exception {
		write(new File(remote, "list/a.txt"), "a");
		new File(remote, "list/dir").mkdirs();
	}

	private static String names(Object contents) {
		String[] names = Arrays.stream((FolderContent[]) contents).map(c -> c.getType() + " " + c.getName())
				.sorted().toArray(String[]::new);
		return String.join(", ", names);
	}

	@Test
	public void listsARemoteFolder() throws Exception {
		listFolder();
		Map<String, Object> out = run("ftp.GetRemoteFolderContentsOverFTP", config(), "serverRemoteFolder=/list");
		assertEquals("SUCCESS", out.get("status"));
		assertEquals("directory dir, file a.txt", names(out.get("contents")));
	}

	@Test
	public void listsARemoteFolderAsAFunction() throws Exception {
		listFolder();
		String cfg = config(servers.ftpPort, "local");
		assertEquals("directory dir, file a.txt", names(runner.call(
				"com.torneno.ps.plugins.filetransfer.ftp.ReturnRemoteFolderContentsOverFTP#getRemoteFolderContentsOverFTP", cfg, "/list")));
		assertEquals("directory dir, file a.txt", names(runner.call(
				"com.torneno.ps.plugins.filetransfer.ftp.GetRemoteFolderContentsOverFTPExpression#getRemoteFolderContentsOverFTP", cfg, "/list")));
	}

	@Test
	public void aWrongPasswordFails() throws Exception {
		Map<String, Object> out = run("ftp.RemoveFileOverFTP", "config=" + config(servers.ftpPort, "bad"), "remoteFilePath=/x.txt");
		assertEquals("FAILED", out.get("status"));
		assertEquals("Login failed with username: ft", out.get("error"));
	}
}
