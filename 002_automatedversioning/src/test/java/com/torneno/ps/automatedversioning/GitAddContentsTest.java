/*
 * Tests VCSAndBuildController.addContents against Git repositories by importing a zip and then
 * checking which files land in the working copy. Each test first points the shared properties at
 * one repository with TestUtils.setAllProperties, then imports, then looks for files under that
 * repository's folders. A counter of imports that returned normally tells the finally block how
 * many times resetSingleCommit must rewind and force-push. The helpers open a GitObject on
 * whichever repository the properties name at that moment, so the properties must be set before
 * any helper runs. The empty-repository test does not rewind; it creates a bare repository and
 * then wipes both folders.
 */
package com.torneno.ps.automatedversioning;

import com.torneno.ps.automatedversioning.helper.UpdateAppXmlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each test commits to a shared repository and pushes. The finally block removes the commits the
 * test made (none when its import failed first), so every test starts from the same remote tip.
 */
public class GitAddContentsTest extends TestCase {
	private final Logger LOG = Logger.getLogger(GitAddContentsTest.class);

	@Override
	protected void setUp() throws Exception {
		// Runs before every test, sending log4j output to the console at INFO level.
		BasicConfigurator.configure();
	    Logger.getRootLogger().setLevel(Level.INFO);
	}
	

