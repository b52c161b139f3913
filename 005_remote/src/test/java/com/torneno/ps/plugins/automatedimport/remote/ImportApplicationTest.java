package com.torneno.ps.plugins.automatedimport.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs ImportApplication as a user does (its own JVM, in a working folder that may hold
 * import-manager.properties and metrics.properties) against the stand-in deployment endpoint.
 */
public class ImportApplicationTest extends DeployToolTestBase {

	public ImportApplicationTest() {
		super(ImportApplication.class);
	}

	@Before
	public void patchZip() throws Exception {
		zip("patch.zip", "content/rule.xml");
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
		String log = deploymentLog();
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
}
