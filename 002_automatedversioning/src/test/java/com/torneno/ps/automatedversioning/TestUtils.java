/*
 * The static initializer deletes and rebuilds the fixture tree under ROOT when the class loads, so
 * tests using this class share one set of fixtures per class loading; any failure there surfaces
 * as ExceptionInInitializerError. remote builds each bare "remote" by committing into a scratch
 * work repository and cloning it bare, and zip writes the input archives. setAllProperties writes
 * the static VersionManagerProperties settings that the code under test reads, which is how a test
 * points that code at one fixture.
 */
package com.torneno.ps.automatedversioning;

import com.torneno.ps.automatedversioning.properties.VersionManagerProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;

/**
 * Fixtures made once per test run under target/versioning-fixtures: bare repositories standing for
 * the remotes, the application, multi-application and patch ZIPs and two DDL files. Local clones
 * (the *RepoPath fields) do not exist until the code under test clones them.
 */
public class TestUtils {
	/**
	 * Made absolute against the working directory at class load, so every derived path and
	 * repository URL is absolute.
	 */
	static final File ROOT = new File("target", "versioning-fixtures").getAbsoluteFile();

	/**
	 * The same name is the application XML path in app-repo and in the single-app ZIP, so adding
	 * that ZIP overwrites the committed file at the same path.
	 */
	static final String SINGLE_APP_UUID = "_a-0000d84f-8704-8000-3c3b-010000010000_1716";
	/** Name of the sample application in the application XML; not ASCII, to catch encoding faults. */
	static final String APP_NAME = "Gr\u00fc\u00dfe \u00e0 la carte";

	public static String packagePath = path("package");
	public static String readmeRepoUrl = path("remotes/readme-repo.git");
	public static String appRepoUrl = path("remotes/app-repo.git");
	public static String packageRepoUrl = path("remotes/package-repo.git");
	public static String branchRepoUrl = path("remotes/branch-repo.git");
	public static String sourceGitUrl = path("remotes/source.git");

	public static String readmeRepoPath = path("local/readme-repo");
	public static String appRepoPath = path("local/app-repo");
	public static String packageRepoPath = path("local/package-repo");
	public static String branchRepoPath = path("local/branch-repo");
	public static String targetRepoPath = path("local/target-repo");
	/**
	 * These application_files paths lie inside local clones and exist only after a test has cloned
	 * the remote.
	 */
	public static String applicationFilesForReadmeRepoPath = readmeRepoPath + File.separator + VersionUtils.APPLICATION_FILES_FOLDER_NAME;
	public static String applicationFilesForAppRepoPath = appRepoPath + File.separator + VersionUtils.APPLICATION_FILES_FOLDER_NAME;
	public static String applicationFilesForBranchRepoPath = branchRepoPath + File.separator + VersionUtils.APPLICATION_FILES_FOLDER_NAME;
	public static String applicationFilesForTargetRepoPath = targetRepoPath + File.separator + VersionUtils.APPLICATION_FILES_FOLDER_NAME;
	public static String ddlFilesForAppRepoPath = appRepoPath + File.separator + VersionUtils.DDL_FILES_FOLDER_NAME;

	public static String appZipPath = path("input/single-app.zip");
	public static String multiAppZipPath = path("input/multi-app.zip");
	public static String patchZipPath = path("input/patch.zip");
	public static String firstDdlPath = path("input/ddl1.sql");
	public static String secondDdlPath = path("input/ddl2.sql");

	/** Commits of package-repo: the first adds README.md and the _2028 application XML, the second the _2043 one, the third file.txt. */
	public static String packageRepoFirstCommit;
	/**
	 * Only the first two of package-repo's three commit ids are kept; the third, adding file.txt,
	 * is the tip.
	 */
	public static String packageRepoSecondCommit;

