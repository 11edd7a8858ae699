package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;

/**
 * The first page of a board list's issues, with what it takes to fetch the next ones.
 */
public class BoardListIssues {
	public final String listId;
	public final List<GitLabIssue> issues;
	public final boolean hasNextPage;
	public final String endCursor;

	public BoardListIssues(String listId, List<GitLabIssue> issues, boolean hasNextPage, String endCursor) {
		this.listId = listId;
		this.issues = issues;
		this.hasNextPage = hasNextPage;
		this.endCursor = endCursor;
	}
}
