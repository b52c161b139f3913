package com.torneno.ps.plugins.filetransfer;

import com.torneno.suiteapi.content.ContentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Host;
import standin.Runner;

/**
 * The jobs run as the host runs them (standin.Runner, in process) against the in-process servers, whose
 * user's home is the folder {@code remote}. Credentials key "local" holds the right password, "bad" a
 * wrong one. The jobs that FTP and SFTP share are run here for the protocol of the subclass.
 */
public abstract class JobsTestBase {

	/** "FTP" or "SFTP": the services are {@code <protocol in lower case>.<job>Over<protocol>}. */
	protected abstract String protocol();

	protected abstract int port();

	/** Connections (FTP) or sessions (SSH) open to the server now. */
	protected abstract int openConnections();

	private String service(String job) {
		return protocol().toLowerCase() + "." + job + "Over" + protocol();
	}

	protected String config() {
		return "config=" + config(port(), "local");
	}

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	protected static TransferServers servers;
	protected static File remote;
	protected static Runner runner;

	@BeforeClass
	public static void start() throws Exception {
		remote = tmp.newFolder("remote");
		File home = tmp.newFolder("host");
		write(new File(home, "credentials.properties"), "system.local.username=ft\nsystem.local.password=secret\n"
				+ "system.bad.username=ft\nsystem.bad.password=wrong\n");
		servers = new TransferServers(remote, "ft", "secret");
		runner = new Runner(new Host(home));
	}

	@AfterClass
	public static void stop() throws Exception {
		servers.close();
	}

	protected static String config(int port, String key) {
		return "{serverHostName:127.0.0.1,serverPort:" + port + ",scsExternalSystemKey:" + key + "}";
	}

	protected static Map<String, Object> run(String service, String... inputs) throws Exception {
		return runner.run("com.torneno.ps.plugins.filetransfer." + service, inputs);
	}

	protected static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	protected static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** A new document holding the text. */
	protected static Long document(String fileName, String text) throws Exception {
		return runner.upload(write(new File(tmp.newFolder(), fileName), text));
	}

	/** Text of the document's current version. */
	protected static String text(Object documentId) throws Exception {
		return read(new File(runner.getHost().service(ContentService.class).getInternalFilename((Long) documentId)));
	}

	@Test
	public void removesARemoteFile() throws Exception {
		File f = write(new File(remote, "gone.txt"), "x");
		assertEquals("SUCCESS", run(service("RemoveFile"), config(), "remoteFilePath=/gone.txt").get("status"));
		assertFalse(f.exists());
	}

	@Test
	public void renamesARemoteFile() throws Exception {
		write(new File(remote, "old.txt"), "x");
		Map<String, Object> out = run(service("RenameFile"), config(), "oldRemoteFilePath=/old.txt",
				"newRemoteFilePath=/new.txt");
		assertEquals("SUCCESS", out.get("status"));
		assertTrue(new File(remote, "new.txt").isFile());
	}

	/** Waits up to five seconds for the server to see the connections of a job closed. */
	protected void assertClosed(String job) throws Exception {
		for (int i = 0; i < 100 && openConnections() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(job + " left connections open", 0, openConnections());
	}

	/** Runs a job that fails and checks that it closed its connection all the same. */
	protected void failsAndCloses(String job, String... inputs) throws Exception {
		assertEquals(job, "FAILED", run(job, inputs).get("status"));
		assertClosed(job);
	}

	@Test
	public void aFailedRemoveOrRenameClosesItsConnection() throws Exception {
		failsAndCloses(service("RemoveFile"), config(), "remoteFilePath=/none.txt");
		failsAndCloses(service("RenameFile"), config(), "oldRemoteFilePath=/none.txt", "newRemoteFilePath=/other.txt");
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
		Map<String, Object> out = run(service("GetRemoteFolderContents"), config(), "serverRemoteFolder=/list");
		assertEquals("SUCCESS", out.get("status"));
		assertEquals("directory dir, file a.txt", names(out.get("contents")));
	}

	@Test
	public void listsARemoteFolderAsAFunction() throws Exception {
		listFolder();
		String cfg = config(port(), "local");
		String p = "com.torneno.ps.plugins.filetransfer." + protocol().toLowerCase() + ".";
		String function = "#getRemoteFolderContentsOver" + protocol();
		assertEquals("directory dir, file a.txt",
				names(runner.call(p + "ReturnRemoteFolderContentsOver" + protocol() + function, cfg, "/list")));
		assertEquals("directory dir, file a.txt",
				names(runner.call(p + "GetRemoteFolderContentsOver" + protocol() + "Expression" + function, cfg, "/list")));
	}
}