	// test add contents for a single app on readme repository
	@Test
	public void testAddContentsSingleApp() throws Exception {
		// Stays 0 if addContents throws, so the finally block then resets nothing.
		int commits = 0;
		try {
			// Every later call, helpers included, reads this repository from the shared
			// properties, so this has to come first.
			TestUtils.setAllProperties("GIT", TestUtils.readmeRepoUrl, TestUtils.readmeRepoPath, TestUtils.packagePath);
			
			// Empty arrays mean no DDL files and no data-source names; the last two arguments are
			// null here, while other tests pass a message and an application file name.
			VCSAndBuildController.addContents("test-user", "<password>", TestUtils.appZipPath, new String[0], new String[0], null,null);
			// Counted only after the import returns, so a failed import is never rewound.
			commits++;
			
			File singleAppXmlFile = new File(TestUtils.applicationFilesForReadmeRepoPath, "application" + File.separator + "_a-0000d84f-8704-8000-3c3b-010000010000_1716.xml");
			assertEquals(singleAppXmlFile.exists(), true);
			
			File metadataFile = new File(TestUtils.readmeRepoPath, "metadata.properties");
			assertEquals(metadataFile.exists(), true);
			
		} finally {
			// Rewinds one commit per counted import, restoring the remote tip.
			for (; commits > 0; commits--) resetSingleCommit(TestUtils.readmeRepoUrl, TestUtils.readmeRepoPath);
		}	
			
	}
	 
	
	// test add contents for multiple apps on app repository
	@Test
	public void testAddContentsMultiApps() throws Exception {
		int commits = 0;
		try {
			TestUtils.setAllProperties("GIT", TestUtils.appRepoUrl, TestUtils.appRepoPath, TestUtils.packagePath);
			
			// Both DDL paths are passed, and so are two data-source names, one for each DDL file
			// in the same order.
			VCSAndBuildController.addContents("test-user", "<password>", TestUtils.multiAppZipPath, new String[]{TestUtils.firstDdlPath, TestUtils.secondDdlPath}, new String[] {"jdbc/AppianAnywhere", "jdbc/AppianAnywhere"}, "Adding multiple apps", null);
			commits++;
			
			
			// Each application in the multi-app zip must produce its own XML under the application
			// folder.
			File multiAppXmlFile1 = new File(TestUtils.applicationFilesForAppRepoPath, "application" + File.separator + "_a-0000db6d-fe6f-8000-fb7f-010000010000_1608.xml");
			File multiAppXmlFile2 = new File(TestUtils.applicationFilesForAppRepoPath, "application" + File.separator + "_a-0000db6d-fe6f-8000-fb7f-010000010000_1616.xml");
			assertEquals(multiAppXmlFile1.exists(), true);
			assertEquals(multiAppXmlFile2.exists(), true);
			
			// Only one DDL file is checked, by the name ddl1.sql under the DDL folder.
			File ddlFile = new File(TestUtils.ddlFilesForAppRepoPath, "ddl1.sql");
			assertEquals(ddlFile.exists(), true);
			
		} finally {
			for (; commits > 0; commits--) resetSingleCommit(TestUtils.appRepoUrl, TestUtils.appRepoPath);
		}		
	}
	 
	
	// test add contents for a patch on app repository
	@Test
	public void testAddContentsPatch() throws Exception {
		int commits = 0;
		try {
			TestUtils.setAllProperties("GIT", TestUtils.appRepoUrl, TestUtils.appRepoPath, TestUtils.packagePath);
			
			// The last argument names an application XML without its extension; the patch content
			// is expected to be listed in that file, as checked below.
			VCSAndBuildController.addContents("test-user", "<password>", TestUtils.patchZipPath, new String[0], new String[0], null,"_a-0000d84f-8704-8000-3c3b-010000010000_1716");
			commits++;
			
			File importedFile = new File(TestUtils.applicationFilesForAppRepoPath, "content" + File.separator + "SYSTEM_FOLDER_TEMPORARY_DOCS.xml");
			assertEquals(importedFile.exists(), true);

			File appXmlFile = new File(TestUtils.applicationFilesForAppRepoPath, "application" + File.separator + "_a-0000d84f-8704-8000-3c3b-010000010000_1716.xml");
			
			// Parses the application XML and collects the uuids under its content element; the
			// patched object's uuid must be among them.
			try (InputStream appFis = new FileInputStream(appXmlFile)) {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				Document doc = documentBuilder.parse(appFis);
				
				Map<String, Element> elementMap = UpdateAppXmlHelper.buildElementMap(doc);
				Element uuidsElem = UpdateAppXmlHelper.getUuidsElem(elementMap.get("content"), "content");
				
				Set<String> uuidSet = UpdateAppXmlHelper.generateExistingUuidsList(uuidsElem);
				assertEquals(uuidSet.contains("SYSTEM_FOLDER_TEMPORARY_DOCS"), true);
			}
			// The rewritten XML keeps its non-ASCII text (written in the UTF-8 it declares).
			assertEquals(FileUtils.readFileToString(appXmlFile, StandardCharsets.UTF_8).contains(TestUtils.APP_NAME), true);
			
		} finally {
			for (; commits > 0; commits--) resetSingleCommit(TestUtils.appRepoUrl, TestUtils.appRepoPath);
		}	
	}
	
	
	// test add contents to an empty repository
	@Test
	public void testAddContentsEmptyRepo() throws Exception {
		try {
			// Here the remote is a local folder, which the next line turns into an empty bare
			// repository before anything is imported.
			TestUtils.setAllProperties("GIT", TestUtils.sourceGitUrl, TestUtils.targetRepoPath, TestUtils.packagePath);
	    	this.initializeBareRepo(TestUtils.sourceGitUrl);
	    	
	    	VCSAndBuildController.addContents("test-user", "<password>", TestUtils.appZipPath, new String[0], new String[0], null,null);
	    	
	    	File singleAppXmlFile = new File(TestUtils.applicationFilesForTargetRepoPath, "application" + File.separator + "_a-0000d84f-8704-8000-3c3b-010000010000_1716.xml");
			assertEquals(singleAppXmlFile.exists(), true);
			
			File metadataFile = new File(TestUtils.targetRepoPath, "metadata.properties");
			assertEquals(metadataFile.exists(), true);

		} finally {
			// Instead of rewinding commits, both the bare remote and the working copy are emptied
			// but kept.
			FileUtils.cleanDirectory(new File(TestUtils.sourceGitUrl));
			FileUtils.cleanDirectory(new File(TestUtils.targetRepoPath));
		}	
	    
	}
	
	
	//test add contents for a branch
	@Test
	public void testBranch() throws Exception {
		VCSObject obj = null;
		int commits = 0;
		try {
			// The two extra arguments select the branch newBranch and an empty string; the assert
			// checks that the working copy really is on newBranch before importing.
			TestUtils.setAllProperties("GIT", TestUtils.branchRepoUrl, TestUtils.branchRepoPath, TestUtils.packagePath, "newBranch", "");
			assertEquals(getBranchName(), "newBranch");
			
			VCSAndBuildController.addContents("test-user", "<password>", TestUtils.appZipPath, new String[0], new String[0],null,null);
			commits++;
			
			File singleAppXmlFile = new File(TestUtils.applicationFilesForBranchRepoPath, "application" + File.separator + "_a-0000d84f-8704-8000-3c3b-010000010000_1716.xml");
			assertEquals(singleAppXmlFile.exists(), true);
			
			File metadataFile = new File(TestUtils.branchRepoPath, "metadata.properties");
			assertEquals(metadataFile.exists(), true);
			
			// Switching to master and finding no metadata.properties there shows the import was
			// committed only on newBranch.
			obj = new GitObject("test-user", "<password>");
			obj.checkout("master");
			assertEquals(metadataFile.exists(), false);
			
			// Returns to newBranch so that the working copy is back on that branch when the
			// finally block resets.
			obj.checkout("newBranch");
			
		} finally {
			for (; commits > 0; commits--) resetSingleCommit(TestUtils.branchRepoUrl, TestUtils.branchRepoPath);
			obj.close();
		}	
	
	}
	


