/*
 * Turns the result of the group or project epics query into one GitLabNamedReferenceDto for each
 * epic node, built by GitLabConverters.extractNamedReference from the node's id and title. Node
 * order is kept. A null anywhere on the path from data to the node list gives an empty list, not
 * an exception.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupEpicsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectEpicsQuery;

public class GitLabEpicConverter {

	public static List<GitLabNamedReferenceDto> convertGroupEpics(@Nullable GetGroupEpicsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupEpicsQuery.Data::group)
			.map(GetGroupEpicsQuery.Group::epics)
			.map(GetGroupEpicsQuery.Epics::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(node -> GitLabConverters.extractNamedReference(node, GetGroupEpicsQuery.Node::id, GetGroupEpicsQuery.Node::title))
			.collect(Collectors.toList());
	}

	/**
	 * A project's epics are those of its group.
	 */
	public static List<GitLabNamedReferenceDto> convertProjectEpics(@Nullable GetProjectEpicsQuery.Data data) {
		// The project path goes one step deeper, from data to project to group to epics. A project
		// whose group is null therefore yields an empty list.
		return Optional.ofNullable(data)
			.map(GetProjectEpicsQuery.Data::project)
			.map(GetProjectEpicsQuery.Project::group)
			.map(GetProjectEpicsQuery.Group::epics)
			.map(GetProjectEpicsQuery.Epics::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(node -> GitLabConverters.extractNamedReference(node, GetProjectEpicsQuery.Node::id, GetProjectEpicsQuery.Node::title))
			.collect(Collectors.toList());
	}

	private GitLabEpicConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
