package com.torneno.ps.plugins.automatedimport.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.DeployServer;

/**
 * Runs DeployApplication as a user does (its own JVM) against the stand-in deployment endpoint.
 */
public class DeployApplicationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private File uploads;
	private HttpServer server;
	private String url;
	private String output;

	@Before
	public void startServer() throws Exception {
		dir = tmp.newFolder("work");
		uploads = tmp.newFolder("uploads");
		server = DeployServer.start(0, "admin", "secret", uploads);
		url = "http://localhost:" + server.getAddress().getPort() + "/suite";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "app.zip")))) {
			zip.putNextEntry(new ZipEntry("application/app.xml"));
			zip.write("<content/>".getBytes(StandardCharsets.UTF_8));
		}
		Files.write(new File(dir, "tables.sql").toPath(), "create table t (id int);".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void deploysApplicationWithDdl() throws Exception {
		int code = run("-username", "admin", "-password", "secret", "-url", url, "-application_path", "app.zip",
				"-ddl_path", "tables.sql", "-ddl_ds", "jdbc/ds", "-force_import", "true");

		assertEquals(output, 0, code);
		assertTrue(output, output.contains("Status: Complete. Current step: Import."));
		assertTrue(new File(uploads, "1/ddlFile0/tables.sql").isFile());
		String log = new String(Files.readAllBytes(new File(uploads, "1/deployment.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("dsName0=jdbc/ds") && log.contains("forceImport=true"));
	}

	@Test
	public void failedDeploymentEndsWithExit1() throws Exception {
		int code = run("-username", "admin", "-password", "secret", "-url", url, "-application_path", "tables.sql");

		assertEquals(output, 1, code);
		assertTrue(output, output.contains("Status: Failed."));
	}

	@Test
	public void ddlDsWithoutDdlPathEndsWithExit1() throws Exception {
		assertEquals(1, run("-username", "admin", "-password", "secret", "-url", url, "-application_path", "app.zip", "-ddl_ds", "jdbc/ds"));
		assertTrue(output, output.contains("The number of DDL scripts provided is not the same"));
	}

	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), DeployApplication.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		process.getOutputStream().close();
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor();
	}
}
