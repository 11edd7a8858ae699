/*
 * Lists five issue types; the community list returns three of them and the premium list all five,
 * each as a fixed-size list.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

import java.util.Arrays;
import java.util.List;

public enum GitLabIssueType {
	ISSUE,
	INCIDENT,
	TEST_CASE,
	REQUIREMENT,
	TASK;

	public static List<GitLabIssueType> getCommunityIssueType() {
		return Arrays.asList(ISSUE, INCIDENT, TASK);
	}

	public static List<GitLabIssueType> getPremiumIssueType() {
		return Arrays.asList(ISSUE, INCIDENT, TASK, TEST_CASE, REQUIREMENT);
	}
}
