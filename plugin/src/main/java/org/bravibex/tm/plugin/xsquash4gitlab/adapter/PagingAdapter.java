/*
 * Pairs a query builder that already holds every variable except paging with a function that reads
 * the page info out of a page's result, so a caller can fetch a connection page by page.
 * buildQuery sets the page size and the after cursor on the captured builder and builds a new
 * query. getPageInfo walks the returned data down to the connection's PageInfoFields fragment.
 * Each nested subclass wires both functions for one generated query, group or project level. The
 * captured builder serves every page, so the filter variables set before construction carry into
 * each page's query.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.adapter;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.springframework.lang.Nullable;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetBoardListIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetBoardListIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupBoardsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupEpicsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupLabelsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMembersQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMilestonesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectBoardsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectEpicsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectLabelsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMembersQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMilestonesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetSingleGroupIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.fragment.PageInfoFields;

/**
 * Builds the query of each page from a preconfigured builder, and reads the page info of a page's data.
 */
public class PagingAdapter<D extends Operation.Data> {
	/**
	 * Takes the page size and the after cursor, which may be null, and returns the built query for
	 * that page.
	 */
	private final BiFunction<Integer, String, Query<D, D, ?>> queryBuilder;
	/**
	 * Gives empty when any step from the data down to the connection is null, e.g. a result with
	 * no group or project.
	 */
	private final Function<D, Optional<PageInfoFields>> pageInfoExtractor;

	/**
	 * Protected, so outside the package only subclasses, which know the generated types, supply
	 * these two functions.
	 */
	protected PagingAdapter(BiFunction<Integer, String, Query<D, D, ?>> queryBuilder, Function<D, Optional<PageInfoFields>> pageInfoExtractor) {
		this.queryBuilder = queryBuilder;
		this.pageInfoExtractor = pageInfoExtractor;
	}

	/**
	 * Both values are written onto the shared builder before it builds. For example,
	 * buildQuery(50, null) then buildQuery(50, c) gives two queries that differ only in their
	 * after cursor, since all other variables come from that builder.
	 */
	public Query<D, D, ?> buildQuery(int first, @Nullable String after) {
		return queryBuilder.apply(first, after);
	}

	/**
	 * Empty when the data holds no page, e.g. for an unknown perimeter.
	 */
	public Optional<PageInfoFields> getPageInfo(@Nullable D data) {
		// A null data gives empty before the extractor runs, so extractors read data without their
		// own null check.
		return Optional.ofNullable(data).flatMap(pageInfoExtractor);
	}

