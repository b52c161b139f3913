package com.torneno.ps.plugins.automatedimport.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Runs DeployApplication as a user does (its own JVM) against the stand-in deployment endpoint.
 */
public class DeployApplicationTest extends DeployToolTestBase {

	public DeployApplicationTest() {
		super(DeployApplication.class);
	}

	@Test
	public void deploysApplicationWithDdl() throws Exception {
		write("tables.sql", "create table t (id int);");
		int code = run("-username", "admin", "-password", "secret", "-url", url, "-application_path", "app.zip",
				"-ddl_path", "tables.sql", "-ddl_ds", "jdbc/ds", "-force_import", "true");

		assertEquals(output, 0, code);
		assertTrue(output, output.contains("Status: Complete. Current step: Import."));
		assertTrue(new File(uploads, "1/ddlFile0/tables.sql").isFile());
		String log = deploymentLog();
		assertTrue(log, log.contains("dsName0=jdbc/ds") && log.contains("forceImport=true"));
	}

	@Test
	public void failedDeploymentEndsWithExit1() throws Exception {
		write("notes.txt", "not a ZIP");
		int code = run("-username", "admin", "-password", "secret", "-url", url, "-application_path", "notes.txt");

		assertEquals(output, 1, code);
		assertTrue(output, output.contains("Status: Failed."));
	}

	@Test
	public void ddlDsWithoutDdlPathEndsWithExit1() throws Exception {
		assertEquals(1, run("-username", "admin", "-password", "secret", "-url", url, "-application_path", "app.zip", "-ddl_ds", "jdbc/ds"));
		assertTrue(output, output.contains("The number of DDL scripts provided is not the same"));
	}
}
