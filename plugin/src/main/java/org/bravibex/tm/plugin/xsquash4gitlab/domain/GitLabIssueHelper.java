package org.bravibex.tm.plugin.xsquash4gitlab.domain;

public class GitLabIssueHelper {

	/**
	 * "gid://gitlab/Issue/42" gives "42".
	 */
	public static String extractIdFromGID(String gid) {
		return gid.substring(gid.lastIndexOf('/') + 1);
	}

	/**
	 * The key of a synchronised issue is its id, the number that ends its global id.
	 */
	public static String getKey(GitLabIssue gitLabIssue) {
		return gitLabIssue.getId();
	}

	private GitLabIssueHelper() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