	//test that mark files as dirty is working properly
	@Test
	public void testMarkFilesAsDirty() throws Exception {
		int commits = 0;
		try {
			TestUtils.setAllProperties("GIT", TestUtils.appRepoUrl, TestUtils.appRepoPath, TestUtils.packagePath);
			
			VCSAndBuildController.addContents("test-user", "<password>", TestUtils.appZipPath, new String[0], new String[0],null,null);
			commits++;
			// The same zip is imported a second time, so the second import finds files that have
			// not changed.
			VCSAndBuildController.addContents("test-user", "<password>", TestUtils.appZipPath, new String[0], new String[0],null,null);
			commits++;
			// An unchanged non-XML file keeps its text and gets a space added; an empty one becomes a space.
			assertEquals("text ", FileUtils.readFileToString(new File(TestUtils.applicationFilesForAppRepoPath, "content" + File.separator + "document.txt"), StandardCharsets.UTF_8));
			assertEquals(" ", FileUtils.readFileToString(new File(TestUtils.applicationFilesForAppRepoPath, "content" + File.separator + "empty.txt"), StandardCharsets.UTF_8));
			
			// Starting at HEAD~1, the package covers only the second import, yet the application
			// XML is still expected in it.
			VCSAndBuildController.buildPackage("test-user", "<password>", "HEAD~1", null);
			
			// The package zip holds the application zip, so the outer zip is unpacked first and
			// then the inner one, both into packagePath.
			VersionUtils.unzipToPath(TestUtils.packagePath + File.separator + VersionUtils.PACKAGE_FILE_NAME_ZIP, TestUtils.packagePath, false);
			VersionUtils.unzipToPath(TestUtils.packagePath + File.separator + VersionUtils.APPLICATION_FILE_NAME_ZIP, TestUtils.packagePath, false);
    		
			File singleAppXmlFile = new File(TestUtils.packagePath, "application" + File.separator + "_a-0000d84f-8704-8000-3c3b-010000010000_1716.xml");
			assertEquals(singleAppXmlFile.exists(), true);
			
			
		} finally {
			// One reset for each commit the imports made.
			for (; commits > 0; commits--) resetSingleCommit(TestUtils.appRepoUrl, TestUtils.appRepoPath);
			// Removes the extracted package files so that later tests do not find them.
			FileUtils.cleanDirectory(new File(TestUtils.packagePath));
		}
		
	}
	
	
	//helper function to test get branch name
	public String getBranchName() throws Exception {
		VCSObject obj = null;
		try {
			obj = new GitObject("test-user", "<password>");
			
    		// GitObject wraps a JGit Git handle, and the branch is read from its repository.
    		Repository repo = ((Git)obj.getObject()).getRepository();
    		return repo.getBranch();
    		
		} finally {
			obj.close();
		}
	}
	
	
	//helper function to initialize an empty repository
	public void initializeBareRepo(String sourceGitUrl) throws IllegalStateException, GitAPIException, IOException {
		
    	// A bare repository has no working tree, so it can accept the first push from the import.
    	Git sourceGit = Git.init().setDirectory(new File(sourceGitUrl)).setBare(true).call();
    	StoredConfig config = sourceGit.getRepository().getConfig();
    	// No background gc after a push: it would race with the cleanup of the folder.
    	config.setBoolean("receive", null, "autogc", false);
    	config.save();
    	
    	sourceGit.close();

	}
	
	
	//helper function to reset repository to single commit
	public void resetSingleCommit(String repoUrl, String repoPath) throws Exception {
		// Sets the properties again so the GitObject below opens this repository, whatever an
		// earlier call pointed them at.
		TestUtils.setAllProperties("GIT", repoUrl, repoPath, TestUtils.packagePath);
		
		VCSObject obj =  new GitObject("test-user", "<password>");
		Git git = (Git)obj.getObject();

    	// A hard reset moves the branch and the working tree back one commit, dropping the import.
    	git.reset().setMode(ResetCommand.ResetType.HARD).setRef("HEAD~1").call();

    	UsernamePasswordCredentialsProvider login = new UsernamePasswordCredentialsProvider("test-user", "<password>");
    	// The remote still holds the dropped commit, so a normal push would be rejected; forcing
    	// it moves the remote tip back as well.
    	git.push().setCredentialsProvider(login).setForce(true).call();
		
    	obj.close();
    	git.close();
	}
	
}
