/*
 * Converts project and group milestone GraphQL responses into lists of id and title references.
 * Each public method follows the nullable response path with Optional and returns an empty list
 * when any step is missing. It then maps each node, in response order, to a
 * GitLabNamedReferenceDto. Only static methods are used; the private constructor throws.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMilestonesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMilestonesQuery;

public class GitLabMilestoneConverter {

	/**
	 * Example: a response whose project exists but whose milestones is null gives an empty list,
	 * not null.
	 */
	public static List<GitLabNamedReferenceDto> convertProjectMilestones(@Nullable GetProjectMilestonesQuery.Data projectMilestonesData) {
		List<GetProjectMilestonesQuery.Node> nodes = Optional.ofNullable(projectMilestonesData)
			.map(GetProjectMilestonesQuery.Data::project)
			.map(GetProjectMilestonesQuery.Project::milestones)
			.map(GetProjectMilestonesQuery.Milestones::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream()
			.map(GitLabMilestoneConverter::convertOneProjectMilestone)
			.collect(Collectors.toList());
	}

	/**
	 * Passes the id first and the title second, matching the constructor order used for every
	 * named reference.
	 */
	private static GitLabNamedReferenceDto convertOneProjectMilestone(GetProjectMilestonesQuery.Node node) {
		return new GitLabNamedReferenceDto(node.id(), node.title());
	}

	//------------------------------

	public static List<GitLabNamedReferenceDto> convertGroupMilestones(@Nullable GetGroupMilestonesQuery.Data groupMilestonesData) {
		// Same fallback as the project variant, but starting from the group of the response.
		List<GetGroupMilestonesQuery.Node> nodes = Optional.ofNullable(groupMilestonesData)
			.map(GetGroupMilestonesQuery.Data::group)
			.map(GetGroupMilestonesQuery.Group::milestones)
			.map(GetGroupMilestonesQuery.Milestones::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream()
			.map(GitLabMilestoneConverter::convertOneGroupMilestone)
			.collect(Collectors.toList());
	}

	private static GitLabNamedReferenceDto convertOneGroupMilestone(GetGroupMilestonesQuery.Node node) {
		return new GitLabNamedReferenceDto(node.id(), node.title());
	}

	/**
	 * Throws on any instantiation attempt, including through reflection.
	 */
	private GitLabMilestoneConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
