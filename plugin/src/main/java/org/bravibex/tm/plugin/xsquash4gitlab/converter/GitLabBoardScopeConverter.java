/*
 * Turns the result of the group or project board scope query into a GitLabBoardScope. Both public
 * entry points walk from data to the group or project, then its board, then the boardScope
 * fragment, all through Optional. A null at any of these steps gives an empty Optional.
 * convertBoardScope turns an empty Optional into a scope with null parts and an empty label list.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabBoardScope;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupBoardScopeQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectBoardScopeQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.fragment.BoardScope;

public class GitLabBoardScopeConverter {

	public static GitLabBoardScope convertGroupBoardScope(@Nullable GetGroupBoardScopeQuery.Data data) {
		return convertBoardScope(Optional.ofNullable(data)
			.map(GetGroupBoardScopeQuery.Data::group)
			.map(GetGroupBoardScopeQuery.Group::board)
			.map(board -> board.fragments().boardScope()));
	}

	public static GitLabBoardScope convertProjectBoardScope(@Nullable GetProjectBoardScopeQuery.Data data) {
		return convertBoardScope(Optional.ofNullable(data)
			.map(GetProjectBoardScopeQuery.Data::project)
			.map(GetProjectBoardScopeQuery.Project::board)
			.map(board -> board.fragments().boardScope()));
	}

	/**
	 * An unknown board has an empty scope.
	 */
	private static GitLabBoardScope convertBoardScope(Optional<BoardScope> scope) {
		// Each part falls back on its own: a scope with milestone "v1" and no assignee gives
		// milestoneTitle "v1" and assigneeUsername null. The milestone is kept by title, the
		// iteration by id, and the labels by title in node order.
		return new GitLabBoardScope(
			scope.map(BoardScope::milestone).map(BoardScope.Milestone::title).orElse(null),
			scope.map(BoardScope::iteration).map(BoardScope.Iteration::id).orElse(null),
			scope.map(BoardScope::assignee).map(BoardScope.Assignee::username).orElse(null),
			scope.map(BoardScope::labels).map(BoardScope.Labels::nodes).orElse(Collections.emptyList()).stream()
				.map(BoardScope.Node::title)
				.collect(Collectors.toList()),
			scope.map(BoardScope::weight).orElse(null));
	}

	private GitLabBoardScopeConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
