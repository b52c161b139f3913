package com.torneno.ps.automatedversioning;

import com.torneno.ps.automatedversioning.helper.UpdateAppXmlHelper;
import com.torneno.ps.automatedversioning.properties.VersionManagerProperties;
import com.torneno.ps.automatedversioning.properties.VersionManagerProperties.ScriptProperty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * The three actions of VersionApplication, on the git working copy named in
 * version-manager.properties (localRepoPath, repoUrl, branchName, packagePath).
 */
public class VCSAndBuildController {
	private static final Logger LOG = Logger.getLogger(VCSAndBuildController.class);

	/** Never packaged: the repository's own description. */
	private static final String README_FILE_NAME = "README.md";

	/**
	 * Unpacks the application ZIP into application_files (marking changed files), adds a patch's
	 * uuids to the application XML when uuid is given, copies the DDL files into ddl_files, writes
	 * metadata.properties, then commits everything in one commit and pushes it.
	 */
	public static void addContents(String user, String pw, String applicationPath, String[] ddlPath, String[] ddlDs,
			String commitMessage, String uuid) throws Exception {
		GitObject vcs = open(user, pw);
		try {
			vcs.update();
			Properties metadata = new Properties();
			if (StringUtils.isNotBlank(applicationPath)) {
				File applicationFolder = VersionUtils.createFile(VersionUtils.APPLICATION_FILES_FOLDER_NAME, true);
				List<File> unzipped = VersionUtils.unzipToPath(applicationPath, applicationFolder.getPath(), true);
				if (StringUtils.isNotBlank(uuid)) {
					UpdateAppXmlHelper.updateApplicationXmlWithPatchContents(uuid, unzipped);
					metadata.setProperty("uuid", uuid);
				}
				metadata.setProperty("applicationZip", new File(applicationPath).getName());
			}
			List<String> ddlNames = new ArrayList<>();
			if (ddlPath != null && ddlPath.length > 0) {
				File ddlFolder = VersionUtils.createFile(VersionUtils.DDL_FILES_FOLDER_NAME, true);
				for (String path : ddlPath) {
					File ddl = new File(path);
					VersionUtils.checkIfFileExists(ddl);
					FileUtils.copyFileToDirectory(ddl, ddlFolder);
					ddlNames.add(VersionUtils.DDL_FILES_FOLDER_NAME + "/" + ddl.getName());
				}
				// Same order as the files, as the import tool's ddl_path and ddl_ds options take them.
				metadata.setProperty("ddlPath", String.join(",", ddlNames));
				metadata.setProperty("ddlDs", ddlDs == null ? "" : String.join(",", ddlDs));
			}
			File metadataFile = VersionUtils.createFile(VersionUtils.METADATA_FILE_NAME, false);
			try (OutputStream out = new FileOutputStream(metadataFile)) {
				metadata.store(out, "Written by addContents");
			}

			Git git = (Git) vcs.getObject();
			git.add().addFilepattern(".").call();
			String message = StringUtils.defaultIfBlank(commitMessage,
					"Contents added " + VersionUtils.dateFormat.format(new Date()));
			RevCommit commit = git.commit().setMessage(message).call();
			LOG.info("Committed " + commit.getName() + ": " + message);
			vcs.push();
			LOG.info("Pushed to " + VersionManagerProperties.getRepoUrl());
		} finally {
			vcs.close();
		}
	}

