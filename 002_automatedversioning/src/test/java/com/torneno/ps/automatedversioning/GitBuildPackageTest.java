/*
 * Checks which files VCSAndBuildController.buildPackage puts into a package for each mix of null
 * and given start and end commits in the package repository. setUp points the shared properties at
 * that repository. Each test then builds, unpacks the package zip and the application zip inside
 * it into packagePath, and checks the file fields. tearDown empties packagePath so that no test
 * sees files left by another.
 */
package com.torneno.ps.automatedversioning;

import java.io.File;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.ExpectedSystemExit;

public class GitBuildPackageTest extends TestCase {
	/**
	 * appXmlFile is expected when the range ends at the first commit, and newAppXmlFile when it
	 * starts there.
	 */
	private File appXmlFile = new File(TestUtils.packagePath, "application" + File.separator + "_a-0000db64-d317-8000-0315-010000010000_2028.xml");
	private File newAppXmlFile = new File(TestUtils.packagePath, "application" + File.separator + "_a-0000db64-d317-8000-0315-010000010000_2043.xml");
	private File newTextFile = new File(TestUtils.packagePath, "file.txt");
	/**
	 * README.md is never expected in any package.
	 */
	private File readmeFile = new File(TestUtils.packagePath, "README.md");
	@Rule
    public final ExpectedSystemExit exit = ExpectedSystemExit.none();
	
	@Override
	protected void setUp() throws Exception {
		BasicConfigurator.configure();
	    Logger.getRootLogger().setLevel(Level.INFO);
	    // Runs before every test, so each build reads the package repository.
	    TestUtils.setAllProperties("GIT", TestUtils.packageRepoUrl, TestUtils.packageRepoPath, TestUtils.packagePath);
	}
	
	
	// test build package when both start and end commit ids are null
	@Test
	public void testBuildPackageNoStartHashNoEndHash() throws Exception {
		// With both commits null, the package holds appXmlFile but not the README.
		VCSAndBuildController.buildPackage("test-user", "<password>", null, null);
		VersionUtils.unzipToPath(TestUtils.packagePath + File.separator + VersionUtils.PACKAGE_FILE_NAME_ZIP, TestUtils.packagePath, false);
		VersionUtils.unzipToPath(TestUtils.packagePath + File.separator + VersionUtils.APPLICATION_FILE_NAME_ZIP, TestUtils.packagePath, false);

		assertEquals(readmeFile.exists(), false);
		assertEquals(appXmlFile.exists(), true);
	}
	
	
	// test build package when start commit id is specified and end commit id is null
	@Test
	public void testBuildPackageWithStartHashNoEndHash() throws Exception {
		VCSObject obj = new GitObject("test-user", "<password>");
		// Updates the repository through GitObject before building from a fixed commit.
		obj.update();
		
		// Starting at the first commit leaves out appXmlFile but brings in newAppXmlFile and
		// file.txt, so only changes made after that commit are packaged.
		VCSAndBuildController.buildPackage("test-user", "<password>", TestUtils.packageRepoFirstCommit, null);
		VersionUtils.unzipToPath(TestUtils.packagePath + File.separator + VersionUtils.PACKAGE_FILE_NAME_ZIP, TestUtils.packagePath, false);
		VersionUtils.unzipToPath(TestUtils.packagePath + File.separator + VersionUtils.APPLICATION_FILE_NAME_ZIP, TestUtils.packagePath, false);

		assertEquals(readmeFile.exists(), false);
		assertEquals(appXmlFile.exists(), false);
		assertEquals(newAppXmlFile.exists(), true);
		assertEquals(newTextFile.exists(), true);		
	}
	
	
	// test build package when end commit id is specified and start commit id is null
	@Test
	public void testBuildPackageNoStartHashWithEndHash() throws Exception {
		VCSObject obj = new GitObject("test-user", "<password>");
		obj.update();

		// Ending at the first commit gives the opposite: appXmlFile is present and newAppXmlFile
		// is absent.
		VCSAndBuildController.buildPackage("test-user", "<password>", null, TestUtils.packageRepoFirstCommit);
		VersionUtils.unzipToPath(TestUtils.packagePath + File.separator + VersionUtils.PACKAGE_FILE_NAME_ZIP, TestUtils.packagePath, false);
		VersionUtils.unzipToPath(TestUtils.packagePath + File.separator + VersionUtils.APPLICATION_FILE_NAME_ZIP, TestUtils.packagePath, false);

		assertEquals(readmeFile.exists(), false);
		assertEquals(newAppXmlFile.exists(), false);
		assertEquals(appXmlFile.exists(), true);
	}
	
	
	// test build package when both start and end commit ids are specified
	@Test
	public void testBuildPackageWithStartHashAndEndHash() throws Exception {
		VCSObject obj = new GitObject("test-user", "<password>");
		obj.update();

		// For the range from the first to the second commit, file.txt is absent even though it
		// appears when the end is open, so it was added after the second commit.
		VCSAndBuildController.buildPackage("test-user", "<password>", TestUtils.packageRepoFirstCommit, TestUtils.packageRepoSecondCommit);
		VersionUtils.unzipToPath(TestUtils.packagePath + File.separator + VersionUtils.PACKAGE_FILE_NAME_ZIP, TestUtils.packagePath, false);
		VersionUtils.unzipToPath(TestUtils.packagePath + File.separator + VersionUtils.APPLICATION_FILE_NAME_ZIP, TestUtils.packagePath, false);

		assertEquals(newAppXmlFile.exists(), true);
		assertEquals(appXmlFile.exists(), false);
		assertEquals(newTextFile.exists(), false);		
	}
	
	
	// helper function to clean up package path
	public void tearDown() throws Exception {
       // Runs after every test.
       FileUtils.cleanDirectory(new File(TestUtils.packagePath));
    }
}
