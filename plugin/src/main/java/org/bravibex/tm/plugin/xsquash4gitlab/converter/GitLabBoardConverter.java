/*
 * Turns group or project board query data into id and title references. Each step from the data to
 * the group or project, its boards and their nodes is wrapped in Optional, so a null at any step
 * gives an empty list instead of an exception.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupBoardsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectBoardsQuery;

public class GitLabBoardConverter {

	/**
	 * Converts each board node through GitLabConverters.extractNamedReference with its id and name
	 * accessors, keeping node order.
	 */
	public static List<GitLabNamedReferenceDto> convertGroupBoards(@Nullable GetGroupBoardsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupBoardsQuery.Data::group)
			.map(GetGroupBoardsQuery.Group::boards)
			.map(GetGroupBoardsQuery.Boards::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(node -> GitLabConverters.extractNamedReference(node, GetGroupBoardsQuery.Node::id, GetGroupBoardsQuery.Node::name))
			.collect(Collectors.toList());
	}

	/**
	 * Same chain as the group version, starting from the project.
	 */
	public static List<GitLabNamedReferenceDto> convertProjectBoards(@Nullable GetProjectBoardsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectBoardsQuery.Data::project)
			.map(GetProjectBoardsQuery.Project::boards)
			.map(GetProjectBoardsQuery.Boards::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(node -> GitLabConverters.extractNamedReference(node, GetProjectBoardsQuery.Node::id, GetProjectBoardsQuery.Node::name))
			.collect(Collectors.toList());
	}

	/**
	 * Throws, so even a reflective call cannot create an instance of this static helper.
	 */
	private GitLabBoardConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
