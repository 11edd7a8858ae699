/*
 * Turns the result of the group or project labels query into the labels' titles, in node order. If
 * data, the group or project, its labels connection or the node list is null, the result is an
 * empty list. Both methods follow the same Optional walk and differ only in whether they start
 * from group or project.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupLabelsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectLabelsQuery;

public class GitLabLabelConverter {

	public static List<String> convertGroupLabels(@Nullable GetGroupLabelsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupLabelsQuery.Data::group)
			.map(GetGroupLabelsQuery.Group::labels)
			.map(GetGroupLabelsQuery.Labels::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(GetGroupLabelsQuery.Node::title)
			.collect(Collectors.toList());
	}

	public static List<String> convertProjectLabels(@Nullable GetProjectLabelsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectLabelsQuery.Data::project)
			.map(GetProjectLabelsQuery.Project::labels)
			.map(GetProjectLabelsQuery.Labels::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(GetProjectLabelsQuery.Node::title)
			.collect(Collectors.toList());
	}

	private GitLabLabelConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
