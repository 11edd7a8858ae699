/*
 * Turns the result of the group or project members query into GitLabUserDto values holding each
 * user's id, username and name. Each member node is mapped to its user, and members whose user is
 * null are dropped before a DTO is built. A null anywhere from data to the node list gives an
 * empty list.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabUserDto;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMembersQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMembersQuery;

public class GitLabMemberConverter {

	public static List<GitLabUserDto> convertGroupGitLabUsers(@Nullable GetGroupMembersQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupMembersQuery.Data::group)
			.map(GetGroupMembersQuery.Group::groupMembers)
			.map(GetGroupMembersQuery.GroupMembers::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(GetGroupMembersQuery.Node::user)
			.filter(Objects::nonNull)
			.map(user -> new GitLabUserDto(user.id(), user.username(), user.name()))
			.collect(Collectors.toList());
	}

	/**
	 * Same steps as the group version, read through project and projectMembers instead; member
	 * order is kept.
	 */
	public static List<GitLabUserDto> convertProjectGitLabUsers(@Nullable GetProjectMembersQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectMembersQuery.Data::project)
			.map(GetProjectMembersQuery.Project::projectMembers)
			.map(GetProjectMembersQuery.ProjectMembers::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(GetProjectMembersQuery.Node::user)
			.filter(Objects::nonNull)
			.map(user -> new GitLabUserDto(user.id(), user.username(), user.name()))
			.collect(Collectors.toList());
	}

	private GitLabMemberConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