	/**
	 * Each subclass follows this shape: the query lambda sets first and after on the given
	 * builder, and the extractor wraps the group or project in Optional.
	 */
	public static class GetGroupMembersPagingAdapter extends PagingAdapter<GetGroupMembersQuery.Data> {
		public GetGroupMembersPagingAdapter(GetGroupMembersQuery.Builder builder) {
			// A null group ends the chain with empty page info, and so does a null members
			// connection, since Optional.map turns a null result into empty.
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.group()).map(GetGroupMembersQuery.Group::groupMembers).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetProjectMembersPagingAdapter extends PagingAdapter<GetProjectMembersQuery.Data> {
		public GetProjectMembersPagingAdapter(GetProjectMembersQuery.Builder builder) {
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.project()).map(GetProjectMembersQuery.Project::projectMembers).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetGroupLabelPagingAdapter extends PagingAdapter<GetGroupLabelsQuery.Data> {
		public GetGroupLabelPagingAdapter(GetGroupLabelsQuery.Builder builder) {
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.group()).map(GetGroupLabelsQuery.Group::labels).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetProjectLabelPagingAdapter extends PagingAdapter<GetProjectLabelsQuery.Data> {
		public GetProjectLabelPagingAdapter(GetProjectLabelsQuery.Builder builder) {
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.project()).map(GetProjectLabelsQuery.Project::labels).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetGroupMilestonesPagingAdapter extends PagingAdapter<GetGroupMilestonesQuery.Data> {
		public GetGroupMilestonesPagingAdapter(GetGroupMilestonesQuery.Builder builder) {
			// Same path for group milestones: group, then its milestones connection, then the page
			// info fragment.
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.group()).map(GetGroupMilestonesQuery.Group::milestones).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetProjectMilestonesPagingAdapter extends PagingAdapter<GetProjectMilestonesQuery.Data> {
		public GetProjectMilestonesPagingAdapter(GetProjectMilestonesQuery.Builder builder) {
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.project()).map(GetProjectMilestonesQuery.Project::milestones).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetGroupEpicsPagingAdapter extends PagingAdapter<GetGroupEpicsQuery.Data> {
		public GetGroupEpicsPagingAdapter(GetGroupEpicsQuery.Builder builder) {
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.group()).map(GetGroupEpicsQuery.Group::epics).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetSingleGroupIterationsPagingAdapter extends PagingAdapter<GetSingleGroupIterationsQuery.Data> {
		public GetSingleGroupIterationsPagingAdapter(GetSingleGroupIterationsQuery.Builder builder) {
			// This generated query names its cursor variable afterCursor, so the after argument
			// goes there instead.
			super((first, after) -> builder.first(first).afterCursor(after).build(),
				data -> Optional.ofNullable(data.group()).map(GetSingleGroupIterationsQuery.Group::iterations).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetProjectIterationsPagingAdapter extends PagingAdapter<GetProjectIterationsQuery.Data> {
		public GetProjectIterationsPagingAdapter(GetProjectIterationsQuery.Builder builder) {
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.project()).map(GetProjectIterationsQuery.Project::iterations).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetGroupBoardsPagingAdapter extends PagingAdapter<GetGroupBoardsQuery.Data> {
		public GetGroupBoardsPagingAdapter(GetGroupBoardsQuery.Builder builder) {
			// Reads page info from the same group and boards path that GitLabBoardConverter
			// follows to list the boards themselves.
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.group()).map(GetGroupBoardsQuery.Group::boards).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetProjectBoardsPagingAdapter extends PagingAdapter<GetProjectBoardsQuery.Data> {
		public GetProjectBoardsPagingAdapter(GetProjectBoardsQuery.Builder builder) {
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.project()).map(GetProjectBoardsQuery.Project::boards).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	/**
	 * Premium and community issue queries are separate generated types, so each edition has its
	 * own group and project adapter with the same shape.
	 */
	public static class GetGroupIssuesPagingAdapterPremium extends PagingAdapter<GetGroupIssuesQuery.Data> {
		public GetGroupIssuesPagingAdapterPremium(GetGroupIssuesQuery.Builder builder) {
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.group()).map(GetGroupIssuesQuery.Group::issues).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetGroupIssuesPagingAdapterCommunity extends PagingAdapter<GetGroupIssuesCommunityQuery.Data> {
		public GetGroupIssuesPagingAdapterCommunity(GetGroupIssuesCommunityQuery.Builder builder) {
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.group()).map(GetGroupIssuesCommunityQuery.Group::issues).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetProjectIssuesPagingAdapterPremium extends PagingAdapter<GetProjectIssuesQuery.Data> {
		public GetProjectIssuesPagingAdapterPremium(GetProjectIssuesQuery.Builder builder) {
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.project()).map(GetProjectIssuesQuery.Project::issues).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetProjectIssuesPagingAdapterCommunity extends PagingAdapter<GetProjectIssuesCommunityQuery.Data> {
		public GetProjectIssuesPagingAdapterCommunity(GetProjectIssuesCommunityQuery.Builder builder) {
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.project()).map(GetProjectIssuesCommunityQuery.Project::issues).map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetBoardListIssuesPagingAdapterPremium extends PagingAdapter<GetBoardListIssuesQuery.Data> {
		public GetBoardListIssuesPagingAdapterPremium(GetBoardListIssuesQuery.Builder builder) {
			// Board list issues sit inside the premiumBoardList fragment, so the extractor reaches
			// the connection through that fragment rather than a direct field.
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.boardList()).map(boardList -> boardList.fragments().premiumBoardList().issues())
					.map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetBoardListIssuesPagingAdapterCommunity extends PagingAdapter<GetBoardListIssuesCommunityQuery.Data> {
		public GetBoardListIssuesPagingAdapterCommunity(GetBoardListIssuesCommunityQuery.Builder builder) {
			// Same path as the premium board list adapter, but through the communityBoardList
			// fragment.
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.boardList()).map(boardList -> boardList.fragments().communityBoardList().issues())
					.map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}

	public static class GetProjectEpicsPagingAdapter extends PagingAdapter<GetProjectEpicsQuery.Data> {
		public GetProjectEpicsPagingAdapter(GetProjectEpicsQuery.Builder builder) {
			// Project epics are reached through the project's group, so a project without a group
			// yields empty page info, as does a missing project.
			super((first, after) -> builder.first(first).after(after).build(),
				data -> Optional.ofNullable(data.project()).map(GetProjectEpicsQuery.Project::group).map(GetProjectEpicsQuery.Group::epics)
					.map(connection -> connection.pageInfo().fragments().pageInfoFields()));
		}
	}
}
