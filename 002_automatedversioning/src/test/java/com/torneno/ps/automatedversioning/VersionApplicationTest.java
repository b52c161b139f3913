/*
 * Runs the command-line entry point VersionApplication.main end to end against Git repositories on
 * the local disk, then checks its exit status, its printed help and its log text; the last test
 * calls VersionUtils.shouldMarkAsChanged directly. Before each test the static settings in
 * VersionManagerProperties are reset and loaded with the package repository values, and a test may
 * then point them elsewhere. Within one test the settings stay put between calls to main. Log text
 * is caught by a root-logger appender and standard output by a muted SystemOutRule, and
 * ExpectedSystemExit intercepts System.exit so the JVM keeps running.
 */
package com.torneno.ps.automatedversioning;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.ps.automatedversioning.helper.Version;
import com.torneno.ps.automatedversioning.properties.VersionManagerProperties;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.ExpectedSystemExit;
import org.junit.contrib.java.lang.system.SystemOutRule;

/**
 * The jobs the command line runs that GitAddContentsTest and GitBuildPackageTest do not, through
 * VersionApplication.main, then rules the jobs rest on.
 */
public class VersionApplicationTest {
	/**
	 * main ends in System.exit; this rule turns the exit into a SecurityException, then checks the
	 * expected status and any checkAssertionAfterwards block once the test method ends.
	 */
	@Rule
	public final ExpectedSystemExit exit = ExpectedSystemExit.none();
	@Rule
	public final SystemOutRule out = new SystemOutRule().enableLog().mute();

	private final StringWriter log = new StringWriter();
	private final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);

	@Before
	public void setUp() {
		// Attached to the root logger so events that reach the root land in the writer; tearDown
		// removes it so appenders from earlier test instances do not pile up.
		Logger.getRootLogger().addAppender(appender);
		// The settings are static, so resetting them first keeps the repo URL and path set by one
		// test out of the next.
		VersionManagerProperties.reset();
		TestUtils.setAllProperties("git", TestUtils.packageRepoUrl, TestUtils.packageRepoPath, TestUtils.packagePath);
	}

	@After
	public void tearDown() {
		Logger.getRootLogger().removeAppender(appender);
	}

	@Test
	public void updateLocalRepoClonesThenPulls() throws Exception {
		String url = new File(TestUtils.ROOT, "remotes/update-repo.git").getPath();
		File local = new File(TestUtils.ROOT, "local/update-repo");
		// A remote with one commit holding README.md; the settings are then pointed at it and at a
		// fresh local path.
		TestUtils.remote(url, null, new String[] {"README.md", "# update"});
		VersionManagerProperties.setRepoUrl(url);
		VersionManagerProperties.setRepoPath(local.getPath());
		String[] args = {"-action", "updateLocalRepo", "-vc_username", "u", "-vc_password", "p"};
		// There is no local copy yet, so this first run must clone it; the catch lets the test go
		// on after main exits.
		try {
			VersionApplication.main(args);
		} catch (SecurityException exitCalled) {
			// System.exit, stopped by the rule, which keeps the status of this first call
		}
		assertTrue(new File(local, "README.md").exists());

		File other = new File(TestUtils.ROOT, "local/update-repo-other");
		// A second clone pushes a new commit, so the remote is one commit ahead and only a pull
		// can bring later.txt into the local copy.
		try (Git git = Git.cloneRepository().setURI(url).setDirectory(other).call()) {
			FileUtils.writeStringToFile(new File(other, "later.txt"), "later", StandardCharsets.UTF_8);
			git.add().addFilepattern(".").call();
			git.commit().setMessage("later").call();
			git.push().call();
		}
		// The expectations are set before the call because the exit ends the method, and no line
		// after main would run.
		exit.expectSystemExitWithStatus(0);
		exit.checkAssertionAfterwards(() -> assertTrue(new File(local, "later.txt").exists()));
		// The action and credentials are in the settings now (as version-manager.properties may hold them).
		VersionApplication.main(new String[0]);
	}

	@Test
	public void cloneTakesTheBranchWhenTheRemoteHeadIsUnborn() throws Exception {
		String url = new File(TestUtils.ROOT, "remotes/unborn-head.git").getPath();
		File local = new File(TestUtils.ROOT, "local/unborn-head");
		TestUtils.remote(url, null, new String[] {"README.md", "# master only"});
		try (Git bare = Git.open(new File(url))) {
			// Relinks the remote's HEAD to refs/heads/main, a branch the remote was not made with,
			// so HEAD points at no commit; the clone must still bring README.md from the branch
			// that holds it.
			bare.getRepository().getRefDatabase().newUpdate(Constants.HEAD, false).link(Constants.R_HEADS + "main");
		}
		VersionManagerProperties.setRepoUrl(url);
		VersionManagerProperties.setRepoPath(local.getPath());
		exit.expectSystemExitWithStatus(0);
		exit.checkAssertionAfterwards(() -> assertTrue(new File(local, "README.md").exists()));
		VersionApplication.main(new String[] {"-action", "updateLocalRepo", "-vc_username", "u", "-vc_password", "p"});
	}

	@Test
	public void helpIsPrinted() {
		exit.expectSystemExitWithStatus(0);
		// Help goes to standard output rather than the log, so the check reads the SystemOutRule,
		// and asking for help counts as success.
		exit.checkAssertionAfterwards(() -> assertTrue(out.getLog().contains("-commit_message")));
		VersionApplication.main(new String[] {"-h"});
	}

	@Test
	public void wrongActionEndsWithOne() {
		exit.expectSystemExitWithStatus(1);
		exit.checkAssertionAfterwards(() -> assertTrue(log.toString().contains("The action deploy is invalid")));
		VersionApplication.main(new String[] {"-action", "deploy", "-vc_username", "u", "-vc_password", "p"});
	}

	@Test
	public void missingActionEndsWithOne() {
		exit.expectSystemExitWithStatus(1);
		exit.checkAssertionAfterwards(() -> assertTrue(log.toString().contains("The -action option must be used")));
		VersionApplication.main(new String[] {"-vc_username", "u", "-vc_password", "p"});
	}

	@Test
	public void ddlDsWithoutDdlPathEndsWithOne() {
		exit.expectSystemExitWithStatus(1);
		exit.checkAssertionAfterwards(() -> assertTrue(log.toString().contains("must be used together")));
		VersionApplication.main(new String[] {"-action", "addContents", "-application_path", TestUtils.appZipPath,
				"-ddl_ds", "jdbc/One", "-vc_username", "u", "-vc_password", "p"});
	}

	@Test
	public void marksByVersionOfThePackage() {
		String app = "x/application_files/application/a.xml";
		String model = "x/application_files/processModel/m.xml";
		// Version compares part by part as numbers, so 16.2 is below 16.10 because 2 < 10, even
		// though the text 16.2 sorts above 16.10. Version.parse uses its second argument only when
		// the first is blank, so the last case compares 7.0.0.0.
		assertTrue(VersionUtils.shouldMarkAsChanged(app, new Version("16.10.0.0"), false));
		assertFalse(VersionUtils.shouldMarkAsChanged(model, new Version("16.10.0.0"), true));
		assertTrue(VersionUtils.shouldMarkAsChanged(model, Version.parse("16.2", ""), false));
		assertFalse(VersionUtils.shouldMarkAsChanged(model, Version.parse("", "7.0.0.0"), false));
	}
}
