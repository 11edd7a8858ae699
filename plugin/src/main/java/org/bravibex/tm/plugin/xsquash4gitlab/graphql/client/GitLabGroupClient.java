package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.xsquash4gitlab.adapter.FilteredBoardIssuesQueryBuilderAdapterCommunity;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.FilteredBoardIssuesQueryBuilderAdapterPremium;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapterCommunity;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.IssuesQueryBuilderAdapterPremium;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.PagingAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabUserDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.IterationDto;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabBoardConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabBoardScopeConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabConverters;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabEpicConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabIssueConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabIterationConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabLabelConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabMemberConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabMilestoneConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabBoardScope;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabInstanceType;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.PerimeterType;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery.GitLabIssueQueryFilterBuildersCommunity;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery.GitLabIssueQueryFilterBuildersPremium;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupBoardScopeQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupBoardsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupEpicsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIdQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupLabelsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMembersQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupMilestonesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetSingleGroupIterationsQuery;

/**
 * Dedicated GitLab API client for group related operations.
 */
public class GitLabGroupClient extends AbstractGitLabClient {

	public GitLabGroupClient(GitLabClient gitLabClient) {
		super(gitLabClient);
	}

	/**
	 * Fetch group id by group full path.
	 *
	 * @param perimeter group full path
	 * @return group id, as an optional String
	 */
	public Optional<String> getId(String perimeter) {

		GetGroupIdQuery query = GetGroupIdQuery.builder()
			.fullPath(perimeter)
			.build();

		return gitLabClient.executeAndConvert(query, GitLabConverters::extractGroupId);
	}

