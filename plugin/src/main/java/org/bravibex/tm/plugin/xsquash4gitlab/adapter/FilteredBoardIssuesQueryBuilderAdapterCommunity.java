/*
 * Collects the filters of a board issue query into one shared BoardIssueInput builder and attaches
 * the built input to a group or project board query builder. Milestone, wildcard and type setters
 * write straight into that input. Label and assignee setters instead append to lists, which
 * buildFilters copies in only when getBuilder runs. The nested classes send full path and board id
 * to their own query builder, so filters set after getBuilder reach the query only if getBuilder
 * is called again.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.adapter;

import java.util.ArrayList;
import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.BoardIssueInput;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IssueType;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.MilestoneWildcardId;

/**
 * The filter setters over the BoardIssueInput of a board issues query. Labels and assignees add up,
 * so that a board's scope joins the synchronisation's filters.
 */
public abstract class FilteredBoardIssuesQueryBuilderAdapterCommunity<B> implements IssuesQueryBuilderAdapterCommunity<B> {
	/**
	 * Shared with subclasses, which add their own filters to it before buildFilters builds it.
	 */
	protected final BoardIssueInput.Builder filters = BoardIssueInput.builder();
	/**
	 * Collects labels across calls, e.g. labelName(["bug"]) then labelName(["ui"]) ends as ["bug",
	 * "ui"].
	 */
	private final List<String> labels = new ArrayList<>();
	private final List<String> assignees = new ArrayList<>();

	/**
	 * The board id is a query variable rather than a BoardIssueInput field, so each nested class
	 * sends it to its own query builder.
	 */
	public abstract void boardId(String boardId);

	public void labelName(List<String> labelName) {
		labels.addAll(labelName);
	}

	/**
	 * A board list is filtered by one milestone title.
	 */
	public void milestoneTitle(List<String> milestoneTitle) {
		// Only the first title is used; an empty list throws IndexOutOfBoundsException.
		filters.milestoneTitle(milestoneTitle.get(0));
	}

	public void milestoneWildcardId(MilestoneWildcardId milestoneWildcardId) {
		filters.milestoneWildcardId(milestoneWildcardId);
	}

	public void assigneeUsernames(List<String> assigneeUsernames) {
		assignees.addAll(assigneeUsernames);
	}

	public void types(List<IssueType> types) {
		filters.types(types);
	}

	protected BoardIssueInput buildFilters() {
		// Empty lists are left out, so the input carries no label or assignee filter rather than
		// an empty one.
		if (!labels.isEmpty()) {
			filters.labelName(labels);
		}
		if (!assignees.isEmpty()) {
			filters.assigneeUsername(assignees);
		}
		return filters.build();
	}

	public static class GroupBuilderAdapterCommunity extends FilteredBoardIssuesQueryBuilderAdapterCommunity<GetGroupFilteredBoardIssuesCommunityQuery.Builder> {
		private final GetGroupFilteredBoardIssuesCommunityQuery.Builder builder = GetGroupFilteredBoardIssuesCommunityQuery.builder();

		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		public void boardId(String boardId) {
			builder.boardId(boardId);
		}

		public GetGroupFilteredBoardIssuesCommunityQuery.Builder getBuilder() {
			// Builds the filters on each call, sets them on the same query builder and returns
			// that builder unbuilt.
			return builder.filters(buildFilters());
		}
	}

	public static class ProjectBuilderAdapterCommunity extends FilteredBoardIssuesQueryBuilderAdapterCommunity<GetProjectFilteredBoardIssuesCommunityQuery.Builder> {
		private final GetProjectFilteredBoardIssuesCommunityQuery.Builder builder = GetProjectFilteredBoardIssuesCommunityQuery.builder();

		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		public void boardId(String boardId) {
			builder.boardId(boardId);
		}

		public GetProjectFilteredBoardIssuesCommunityQuery.Builder getBuilder() {
			return builder.filters(buildFilters());
		}
	}
}
