package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;

/**
 * Gathers the issues of every synchronisation of a run, for the reporting.
 */
public class GitLabIssueCollector {
	private final List<GitLabIssue> gitLabIssues = new ArrayList<>();

	public void collectIssues(List<GitLabIssue> issues) {
		gitLabIssues.addAll(issues);
	}

	public List<GitLabIssue> readOnly() {
		return Collections.unmodifiableList(gitLabIssues);
	}
}
