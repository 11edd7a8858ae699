/*
 * Extends the community board filters with iteration, epic and weight filters for a premium
 * instance, all held in the same shared BoardIssueInput builder. Iteration ids build up in a list
 * that is written into the input when getBuilder triggers buildFilters. The other premium setters
 * write straight through. The nested group and project classes route the full path and board id to
 * their own query builder, as in the community version.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.adapter;

import java.util.ArrayList;
import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.BoardIssueInput;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IterationWildcardId;

/**
 * The community board filters, plus those of a premium instance and of a board's scope.
 */
public abstract class FilteredBoardIssuesQueryBuilderAdapterPremium<B> extends FilteredBoardIssuesQueryBuilderAdapterCommunity<B>
	implements IssuesQueryBuilderAdapterPremium<B> {
	/**
	 * Grows across iterationId calls, e.g. ["1"] then ["2"] gives ["1", "2"], and is left out of
	 * the input while empty.
	 */
	private final List<Object> iterationIds = new ArrayList<>();

	public void iterationId(List<String> iterationId) {
		iterationIds.addAll(iterationId);
	}

	public void iterationWildcardId(IterationWildcardId iterationWildcardId) {
		filters.iterationWildcardId(iterationWildcardId);
	}

	public void epicId(String epicId) {
		filters.epicId(epicId);
	}

	public void weight(String weight) {
		filters.weight(weight);
	}

	@Override
	protected BoardIssueInput buildFilters() {
		// Iteration ids must go in before calling super, because super.buildFilters ends by
		// building the input and anything set afterwards would be missing from it.
		if (!iterationIds.isEmpty()) {
			filters.iterationId(iterationIds);
		}
		return super.buildFilters();
	}

	/**
	 * Attaches the built filters, iterations included, to a group board query on each getBuilder
	 * call.
	 */
	public static class GroupBuilderAdapterPremium extends FilteredBoardIssuesQueryBuilderAdapterPremium<GetGroupFilteredBoardIssuesQuery.Builder> {
		private final GetGroupFilteredBoardIssuesQuery.Builder builder = GetGroupFilteredBoardIssuesQuery.builder();

		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		public void boardId(String boardId) {
			builder.boardId(boardId);
		}

		public GetGroupFilteredBoardIssuesQuery.Builder getBuilder() {
			return builder.filters(buildFilters());
		}
	}

	public static class ProjectBuilderAdapterPremium extends FilteredBoardIssuesQueryBuilderAdapterPremium<GetProjectFilteredBoardIssuesQuery.Builder> {
		private final GetProjectFilteredBoardIssuesQuery.Builder builder = GetProjectFilteredBoardIssuesQuery.builder();

		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		public void boardId(String boardId) {
			builder.boardId(boardId);
		}

		public GetProjectFilteredBoardIssuesQuery.Builder getBuilder() {
			return builder.filters(buildFilters());
		}
	}
}
