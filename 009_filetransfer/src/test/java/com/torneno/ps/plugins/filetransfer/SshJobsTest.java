/*
 * Runs the shared job tests from JobsTestBase as SFTP, so the service names become
 * sftp.<job>OverSFTP on the SSH port, and counts open SSH sessions to check cleanup. The same
 * server and config also serve the SCP jobs under scp.<job>OverSCP. Cases cover sending and
 * receiving over both protocols, receiving into an existing document as a new version, closing the
 * session on every failing job or function, logging in with a generated RSA key when the password
 * is wrong, and the wrong-password error.
 */
package com.torneno.ps.plugins.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.junit.Test;

/** SFTP and SCP jobs against the in-process SSH server. */
public class SshJobsTest extends JobsTestBase {

	@Override
	protected String protocol() {
		return "SFTP";
	}

	@Override
	protected int port() {
		return servers.sshPort;
	}

	@Override
	protected int openConnections() {
		return servers.sshSessions();
	}

	@Test
	public void sendsADocumentOverSftp() throws Exception {
		new File(remote, "out").mkdirs();
		Long doc = document("note.txt", "sent over sftp");
		// Unlike the FTP send, the remote path here names the target file itself, so the copy
		// takes the name note-copy.txt.
		Map<String, Object> out = run("sftp.SendFileOverSFTP", config(), "remoteFilePath=/out/note-copy.txt", "sourceDocument=" + doc);
		assertEquals("SUCCESS", out.get("status"));
		assertEquals("sent over sftp", read(new File(remote, "out/note-copy.txt")));
	}

	@Test
	public void receivesAFileAsANewDocumentOverSftp() throws Exception {
		write(new File(remote, "in/small.txt"), "under eight KiB");
		Map<String, Object> out = run("sftp.ReceiveFileOverSFTP", config(), "remoteFilePath=/in/small.txt",
				"destinationFolder=folder:Received");
		assertEquals("SUCCESS", out.get("status"));
		assertEquals("under eight KiB", text(out.get("document")));
	}

	@Test
	public void sendsADocumentOverScp() throws Exception {
		new File(remote, "scp").mkdirs();
		Long doc = document("plan.txt", "sent over scp");
		Map<String, Object> out = run("scp.SendFileOverSCP", config(), "remoteFilePath=/scp/plan-copy.txt", "sourceDocument=" + doc);
		assertEquals("SUCCESS", out.get("status"));
		assertEquals("sent over scp", read(new File(remote, "scp/plan-copy.txt")));
	}

	@Test
	public void receivesAFileAsANewVersionOverScp() throws Exception {
		Long doc = document("target.txt", "old text");
		write(new File(remote, "in/fresh.txt"), "new text");
		Map<String, Object> out = run("scp.ReceiveFileOverSCP", config(), "remoteFilePath=/in/fresh.txt",
				"destinationFolder=folder:Received", "destinationDocument=" + doc);
		assertEquals("SUCCESS", out.get("status"));
		// The job returns the id it was given, not a new one, and text() reads that document's
		// current version, which now holds the remote file's content.
		assertEquals(doc, out.get("document"));
		assertEquals("new text", text(doc));
	}

	@Test
	public void aMissingRemoteFileFailsIntoAnExistingDocumentOverScp() throws Exception {
		Long doc = document("kept.txt", "kept text");
		Map<String, Object> out = run("scp.ReceiveFileOverSCP", config(), "remoteFilePath=/in/none.txt",
				"destinationFolder=folder:Received", "destinationDocument=" + doc);
		assertEquals("FAILED", out.get("status"));
		// SCP reports a missing file into an existing document with the same message the FTP
		// receive gives.
		assertEquals("Failed to retrieve /in/none.txt.  Verify file exists on remote server.", out.get("error"));
	}

	@Test
	public void aFailedListingOrTransferClosesItsSession() throws Exception {
		// Each failing job below must leave zero SSH sessions; failsAndCloses checks the FAILED
		// status first and then waits for the sessions to drop.
		failsAndCloses("sftp.GetRemoteFolderContentsOverSFTP", config(), "serverRemoteFolder=/none");
		String p = "com.torneno.ps.plugins.filetransfer.sftp.";
		String function = "#getRemoteFolderContentsOverSFTP";
		for (String c : new String[] { "ReturnRemoteFolderContentsOverSFTP", "GetRemoteFolderContentsOverSFTPExpression" }) {
			// Both function classes return null on failure instead of a status map, so only the
			// null result and the closed session are checked.
			assertNull(runner.call(p + c + function, config(port(), "local"), "/none"));
			assertClosed(c);
		}
		failsAndCloses("sftp.ReceiveFileOverSFTP", config(), "remoteFilePath=/none.txt", "destinationFolder=folder:Received");
		failsAndCloses("scp.ReceiveFileOverSCP", config(), "remoteFilePath=/none.txt", "destinationFolder=folder:Received");
		// The folder /none does not exist on the server, so the SCP upload fails.
		failsAndCloses("scp.SendFileOverSCP", config(), "remoteFilePath=/none/x.txt", "sourceDocument=" + document("x.txt", "x"));
	}

	@Test
	public void listsARemoteFolderWithAKey() throws Exception {
		write(new File(remote, "keyed/k.txt"), "k");
		File dir = tmp.newFolder();
		// A 2048-bit RSA pair is generated with JSch. The private key goes to id_rsa and the
		// public key to an OpenSSH authorized_keys file that the server is told to accept.
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		key.writePrivateKey(new File(dir, "id_rsa").getPath());
		key.writePublicKey(new File(dir, "authorized_keys").getPath(), "test");
		servers.acceptKeys(new File(dir, "authorized_keys"));
		// The "bad" credentials hold a wrong password: only the key can log in.
		String cfg = "config=" + config(servers.sshPort, "bad").replace("}", ",privateKeyFile:" + runner.upload(new File(dir, "id_rsa")) + "}");
		Map<String, Object> out = run("sftp.GetRemoteFolderContentsOverSFTP", cfg, "serverRemoteFolder=/keyed");
		// Passing the error as the assertion message shows why the key login failed, if it did.
		assertEquals(String.valueOf(out.get("error")), "SUCCESS", out.get("status"));
		assertEquals("k.txt", ((FolderContent[]) out.get("contents"))[0].getName());
	}

	@Test
	public void aWrongPasswordFails() throws Exception {
		Map<String, Object> out = run("sftp.RemoveFileOverSFTP", "config=" + config(servers.sshPort, "bad"), "remoteFilePath=/x.txt");
		assertEquals("FAILED", out.get("status"));
		// Only the "Auth fail" prefix is checked, so any further detail in the error does not
		// break the test.
		assertTrue(String.valueOf(out.get("error")), String.valueOf(out.get("error")).startsWith("Auth fail"));
	}
}
