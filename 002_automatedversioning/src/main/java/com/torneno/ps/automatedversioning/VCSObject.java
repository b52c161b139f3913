package com.torneno.ps.automatedversioning;

/**
 * A local working copy of the version control repository named in version-manager.properties.
 */
public interface VCSObject {

	/**
	 * @return the library's handle on the working copy (for git, the JGit {@code Git})
	 */
	Object getObject();

	/** Switches the working copy to the branch, creating it from the remote branch when needed. */
	void checkout(String branch) throws Exception;

	/** Brings the working copy up to date with the remote. */
	void update() throws Exception;

	void close();
}