	static {
		try {
			// Clears leftovers of earlier runs, so local clones start absent and remotes are
			// recreated fresh.
			FileUtils.deleteDirectory(ROOT);
			String appXml = appXml(APP_NAME);
			remote(readmeRepoUrl, null, new String[] {"README.md", "# readme"});
			remote(appRepoUrl, null, new String[] {"README.md", "# apps", "application_files/application/" + SINGLE_APP_UUID + ".xml", appXml});
			// Two commits on master, then newBranch created at master's tip, so both branches
			// point at the same commit.
			remote(branchRepoUrl, "newBranch", new String[] {"README.md", "# branches"}, new String[] {"notes.txt", "master has two commits"});
			String[] hashes = remote(packageRepoUrl, null,
					new String[] {"README.md", "# packages", "application_files/application/_a-0000db64-d317-8000-0315-010000010000_2028.xml", appXml("old")},
					new String[] {"application_files/application/_a-0000db64-d317-8000-0315-010000010000_2043.xml", appXml("new")},
					new String[] {"file.txt", "text"});
			packageRepoFirstCommit = hashes[0];
			packageRepoSecondCommit = hashes[1];
			// sourceGitUrl, targetRepoPath and packagePath are made as empty folders, not
			// repositories.
			new File(sourceGitUrl).mkdirs();
			new File(targetRepoPath).mkdirs();
			new File(packagePath).mkdirs();

			// Pairs are entry name then content; document.txt and the zero-length empty.txt sit
			// beside the application XML.
			zip(appZipPath, "application/" + SINGLE_APP_UUID + ".xml", appXml, "content/document.txt", "text", "content/empty.txt", "");
			zip(multiAppZipPath, "application/_a-0000db6d-fe6f-8000-fb7f-010000010000_1608.xml", appXml("one"),
					"application/_a-0000db6d-fe6f-8000-fb7f-010000010000_1616.xml", appXml("two"));
			zip(patchZipPath, "content/SYSTEM_FOLDER_TEMPORARY_DOCS.xml", "<contentHaul><folder/></contentHaul>");
			FileUtils.writeStringToFile(new File(firstDdlPath), "CREATE TABLE av_one (id INT);\n", StandardCharsets.UTF_8);
			FileUtils.writeStringToFile(new File(secondDdlPath), "CREATE TABLE av_two (id INT);\n", StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Settings for one test, on branch master. */
	public static void setAllProperties(String versionControlType, String repoUrl, String repoPath, String packagePath) {
		// Defaults to the release branch and an empty svn trunk.
		setAllProperties(versionControlType, repoUrl, repoPath, packagePath, VersionUtils.RELEASE_BRANCH_NAME, "");
	}

	public static void setAllProperties(String versionControlType, String repoUrl, String repoPath, String packagePath,
			String branchName, String svnTrunk) {
		VersionManagerProperties.setVersionType(versionControlType);
		VersionManagerProperties.setRepoUrl(repoUrl);
		VersionManagerProperties.setRepoPath(repoPath);
		VersionManagerProperties.setPackagePath(packagePath);
		VersionManagerProperties.setBranchName(branchName);
		VersionManagerProperties.setTrunkName(svnTrunk);
	}

	/** An application XML whose globalIdMap has an empty content item. */
	static String appXml(String name) {
		// The name is inserted as is, so it must contain no XML markup to keep the document well
		// formed.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<applicationHaul><application><name>" + name
				+ "</name></application><globalIdMap><item><type>content</type><uuids/></item></globalIdMap></applicationHaul>\n";
	}

	/**
	 * Makes a bare repository at url with one commit per array of (path, content) pairs, master
	 * checked out and, if given, a second branch at master's tip. Gives the commit ids.
	 */
	static String[] remote(String url, String branch, String[]... commits) throws Exception {
		// A scratch sibling folder named url + ".work", deleted once the bare clone exists.
		File work = new File(url + ".work");
		String[] hashes = new String[commits.length];
		// The initial branch is set explicitly so master exists regardless of git's default branch
		// name.
		try (Git git = Git.init().setDirectory(work).setInitialBranch(VersionUtils.RELEASE_BRANCH_NAME).call()) {
			for (int c = 0; c < commits.length; c++) {
				// Each commit array alternates path and content, so an odd-length array throws
				// ArrayIndexOutOfBoundsException.
				for (int i = 0; i < commits[c].length; i += 2) {
					FileUtils.writeStringToFile(new File(work, commits[c][i]), commits[c][i + 1], StandardCharsets.UTF_8);
				}
				// Staging "." after each round of writes makes every commit hold only that round's
				// new or changed files.
				git.add().addFilepattern(".").call();
				hashes[c] = git.commit().setMessage("commit " + c).call().getName();
			}
			if (branch != null) {
				git.branchCreate().setName(branch).call();
			}
		}
		// A bare clone with all branches copies every local branch of the work repository,
		// newBranch included, into the remote's own branches.
		try (Git bare = Git.cloneRepository().setBare(true).setCloneAllBranches(true).setURI(work.getPath()).setDirectory(new File(url)).call()) {
			// No background gc after a push: it would race with the tests' cleanup of the folder.
			bare.getRepository().getConfig().setBoolean("receive", null, "autogc", false);
			// save writes the autogc setting to the bare repository's config file; without it, the
			// change would stay in memory only.
			bare.getRepository().getConfig().save();
		}
		FileUtils.deleteDirectory(work);
		return hashes;
	}

	static void zip(String zipPath, String... namesAndContents) throws IOException {
		// Creates the input folder on first use.
		new File(zipPath).getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				// Content is written as UTF-8, so the non-ASCII APP_NAME survives into the
				// archives.
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}

	private static String path(String relative) {
		return new File(ROOT, relative).getPath();
	}
}
