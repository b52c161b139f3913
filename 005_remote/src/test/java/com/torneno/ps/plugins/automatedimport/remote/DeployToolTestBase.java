package com.torneno.ps.plugins.automatedimport.remote;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.DeployServer;

/**
 * Runs a deploy tool as a user does (its own JVM, in a working folder holding app.zip) against the
 * stand-in deployment endpoint (user admin, password secret). Used by the tests of 005_remote and
 * 006_remote (a test-jar of 005_remote).
 */
public abstract class DeployToolTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Class<?> tool;
	private HttpServer server;
	protected File dir;
	protected File uploads;
	protected String url;
	protected String output;

	protected DeployToolTestBase(Class<?> tool) {
		this.tool = tool;
	}

	@Before
	public void startServer() throws Exception {
		dir = tmp.newFolder("work");
		uploads = tmp.newFolder("uploads");
		server = DeployServer.start(0, "admin", "secret", uploads);
		url = "http://localhost:" + server.getAddress().getPort() + "/suite";
		zip("app.zip", "application/app.xml");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the tool with the arguments; its output (stdout and stderr) goes to {@code output}. */
	protected int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), tool.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		process.getOutputStream().close();
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	/** The log the stand-in server wrote for the first deployment. */
	protected String deploymentLog() throws Exception {
		return new String(Files.readAllBytes(new File(uploads, "1/deployment.log").toPath()), StandardCharsets.UTF_8);
	}

	protected void write(String name, String text) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected void zip(String name, String entry) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write("<content/>".getBytes(StandardCharsets.UTF_8));
		}
	}
}
