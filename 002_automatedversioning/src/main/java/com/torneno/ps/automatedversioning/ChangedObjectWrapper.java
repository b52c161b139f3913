package com.torneno.ps.automatedversioning;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;

/**
 * Wraps an object that had recent changes in a commit and contains the commit id
 * associated with those changes.
 */
public class ChangedObjectWrapper {
	/**
	 * For DELETE and RENAME this is the path before the change. For every other change type it
	 * equals newPath.
	 */
	public final String oldPath;
	public final String newPath;
	public final String objectId;
	public final String commitId;
	public ChangeType changeType;
	
	public ChangedObjectWrapper(String oldPath, String newPath, String objectId, String commitId, ChangeType changeType) {
		this.oldPath = oldPath;
		this.newPath = newPath;
		this.objectId = objectId;
		this.commitId = commitId;
		this.changeType = changeType;
	}
	
	/*
	 * Gets paths and object id based on change type of
	 * incoming diff.
	 */
	public static ChangedObjectWrapper createObject(DiffEntry diff, String commitId) {
		ChangedObjectWrapper cow;
		// A DELETE has no new side in JGit, so the old path and old id fill both paths. RENAME
		// keeps both paths. ADD, MODIFY and COPY use the new path twice.
		if(diff.getChangeType().equals(ChangeType.DELETE))
			cow = new ChangedObjectWrapper(diff.getOldPath(), diff.getOldPath(), diff.getOldId().name(), commitId, diff.getChangeType());
		else if(diff.getChangeType().equals(ChangeType.RENAME))
			cow = new ChangedObjectWrapper(diff.getOldPath(), diff.getNewPath(), diff.getNewId().name(), commitId, diff.getChangeType());
		else
			cow = new ChangedObjectWrapper(diff.getNewPath(), diff.getNewPath(), diff.getNewId().name(), commitId, diff.getChangeType());
		return cow;
	}
	
	public String getNewPath() {
		return newPath;
	}
	
	public ChangeType getChangeType() {
		return changeType;
	}
	
	@Override
	public String toString() {
		return "ChangedObjectWrapper" + "[Current Path: " + newPath + ", " 
				+ "associated Commit ID: " + commitId + "]";
	}
}
