/*
 * Immutable pair of a milestone's id and title, built from an issue's milestone node.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

public class GitLabMilestone {
	private final String id;
	private final String title;

	public GitLabMilestone(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
