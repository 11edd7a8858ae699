/*
 * Project-scoped GitLab reads. The lookup lists (members, labels, milestones, epics, iterations,
 * boards) are each fetched at 100 per page through executeAndConvertAllPages, and flattened joins
 * the per-page lists into one. For the issue fetches, the instance is first classed as premium or
 * community by probing the epics query. That choice then selects the matching query builder
 * adapter, filter builder and converter. Both issue methods return an IssueFetchResult tagged
 * PROJECT with that instance type.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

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
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectBoardScopeQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectBoardsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectEpicsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIdQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectLabelsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMembersQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectMilestonesQuery;

/**
 * Dedicated GitLab API client for project related operations.
 */
public class GitLabProjectClient extends AbstractGitLabClient {

	public GitLabProjectClient(GitLabClient gitLabClient) {
		super(gitLabClient);
	}

	/**
	 * @param perimeter project full path
	 * @return project id, empty when there is no such project
	 */
	public Optional<String> getId(String perimeter) {
		// The converter gets null data when the response has errors and no data; the result is
		// then empty, as the Javadoc states.
		return gitLabClient.executeAndConvert(GetProjectIdQuery.builder().fullPath(perimeter).build(), GitLabConverters::extractProjectId);
	}

	/**
	 * Every one of these list getters costs one request per 100 entries. A project with 230
	 * members takes three requests.
	 */
	public List<GitLabUserDto> getMembers(String perimeter) {
		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			new PagingAdapter.GetProjectMembersPagingAdapter(GetProjectMembersQuery.builder().fullPath(perimeter)),
			GitLabMemberConverter::convertProjectGitLabUsers));
	}

	/**
	 * The project's labels and those of its groups.
	 */
	public List<String> getLabels(String perimeter) {
		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			new PagingAdapter.GetProjectLabelPagingAdapter(GetProjectLabelsQuery.builder().fullPath(perimeter)),
			GitLabLabelConverter::convertProjectLabels));
	}

	public List<GitLabNamedReferenceDto> getMilestones(String perimeter) {
		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			new PagingAdapter.GetProjectMilestonesPagingAdapter(GetProjectMilestonesQuery.builder().fullPath(perimeter)),
			GitLabMilestoneConverter::convertProjectMilestones));
	}

	/**
	 * The epics of the project's group.
	 */
	public List<GitLabNamedReferenceDto> getEpics(String perimeter) {
		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			new PagingAdapter.GetProjectEpicsPagingAdapter(GetProjectEpicsQuery.builder().fullPath(perimeter)),
			GitLabEpicConverter::convertProjectEpics));
	}

	/**
	 * True when the epics query came back with data, which a community instance never gives.
	 */
	public boolean hasEpicsData(String perimeter) {
		// The query is built with only fullPath set. Its content is never read; only whether any
		// data came back matters.
		return gitLabClient.executeAndConvert(GetProjectEpicsQuery.builder().fullPath(perimeter).build(), Objects::nonNull);
	}

	/**
	 * Iterations exist only on premium instances. On a community instance the page data is
	 * presumably null, so what comes back depends on the converter.
	 */
	public List<IterationDto> getIterations(String perimeter) {
		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			new PagingAdapter.GetProjectIterationsPagingAdapter(GetProjectIterationsQuery.builder().fullPath(perimeter)),
			GitLabIterationConverter::convertProjectIterations));
	}

	public List<GitLabNamedReferenceDto> getBoards(String perimeter) {
		return flattened(gitLabClient.executeAndConvertAllPages(
			100,
			new PagingAdapter.GetProjectBoardsPagingAdapter(GetProjectBoardsQuery.builder().fullPath(perimeter)),
			GitLabBoardConverter::convertProjectBoards));
	}

	/**
	 * Fetch the project's issues that match the synchronisation's filters, every page of them.
	 */
	public IssueFetchResult getProjectIssues(GitLabRemoteSynchronisation synchronisation) {
		final String perimeter = synchronisation.getPerimeter();
		// Every issue fetch costs an extra epics request before any issue query, because the
		// instance type is not kept between calls.
		final GitLabInstanceType instanceType = getInstanceType(perimeter);

		// With the at-least-one-label option, each filter combination becomes its own query, as
		// the community filter builder leaves AT_LEAST_ONE_LABEL to the clients. Otherwise the
		// synchronisation's filter values run as one query.
		List<List<SynchronisationFilterValue>> filterCombinations = shouldSearchAtLeastOneLabel(synchronisation)
			? getAtLeastOneLabelFilterCombinations(synchronisation)
			: List.of(synchronisation.getFilterValues());

		List<GitLabIssue> gitLabIssues = new ArrayList<>();
		// The combinations run one after another, and each does its own full paging. Their issues
		// are appended to one list in that order.
		filterCombinations.forEach(filterValues -> {
			if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
				// A fresh builder adapter is made for each combination, so the filters of one
				// query never carry over to the next.
				IssuesQueryBuilderAdapterPremium.ProjectBuilderAdapterPremium builderAdapter =
					new IssuesQueryBuilderAdapterPremium.ProjectBuilderAdapterPremium();
				builderAdapter.fullPath(perimeter);
				// The premium builder first applies the community filters and then adds ITERATION
				// and EPIC.
				GitLabIssueQueryFilterBuildersPremium.appendFilters(builderAdapter, filterValues);
				gitLabIssues.addAll(flattened(gitLabClient.executeAndConvertAllPages(
					100,
					new PagingAdapter.GetProjectIssuesPagingAdapterPremium(builderAdapter.getBuilder()),
					GitLabIssueConverter::convertProjectIssuesPremium)));
			} else {
				IssuesQueryBuilderAdapterCommunity.ProjectBuilderAdapterCommunity builderAdapter =
					new IssuesQueryBuilderAdapterCommunity.ProjectBuilderAdapterCommunity();
				builderAdapter.fullPath(perimeter);
				GitLabIssueQueryFilterBuildersCommunity.appendFilters(builderAdapter, filterValues);
				gitLabIssues.addAll(flattened(gitLabClient.executeAndConvertAllPages(
					100,
					new PagingAdapter.GetProjectIssuesPagingAdapterCommunity(builderAdapter.getBuilder()),
					GitLabIssueConverter::convertProjectIssuesCommunity)));
			}
		});

		// The same issue can come back from several combinations. For example, an issue carrying
		// both labels A and B is returned by the A query and by the B query. So the merged list
		// goes through removeDuplicateIssues before it is returned.
		return new IssueFetchResult(PerimeterType.PROJECT, instanceType, removeDuplicateIssues(gitLabIssues));
	}

	/**
	 * Fetch the issues of the project board whose id is the synchronisation's select value.
	 */
	public IssueFetchResult getBoardIssues(GitLabRemoteSynchronisation synchronisation) {
		final String boardId = synchronisation.getSelectValue();
		// A null or blank board id is rejected before any request is sent, including the instance
		// probe.
		if (boardId == null || boardId.isBlank()) {
			throw new UnsupportedOperationException("Cannot query project board issues without a valid board ID.");
		}

		final String perimeter = synchronisation.getPerimeter();
		final GitLabInstanceType instanceType = getInstanceType(perimeter);

		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			// Only on premium is the board's scope fetched first. It is used twice: to build the
			// filtered board query and again when the pages are merged.
			final GitLabBoardScope scope = gitLabClient.executeAndConvert(
				GetProjectBoardScopeQuery.builder().fullPath(perimeter).boardId(boardId).build(),
				GitLabBoardScopeConverter::convertProjectBoardScope);
			final GetProjectFilteredBoardIssuesQuery query = getFilteredBoardIssuesQueryBuilderPremium(
				synchronisation, boardId, scope, new FilteredBoardIssuesQueryBuilderAdapterPremium.ProjectBuilderAdapterPremium()).build();
			return new IssueFetchResult(PerimeterType.PROJECT, instanceType, getBoardIssuesAndMergeWithNextPages(
				scope, query, GitLabIssueConverter::convertProjectBoardIssuesPremium, instanceType));
		}
		// Community instances have no scope query, so null is passed where the premium branch
		// passes the scope.
		final GetProjectFilteredBoardIssuesCommunityQuery query = getFilteredBoardIssuesQueryBuilderCommunity(
			synchronisation, boardId, new FilteredBoardIssuesQueryBuilderAdapterCommunity.ProjectBuilderAdapterCommunity()).build();
		return new IssueFetchResult(PerimeterType.PROJECT, instanceType, getBoardIssuesAndMergeWithNextPages(
			null, query, GitLabIssueConverter::convertProjectBoardIssuesCommunity, instanceType));
	}

	/**
	 * The type is inferred from the epics probe alone. Any response without data, whatever the
	 * reason, classes the project as COMMUNITY.
	 */
	private GitLabInstanceType getInstanceType(String perimeter) {
		return hasEpicsData(perimeter) ? GitLabInstanceType.PREMIUM : GitLabInstanceType.COMMUNITY;
	}
}