	/**
	 * Fetch group team members.
	 * This method will fetch as many pages of group team members as needed,
	 * until GitLab has returned all the team members.
	 *
	 * @param perimeter group full path
	 * @return List of group team members, as GitLabUserDto(s)
	 */
	public List<GitLabUserDto> getMembers(String perimeter) {
		// fullPath is set on the builder before the adapter is created, so every page request the
		// adapter builds targets the same group.
		final GetGroupMembersQuery.Builder queryBuilder = GetGroupMembersQuery.builder();

		queryBuilder.fullPath(perimeter);

		PagingAdapter.GetGroupMembersPagingAdapter pagingAdapter =
			new PagingAdapter.GetGroupMembersPagingAdapter(queryBuilder);

		// Every page is fetched before anything is returned, so a large group means several
		// sequential requests. The per-page lists are flattened into one list.
		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			pagingAdapter,
			GitLabMemberConverter::convertGroupGitLabUsers
		));
	}

	/**
	 * Fetch group labels.
	 * This method will fetch as many pages of group labels as needed,
	 * until GitLab has returned all the labels.
	 *
	 * @param perimeter group full path
	 * @return List of group labels, as Strings
	 */
	public List<String> getLabels(String perimeter) {
		final GetGroupLabelsQuery.Builder queryBuilder = GetGroupLabelsQuery.builder().fullPath(perimeter);
		PagingAdapter.GetGroupLabelPagingAdapter pagingAdapter = new PagingAdapter.GetGroupLabelPagingAdapter(queryBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			pagingAdapter,
			GitLabLabelConverter::convertGroupLabels));
	}


	/**
	 * Fetch group milestones.
	 * This method will fetch as many pages of group milestones as needed,
	 * until GitLab has returned all the milestones.
	 *
	 * @param perimeter group full path
	 * @return List of group milestones, as GitLabNamedReferenceDto(s)
	 */
	public List<GitLabNamedReferenceDto> getMilestones(String perimeter) {
		final GetGroupMilestonesQuery.Builder queryBuilder = GetGroupMilestonesQuery
			.builder()
			.fullPath(perimeter);

		PagingAdapter.GetGroupMilestonesPagingAdapter pagingAdapter =
			new PagingAdapter.GetGroupMilestonesPagingAdapter(queryBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			pagingAdapter,
			GitLabMilestoneConverter::convertGroupMilestones
		));
	}

	/**
	 * Fetch group epics.
	 * This method will fetch as many pages of group epics as needed,
	 * until GitLab has returned all the epics.
	 *
	 * @param perimeter group full path
	 * @return List of group epics, as GitLabNamedReferenceDto(s)
	 */
	public List<GitLabNamedReferenceDto> getEpics(String perimeter) {
		final GetGroupEpicsQuery.Builder queryBuilder = GetGroupEpicsQuery.builder().fullPath(perimeter);
		PagingAdapter.GetGroupEpicsPagingAdapter pagingAdapter =
			new PagingAdapter.GetGroupEpicsPagingAdapter(queryBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			pagingAdapter,
			GitLabEpicConverter::convertGroupEpics
		));
	}

	/**
	 * Check if group has epics.
	 *
	 * @param perimeter group full path
	 * @return True if group has epics, false otherwise
	 */
	public boolean hasEpicsData(String perimeter) {
		// Only one unpaged query is sent here, because only presence matters, not the full list of
		// epics.
		final GetGroupEpicsQuery.Builder queryBuilder = GetGroupEpicsQuery.builder().fullPath(perimeter);

		// The converter is Objects::nonNull, so this reports whether a response value came back at
		// all. The number of epics is not inspected, so a group with an empty epics list still
		// yields true.
		return gitLabClient.executeAndConvert(queryBuilder.build(), Objects::nonNull);
	}

	/**
	 * Fetch group iterations.
	 * This method will fetch as many pages of iterations as needed,
	 * until GitLab has returned all pages of group iterations.
	 *
	 * @param perimeter group full path
	 * @return the list of all the group iterations, as IterationDto(s).
	 */
	public List<IterationDto> getIterations(String perimeter) {

		// Fetch groups iterations, for the first page of each group
		final GetGroupIterationsQuery query = GetGroupIterationsQuery
			.builder()
			.fullPath(perimeter)
			.build();

		// One query returns the first page for every group under the perimeter. It also returns,
		// per group path, the cursor to continue from.
		final GitLabIterationConverter.GroupIterationsFirstPageResult firstPageResult = gitLabClient.executeAndConvert(
			query,
			GitLabIterationConverter::convertFirstPageGroupIterations
		);

		// Prepare the final result, starting with the first page of iterations
		final List<IterationDto> allIterations = new ArrayList<>(firstPageResult.firstPageIterations);

		// For each group, fetch next page of iterations, until all iterations pages have been fetched
		allIterations.addAll(getNextPagesGroupIterations(firstPageResult.endCursorsByGroupPath));

		return allIterations;
	}

    /**
     * Groups whose cursor is empty are skipped because they have nothing beyond the first page.
     * Each remaining group is paged on its own, starting after its cursor, so the first page is
     * not fetched twice.
     */
    private List<IterationDto> getNextPagesGroupIterations(Map<String, Optional<String>> endCursorsByGroupPath) {

		final List<IterationDto> results = new ArrayList<>();

		endCursorsByGroupPath.forEach((groupPath, endCursor) -> {

			if (endCursor.isPresent()) {

				// The single-group query targets the group path taken from the map key, not the
				// original perimeter. Subgroups are therefore queried by their own path.
				final GetSingleGroupIterationsQuery.Builder queryBuilder = GetSingleGroupIterationsQuery
					.builder()
					.fullPath(groupPath)
					.afterCursor(endCursor.get());

				PagingAdapter.GetSingleGroupIterationsPagingAdapter pagingAdapter =
					new PagingAdapter.GetSingleGroupIterationsPagingAdapter(queryBuilder);

				// Fetch all other iterations pages for the group
				final List<IterationDto> allIterations = gitLabClient.executeAndConvertAllPagesAfter(
					100,
					pagingAdapter,
					GitLabIterationConverter::convertSingleGroupIterations,
					endCursor.get()
				).stream()
					.flatMap(Collection::stream)
					.collect(Collectors.toList());

				// The map's iteration order sets the order in which groups are appended. Results
				// are not sorted afterwards.
				results.addAll(allIterations);
			}
		});

		return results;
	}

	/**
	 * Fetch group issue boards.
	 * This method will fetch as many pages of issue boards as needed,
	 * until GitLab has returned all the issue boards.
	 *
	 * @param perimeter group full path
	 * @return List of group boards, as GitLabNamedReferenceDto(s)
	 */
	public List<GitLabNamedReferenceDto> getBoards(String perimeter) {
		final GetGroupBoardsQuery.Builder queryBuilder = GetGroupBoardsQuery
			.builder()
			.fullPath(perimeter);

		PagingAdapter.GetGroupBoardsPagingAdapter pagingAdapter =
			new PagingAdapter.GetGroupBoardsPagingAdapter(queryBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			pagingAdapter,
			GitLabBoardConverter::convertGroupBoards
		));
	}

	/**
	 * Fetch group issues.
	 * This method takes the instantiated GitLabRemoteSynchronisation as argument,
	 * to get the filter values that may be in use, as well as the target perimeter.
	 * Filter values will be supplied to query to optimize GitLab API queries.
	 * This method will fetch as many pages of group issues as needed,
	 * until GitLab has returned all the issues.
	 *
	 * @param synchronisation the instantiated synchronisation containing the filters that may
	 *                        be used by query to optimize query time.
	 * @return a wrapper object
	 */
	public IssueFetchResult getIssues(GitLabRemoteSynchronisation synchronisation) {
		// The perimeter is a group full path. It is reused for the edition probe and for every
		// issue query.
		final String perimeter = synchronisation.getPerimeter();
		// Resolved before the label dispatch so that both paths use the same edition and the same
		// query family.
		final GitLabInstanceType instanceType = getInstanceType(perimeter);

		// When we must query several labels at once, this is where we dispatch the call
		if (shouldSearchAtLeastOneLabel(synchronisation)) {
			return getIssuesWithAtLeastOneLabel(synchronisation, instanceType);
		}

		final List<SynchronisationFilterValue> filterValues = synchronisation.getFilterValues();

		// Every type other than PREMIUM uses the community query and filter builders, so
		// premium-only filters are never sent to a community instance.
		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			IssuesQueryBuilderAdapterPremium.GroupBuilderAdapterPremium builderAdapter = new IssuesQueryBuilderAdapterPremium.GroupBuilderAdapterPremium();
			builderAdapter.fullPath(perimeter);
			GitLabIssueQueryFilterBuildersPremium.appendFilters(builderAdapter, filterValues);

			return new IssueFetchResult(
				PerimeterType.GROUP,
				instanceType,
				fetchAllGroupIssuesPremium(builderAdapter.getBuilder()));
		} else {
			IssuesQueryBuilderAdapterCommunity.GroupBuilderAdapterCommunity builderAdapter = new IssuesQueryBuilderAdapterCommunity.GroupBuilderAdapterCommunity();
			builderAdapter.fullPath(perimeter);
			GitLabIssueQueryFilterBuildersCommunity.appendFilters(builderAdapter, filterValues);

			return new IssueFetchResult(
				PerimeterType.GROUP,
				instanceType,
				fetchAllGroupIssuesCommunity(builderAdapter.getBuilder()));
		}
	}

	/**
	 * Fetch group issues, with at least one of the given labels
	 */
	private IssueFetchResult getIssuesWithAtLeastOneLabel(GitLabRemoteSynchronisation synchronisation,
														  GitLabInstanceType instanceType) {
		final String perimeter = synchronisation.getPerimeter();
		List<GitLabIssue> gitLabIssues = new ArrayList<>();

		// Each filter combination runs its own complete paged fetch. Cost grows with the number of
		// combinations, and nothing is cached between them.
		getAtLeastOneLabelFilterCombinations(synchronisation).forEach(filterValues -> {
			if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
				IssuesQueryBuilderAdapterPremium.GroupBuilderAdapterPremium builderAdapter =
					new IssuesQueryBuilderAdapterPremium.GroupBuilderAdapterPremium();

				builderAdapter.fullPath(perimeter);
				GitLabIssueQueryFilterBuildersPremium.appendFilters(builderAdapter, filterValues);

				gitLabIssues.addAll(fetchAllGroupIssuesPremium(builderAdapter.getBuilder()));
			} else {
				IssuesQueryBuilderAdapterCommunity.GroupBuilderAdapterCommunity builderAdapter =
					new IssuesQueryBuilderAdapterCommunity.GroupBuilderAdapterCommunity();

				builderAdapter.fullPath(perimeter);
				GitLabIssueQueryFilterBuildersCommunity.appendFilters(builderAdapter, filterValues);

				gitLabIssues.addAll(fetchAllGroupIssuesCommunity(builderAdapter.getBuilder()));
			}
		});

		// An issue that carries more than one of the searched labels is returned by several
		// combinations. Duplicates are dropped here so each issue appears once.
		return new IssueFetchResult(PerimeterType.GROUP, instanceType, removeDuplicateIssues(gitLabIssues));
	}

	/**
	 * The builder already carries the perimeter and filters. The adapter only advances the cursor
	 * between pages.
	 */
	private List<GitLabIssue> fetchAllGroupIssuesPremium(GetGroupIssuesQuery.Builder preconfiguredBuilder) {
		final PagingAdapter.GetGroupIssuesPagingAdapterPremium pagingAdapter =
			new PagingAdapter.GetGroupIssuesPagingAdapterPremium(preconfiguredBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			pagingAdapter,
			GitLabIssueConverter::convertGroupIssuesPremium));
	}

	private List<GitLabIssue> fetchAllGroupIssuesCommunity(GetGroupIssuesCommunityQuery.Builder preconfiguredBuilder) {
		final PagingAdapter.GetGroupIssuesPagingAdapterCommunity pagingAdapter =
			new PagingAdapter.GetGroupIssuesPagingAdapterCommunity(preconfiguredBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			pagingAdapter,
			GitLabIssueConverter::convertGroupIssuesCommunity));
	}

	/**
	 * Fetch group board issues.
	 * This method takes the instantiated GitLabRemoteSynchronisation as argument,
	 * to get the filter values that may be in use, as well as the target perimeter.
	 * Filter values will be supplied to query to optimize GitLab API queries.
	 * This method will fetch as many pages of group issues as needed,
	 * until GitLab has returned all the issues.
	 *
	 * @param synchronisation the instantiated synchronisation containing the filters that may
	 *                        be used by query to optimize query time, as well as the target perimeter
	 * @return a wrapper object
	 */
	public IssueFetchResult getBoardIssues(GitLabRemoteSynchronisation synchronisation) {
		// For board synchronisations, the select value holds the board ID.
		final String boardId = synchronisation.getSelectValue();

		// Rejected before any request is sent, including the edition probe, so a missing board
		// fails fast without network calls.
		if (boardId == null || boardId.isBlank()) {
			throw new UnsupportedOperationException("Cannot query group board issues without a valid board ID.");
		}

		final String perimeter = synchronisation.getPerimeter();
		final GitLabInstanceType instanceType = getInstanceType(perimeter);

		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			// Only premium boards have a scope to fetch. The same scope is used to build the query
			// and to merge the next pages.
			final GitLabBoardScope scope = getBoardScopePremium(synchronisation, boardId);

			FilteredBoardIssuesQueryBuilderAdapterPremium.GroupBuilderAdapterPremium builderAdapter =
				new FilteredBoardIssuesQueryBuilderAdapterPremium.GroupBuilderAdapterPremium();

			final GetGroupFilteredBoardIssuesQuery query =
				getFilteredBoardIssuesQueryBuilderPremium(synchronisation, boardId, scope, builderAdapter)
					.build();

			return new IssueFetchResult(
				PerimeterType.GROUP,
				instanceType,
				getBoardIssuesAndMergeWithNextPages(
					scope,
					query,
					GitLabIssueConverter::convertGroupBoardIssuesPremium,
					instanceType
			));
		} else {
			FilteredBoardIssuesQueryBuilderAdapterCommunity.GroupBuilderAdapterCommunity builderAdapter =
				new FilteredBoardIssuesQueryBuilderAdapterCommunity.GroupBuilderAdapterCommunity();

			final GetGroupFilteredBoardIssuesCommunityQuery query =
				getFilteredBoardIssuesQueryBuilderCommunity(synchronisation, boardId, builderAdapter)
					.build();

			return new IssueFetchResult(
				PerimeterType.GROUP,
				instanceType,
				getBoardIssuesAndMergeWithNextPages(
					null,
					query,
					GitLabIssueConverter::convertGroupBoardIssuesCommunity,
					instanceType
				));
		}
	}

	private GitLabBoardScope getBoardScopePremium(GitLabRemoteSynchronisation synchronisation, String boardId) {
		final GetGroupBoardScopeQuery scopeQuery = GetGroupBoardScopeQuery.builder()
			.fullPath(synchronisation.getPerimeter())
			.boardId(boardId)
			.build();

		return gitLabClient.executeAndConvert(scopeQuery, GitLabBoardScopeConverter::convertGroupBoardScope);
	}

	/**
	 * Edition is inferred from the epics query alone, so every call costs one extra request. Any
	 * non-null epics response counts as PREMIUM; all other cases fall back to COMMUNITY.
	 */
	private GitLabInstanceType getInstanceType(String perimeter) {
		return hasEpicsData(perimeter) ? GitLabInstanceType.PREMIUM : GitLabInstanceType.COMMUNITY;
	}
}
