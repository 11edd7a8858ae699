package org.bravibex.tm.plugin.xsquash4gitlab.domain;

public enum SynchronisationFilterValueId {
	// issues with every label
	LABELS,
	// issues with any of the labels
	AT_LEAST_ONE_LABEL,
	// milestone titles, or one of MilestoneWildcardId's raw values
	MILESTONE,
	// iteration ids, or one of IterationWildcardId's raw values (premium)
	ITERATION,
	// usernames
	ASSIGNEE,
	// epic id (premium)
	EPIC,
	// GitLabIssueType names
	ISSUE_TYPE
}
