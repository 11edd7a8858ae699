package org.bravibex.tm.plugin.xsquash4gitlab.service.webhook;

/**
 * An issue event waiting in the webhook queue: the GitLab project path and the issue's id.
 */
public class QueuedIssueEvent {
	private final String projectPath;
	private final int issueId;

	public QueuedIssueEvent(String projectPath, int issueId) {
		this.projectPath = projectPath;
		this.issueId = issueId;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public int getIssueId() {
		return issueId;
	}
}
