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
 * Runs ImportApplication as a user does (its own JVM, in a working folder that may hold
 * import-manager.properties and metrics.properties) against the stand-in deployment endpoint.
 */
public class ImportApplicationTest {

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
		zip("app.zip", "application/app.xml");
		zip("patch.zip", "content/rule.xml");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void deploysWithPropertiesFilesAndFlywayFolders() throws Exception {
		write("import-manager.properties", "username=admin\npassword=wrong\nurl=" + url + "\ninspectOnly=false\n");
		write("metrics.properties", "pipelineUsage=true\n");
		for (int i = 0; i < 3; i++) {
			write("fw" + i + "/V" + i + "__step.sql", "select " + i + ";");
		}
		int code = run("-password", "secret", "-application_path", "app.zip", "-flyway_path", "fw0,fw1,fw2", "-ddl_ds", "ds0,ds1,ds2");

		assertEquals(output, 0, code);
		assertTrue(output, output.contains("Status: Complete. Current step: Import."));
		for (int i = 0; i < 3; i++) {
			assertTrue("folder " + i, new File(uploads, "1/flywayDirectory" + i + "/V" + i + "__step.sql").isFile());
		}
		String log = new String(Files.readAllBytes(new File(uploads, "1/deployment.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("dsName2=ds2") && log.contains("pipelineUsage=true") && log.contains("inspectOnly=false"));
	}

	@Test
	public void inspectOnlySendsInspectOnlyTrue() throws Exception {
		int code = run("-username", "admin", "-password", "secret", "-url", url, "-application_path", "app.zip", "-inspect_only");

		assertEquals(output, 0, code);
		assertTrue(output, output.contains("Status: Complete. Current step: Inspect."));
	}

	@Test
	public void versionPrintsTheBuildVersion() throws Exception {
		assertEquals(0, run("-version"));
		assertTrue(output, output.trim().matches("\\d+(\\.\\d+)+"));
	}

	@Test
	public void missingPasswordEndsWithExit1() throws Exception {
		assertEquals(1, run("-username", "admin", "-url", url, "-application_path", "app.zip"));
		assertTrue(output, output.contains("The \"password\" argument is required"));
	}

	@Test
	public void ddlDsWithoutDdlPathEndsWithExit1() throws Exception {
		assertEquals(1, run("-username", "admin", "-password", "secret", "-url", url, "-application_path", "app.zip", "-ddl_ds", "ds0"));
		assertTrue(output, output.contains(ValidateParameters.ONLY_DDL_DS_ERROR_MESSAGE));
	}

	@Test
	public void patchZipWithoutUuidEndsWithExit1() throws Exception {
		assertEquals(1, run("-username", "admin", "-password", "secret", "-url", url, "-application_path", "patch.zip"));
		assertTrue(output, output.contains(ValidateParameters.APPLICATION_IMPORT_ERROR_MESSAGE));
		assertEquals(0, uploads.list().length);
	}

	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), ImportApplication.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		process.getOutputStream().close();
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	private void write(String name, String text) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void zip(String name, String entry) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write("<content/>".getBytes(StandardCharsets.UTF_8));
		}
	}
}
