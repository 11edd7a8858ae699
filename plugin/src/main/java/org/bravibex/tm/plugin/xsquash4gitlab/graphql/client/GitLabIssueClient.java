package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.Optional;

import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabIssueConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetIssueByGlobalIdCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetIssueByGlobalIdQuery;

/**
 * Dedicated GitLab API client for single issues.
 */
public class GitLabIssueClient {
	private final GitLabClient gitLabClient;

	public GitLabIssueClient(GitLabClient gitLabClient) {
		this.gitLabClient = gitLabClient;
	}

	/**
	 * @param gid the issue's global id, "gid://gitlab/Issue/N"
	 * @return the issue, empty when GitLab no longer has it
	 */
	public Optional<GitLabIssue> findIssueByGlobalIdCommunity(String gid) {
		return gitLabClient.executeAndConvert(GetIssueByGlobalIdCommunityQuery.builder().id(gid).build(),
			GitLabIssueConverter::convertIssueByGlobalIdCommunity);
	}

	public Optional<GitLabIssue> findIssueByGlobalIdPremium(String gid) {
		return gitLabClient.executeAndConvert(GetIssueByGlobalIdQuery.builder().id(gid).build(),
			GitLabIssueConverter::convertIssueByGlobalIdPremium);
	}
}
