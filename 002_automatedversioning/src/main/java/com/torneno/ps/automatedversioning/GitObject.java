package com.torneno.ps.automatedversioning;

import com.torneno.ps.automatedversioning.properties.VersionManagerProperties;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.CreateBranchCommand.SetupUpstreamMode;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Git working copy at localRepoPath, cloned from repoUrl when it is not there yet, on branchName
 * (master when unset).
 */
public class GitObject implements VCSObject {
	private static final Logger LOG = Logger.getLogger(GitObject.class);

	private final Git git;
	private final CredentialsProvider credentials;
	private final String branch;

	public GitObject(String user, String pw) throws Exception {
		credentials = new UsernamePasswordCredentialsProvider(StringUtils.defaultString(user), StringUtils.defaultString(pw));
		branch = StringUtils.defaultIfBlank(VersionManagerProperties.getBranchName(), VersionUtils.RELEASE_BRANCH_NAME);
		File repoDir = new File(VersionManagerProperties.getRepoPath());
		if (new File(repoDir, Constants.DOT_GIT).exists()) {
			git = Git.open(repoDir);
		} else {
			String url = VersionManagerProperties.getRepoUrl();
			// A repository on this machine may be named relative to the working directory, as with git.
			if (new File(url).isDirectory()) {
				url = new File(url).getAbsolutePath();
			}
			LOG.info("Cloning " + url + " into " + repoDir.getAbsolutePath());
			// On branchName where the remote has it, else on the remote's HEAD (an empty remote has neither).
			boolean onRemote = Git.lsRemoteRepository().setRemote(url).setHeads(true).setCredentialsProvider(credentials)
					.callAsMap().containsKey(Constants.R_HEADS + branch);
			git = Git.cloneRepository().setURI(url).setDirectory(repoDir).setCredentialsProvider(credentials)
					.setBranch(onRemote ? Constants.R_HEADS + branch : Constants.HEAD).call();
		}
		checkout(branch);
	}

	@Override
	public Object getObject() {
		return git;
	}

	@Override
	public void checkout(String branchName) throws Exception {
		if (branchName.equals(git.getRepository().getBranch())) {
			return;
		}
		if (git.getRepository().resolve(Constants.HEAD) == null) {
			// No commit yet (empty remote): the first commit goes straight onto the branch.
			RefUpdate head = git.getRepository().getRefDatabase().newUpdate(Constants.HEAD, false);
			head.link(Constants.R_HEADS + branchName);
			return;
		}
		boolean local = git.getRepository().findRef(Constants.R_HEADS + branchName) != null;
		Ref remote = git.getRepository().findRef(Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/" + branchName);
		if (local || remote == null) {
			git.checkout().setName(branchName).setCreateBranch(!local).call();
		} else {
			git.checkout().setName(branchName).setCreateBranch(true).setStartPoint(remote.getName())
					.setUpstreamMode(SetupUpstreamMode.TRACK).call();
		}
	}

	@Override
	public void update() throws Exception {
		git.fetch().setCredentialsProvider(credentials).call();
		String current = git.getRepository().getBranch();
		Ref remote = git.getRepository().findRef(Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/" + current);
		// An empty remote, or a branch not pushed yet, has nothing to merge.
		if (remote != null) {
			MergeResult merge = git.merge().include(remote).call();
			if (!merge.getMergeStatus().isSuccessful()) {
				throw new Exception("Merging " + remote.getName() + " into " + current + " failed: " + merge.getMergeStatus());
			}
		}
	}

	/**
	 * Pushes the current branch to the remote.
	 *
	 * @throws Exception when the remote refuses the update
	 */
	public void push() throws Exception {
		for (PushResult result : git.push().setCredentialsProvider(credentials).add(git.getRepository().getBranch()).call()) {
			for (RemoteRefUpdate update : result.getRemoteUpdates()) {
				if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
					throw new Exception("Push of " + update.getRemoteName() + " failed: " + update.getStatus()
							+ (update.getMessage() == null ? "" : " " + update.getMessage()));
				}
			}
		}
	}

	@Override
	public void close() {
		git.close();
	}
}
