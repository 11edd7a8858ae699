/*
 * Immutable holder of a board's scope as built by GitLabBoardScopeConverter. AbstractGitLabClient
 * adds each non-null part, and the labels when there are some, as a filter on the board query.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import java.util.List;

/**
 * The scope of a premium board: its non-empty parts restrict the board's issues.
 */
public class GitLabBoardScope {
	private final String milestoneTitle;
	private final String iterationId;
	private final String assigneeUsername;
	/**
	 * Must not be null: the client calls isEmpty on it. GitLabBoardScopeConverter always supplies
	 * a list, which is empty for an unknown board.
	 */
	private final List<String> labels;
	private final Integer weight;

	public GitLabBoardScope(String milestoneTitle, String iterationId, String assigneeUsername, List<String> labels, Integer weight) {
		this.milestoneTitle = milestoneTitle;
		this.iterationId = iterationId;
		this.assigneeUsername = assigneeUsername;
		this.labels = labels;
		this.weight = weight;
	}

	public String getMilestoneTitle() {
		return milestoneTitle;
	}

	public String getIterationId() {
		return iterationId;
	}

	public String getAssigneeUsername() {
		return assigneeUsername;
	}

	public List<String> getLabels() {
		return labels;
	}

	public Integer getWeight() {
		return weight;
	}
}