	/**
	 * Writes packagePath/import_package_<timestamp>.zip with the files changed after startHash
	 * (none: from the first commit) up to endHash (none: the latest commit). Files under
	 * application_files go into an inner application_<timestamp>.zip, the others at the package
	 * root; README.md is left out. The hashes may be any revision expression, e.g. HEAD~1.
	 */
	public static void buildPackage(String user, String pw, String startHash, String endHash) throws Exception {
		GitObject vcs = open(user, pw);
		try {
			if (!BooleanUtils.toBoolean(VersionManagerProperties.getProperty(ScriptProperty.NO_UPDATE.getPropertyName()))) {
				vcs.update();
			}
			Repository repo = ((Git) vcs.getObject()).getRepository();
			Map<String, ChangedObjectWrapper> changed = changedFiles(repo, startHash, endHash);

			ByteArrayOutputStream applicationZip = new ByteArrayOutputStream();
			int applicationFiles = 0;
			String applicationPrefix = VersionUtils.APPLICATION_FILES_FOLDER_NAME + "/";
			try (ZipOutputStream zip = new ZipOutputStream(applicationZip)) {
				for (ChangedObjectWrapper cow : changed.values()) {
					if (cow.getNewPath().startsWith(applicationPrefix)) {
						addEntry(zip, cow.getNewPath().substring(applicationPrefix.length()), repo.open(ObjectId.fromString(cow.objectId)).getBytes());
						applicationFiles++;
					}
				}
			}

			File packageFolder = new File(VersionManagerProperties.getPackagePath());
			packageFolder.mkdirs();
			File packageFile = new File(packageFolder, VersionUtils.PACKAGE_FILE_NAME_ZIP);
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(packageFile))) {
				if (applicationFiles > 0) {
					addEntry(zip, VersionUtils.APPLICATION_FILE_NAME_ZIP, applicationZip.toByteArray());
				}
				for (ChangedObjectWrapper cow : changed.values()) {
					if (!cow.getNewPath().startsWith(applicationPrefix) && !cow.getNewPath().equals(README_FILE_NAME)) {
						addEntry(zip, cow.getNewPath(), repo.open(ObjectId.fromString(cow.objectId)).getBytes());
					}
				}
			}
			LOG.info("Wrote " + packageFile.getAbsolutePath() + " with " + changed.size() + " changed file(s)");
		} finally {
			vcs.close();
		}
	}

	/**
	 * Clones the remote into localRepoPath, or brings the copy there up to date.
	 */
	public static void updateLocalRepo(String user, String pw) throws Exception {
		GitObject vcs = open(user, pw);
		try {
			vcs.update();
			LOG.info("Local repository " + VersionManagerProperties.getRepoPath() + " is up to date");
		} finally {
			vcs.close();
		}
	}

	private static GitObject open(String user, String pw) throws Exception {
		if (VersionManagerProperties.isSvn()) {
			throw new Exception("versionControlType svn is not available in this build: use git");
		}
		return new GitObject(user, pw);
	}

	/**
	 * The files as they stand after the last commit in the range that touched them, keyed by path
	 * and in the order of their first change. Deleted files are dropped.
	 */
	private static Map<String, ChangedObjectWrapper> changedFiles(Repository repo, String startHash, String endHash) throws Exception {
		Map<String, ChangedObjectWrapper> changed = new LinkedHashMap<>();
		ObjectId end = resolve(repo, StringUtils.defaultIfBlank(endHash, Constants.HEAD));
		if (end == null) {
			return changed; // empty repository
		}
		try (RevWalk walk = new RevWalk(repo)) {
			walk.sort(RevSort.TOPO);
			walk.sort(RevSort.REVERSE, true);
			walk.markStart(walk.parseCommit(end));
			if (StringUtils.isNotBlank(startHash)) {
				walk.markUninteresting(walk.parseCommit(resolve(repo, startHash)));
			}
			for (RevCommit commit : walk) {
				try (TreeWalk tw = new TreeWalk(repo)) {
					tw.setRecursive(true);
					if (commit.getParentCount() > 0) {
						tw.addTree(walk.parseCommit(commit.getParent(0)).getTree());
					} else {
						tw.addTree(new EmptyTreeIterator());
					}
					tw.addTree(commit.getTree());
					for (DiffEntry diff : DiffEntry.scan(tw)) {
						ChangedObjectWrapper cow = ChangedObjectWrapper.createObject(diff, commit.getName());
						if (cow.getChangeType() == ChangeType.DELETE) {
							changed.remove(cow.oldPath);
						} else {
							changed.put(cow.getNewPath(), cow);
						}
					}
				}
			}
		}
		return changed;
	}

	private static ObjectId resolve(Repository repo, String revision) throws IOException {
		ObjectId id = repo.resolve(revision);
		if (id == null && !Constants.HEAD.equals(revision)) {
			throw new IOException("Unknown commit: " + revision);
		}
		return id;
	}

	private static void addEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
		zip.closeEntry();
	}
}
