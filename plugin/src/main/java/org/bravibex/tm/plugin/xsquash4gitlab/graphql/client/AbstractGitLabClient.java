/*
 * Base of the project and group clients; it holds the GitLabClient they run queries through. Its
 * static helpers split an AT_LEAST_ONE_LABEL filter into one filter set per label, and merge
 * results so that each issue appears once. They also fill board query builders from the
 * synchronisation's filters and, for premium, from the board scope.
 * getBoardIssuesAndMergeWithNextPages runs a filtered board query first. For each list that has
 * more issues, it then pages through the board list query from that list's endCursor with the same
 * filters, and finally removes duplicates.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.FilteredBoardIssuesQueryBuilderAdapterCommunity;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.FilteredBoardIssuesQueryBuilderAdapterPremium;
import org.bravibex.tm.plugin.xsquash4gitlab.adapter.PagingAdapter;
import org.bravibex.tm.plugin.xsquash4gitlab.converter.GitLabIssueConverter;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabBoardScope;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabInstanceType;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValueId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery.GitLabIssueQueryFilterBuildersCommunity;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.issuesquery.GitLabIssueQueryFilterBuildersPremium;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetBoardListIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetBoardListIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.BoardIssueInput;

/**
 * What the project and group clients share: paging, the AT_LEAST_ONE_LABEL combinations and the board issues.
 */
public abstract class AbstractGitLabClient {

	/**
	 * Every query run in this class goes through this client: the first board query and all
	 * follow-up pages.
	 */
	protected final GitLabClient gitLabClient;

	protected AbstractGitLabClient(GitLabClient gitLabClient) {
		this.gitLabClient = gitLabClient;
	}

	/**
	 * Concatenates pages in order: [[a, b], [c]] gives [a, b, c].
	 */
	protected static <T> List<T> flattened(List<? extends Collection<T>> pages) {
		return pages.stream().flatMap(Collection::stream).collect(Collectors.toList());
	}

	/**
	 * True only when some AT_LEAST_ONE_LABEL entry holds at least one value. Entries with null or
	 * empty values do not count.
	 */
	protected static boolean shouldSearchAtLeastOneLabel(GitLabRemoteSynchronisation synchronisation) {
		return !getFilterValues(synchronisation, SynchronisationFilterValueId.AT_LEAST_ONE_LABEL).isEmpty();
	}

	/**
	 * The filter values once for each AT_LEAST_ONE_LABEL label, with that label added to the LABELS values.
	 */
	protected static List<List<SynchronisationFilterValue>> getAtLeastOneLabelFilterCombinations(GitLabRemoteSynchronisation synchronisation) {
		List<SynchronisationFilterValue> otherFilterValues = synchronisation.getFilterValues().stream()
			.filter(filterValue -> !SynchronisationFilterValueId.AT_LEAST_ONE_LABEL.name().equals(filterValue.getId())
				&& !SynchronisationFilterValueId.LABELS.name().equals(filterValue.getId()))
			.collect(Collectors.toList());
		List<String> allOfLabels = getFilterValues(synchronisation, SynchronisationFilterValueId.LABELS);

		// LABELS [bug], AT_LEAST_ONE_LABEL [ui, api] and MILESTONE [v1] give [MILESTONE v1, LABELS
		// [bug, ui]] and [MILESTONE v1, LABELS [bug, api]]. The merged LABELS entry always comes
		// last. An issue carrying both ui and api matches both sets. No AT_LEAST_ONE_LABEL values
		// give an empty list.
		return getFilterValues(synchronisation, SynchronisationFilterValueId.AT_LEAST_ONE_LABEL).stream()
			.map(label -> {
				// Fresh copies for each label, so one combination's additions never leak into
				// another or into allOfLabels.
				List<String> labels = new ArrayList<>(allOfLabels);
				labels.add(label);
				List<SynchronisationFilterValue> combination = new ArrayList<>(otherFilterValues);
				combination.add(new SynchronisationFilterValue(SynchronisationFilterValueId.LABELS.name(), labels));
				return combination;
			})
			.collect(Collectors.toList());
	}

	/**
	 * Merges the values of every entry with this id, in entry order, and skips entries whose value
	 * list is null: two LABELS entries [a] and [b] give [a, b].
	 */
	private static List<String> getFilterValues(GitLabRemoteSynchronisation synchronisation, SynchronisationFilterValueId filterValueId) {
		return synchronisation.getFilterValues().stream()
			.filter(filterValue -> filterValueId.name().equals(filterValue.getId()) && filterValue.getStringValues() != null)
			.flatMap(filterValue -> filterValue.getStringValues().stream())
			.collect(Collectors.toList());
	}

	/**
	 * Each issue once, in the order first met.
	 */
	public static List<GitLabIssue> removeDuplicateIssues(List<GitLabIssue> gitLabIssues) {
		// Keyed by getId. Insertion order keeps the first issue met for each id: [A(1), B(2),
		// A'(1)] gives [A, B].
		Map<String, GitLabIssue> issuesById = new LinkedHashMap<>();
		gitLabIssues.forEach(issue -> issuesById.putIfAbsent(issue.getId(), issue));
		return new ArrayList<>(issuesById.values());
	}

	/**
	 * The board query's builder with the synchronisation's filters and the board's scope.
	 */
	protected static <B> B getFilteredBoardIssuesQueryBuilderPremium(GitLabRemoteSynchronisation synchronisation, String boardId,
																	 GitLabBoardScope scope, FilteredBoardIssuesQueryBuilderAdapterPremium<B> builderAdapter) {
		builderAdapter.fullPath(synchronisation.getPerimeter());
		builderAdapter.boardId(boardId);
		// The scope is applied after the synchronisation's filters. For a field that both set, the
		// scope's call therefore reaches the adapter last.
		GitLabIssueQueryFilterBuildersPremium.appendFilters(builderAdapter, synchronisation.getFilterValues());
		if (scope.getMilestoneTitle() != null) {
			builderAdapter.milestoneTitle(Collections.singletonList(scope.getMilestoneTitle()));
		}
		if (scope.getIterationId() != null) {
			builderAdapter.iterationId(Collections.singletonList(scope.getIterationId()));
		}
		if (scope.getAssigneeUsername() != null) {
			builderAdapter.assigneeUsernames(Collections.singletonList(scope.getAssigneeUsername()));
		}
		// Labels are added only when the scope has some, which is why getLabels must return a
		// list.
		if (!scope.getLabels().isEmpty()) {
			builderAdapter.labelName(scope.getLabels());
		}
		if (scope.getWeight() != null) {
			// Weight is passed as text: 3 becomes "3".
			builderAdapter.weight(scope.getWeight().toString());
		}
		return builderAdapter.getBuilder();
	}

	/**
	 * Community boards get only the synchronisation's filters; no board scope is applied.
	 */
	protected static <B> B getFilteredBoardIssuesQueryBuilderCommunity(GitLabRemoteSynchronisation synchronisation, String boardId,
																	   FilteredBoardIssuesQueryBuilderAdapterCommunity<B> builderAdapter) {
		builderAdapter.fullPath(synchronisation.getPerimeter());
		builderAdapter.boardId(boardId);
		GitLabIssueQueryFilterBuildersCommunity.appendFilters(builderAdapter, synchronisation.getFilterValues());
		return builderAdapter.getBuilder();
	}

	/**
	 * The first page of every board list, then the next pages of each list that has more, with the
	 * same filters (the scope is already part of them). Each issue once.
	 */
	protected <D extends Operation.Data> List<GitLabIssue> getBoardIssuesAndMergeWithNextPages(GitLabBoardScope scope, Query<D, D, ?> query,
																						 Function<D, List<BoardListIssues>> converter,
																						 GitLabInstanceType instanceType) {
		// Reads the first query's filters back from its variables so that follow-up pages are
		// filtered the same way. The cast requires the value stored under "filters" to be a
		// BoardIssueInput or null.
		BoardIssueInput filters = (BoardIssueInput) query.variables().valueMap().get("filters");
		List<GitLabIssue> gitLabIssues = new ArrayList<>();
		for (BoardListIssues boardList : gitLabClient.executeAndConvert(query, converter)) {
			gitLabIssues.addAll(boardList.issues);
			// Only lists reporting a next page trigger more requests. Their first page is already
			// added, so paging starts after its endCursor.
			if (boardList.hasNextPage) {
				gitLabIssues.addAll(getNextBoardListIssues(boardList, filters, instanceType));
			}
		}
		// An issue reached through two lists or two pages is kept once.
		return removeDuplicateIssues(gitLabIssues);
	}

	/**
	 * Any instance type other than PREMIUM, null included, takes the community query.
	 */
	private List<GitLabIssue> getNextBoardListIssues(BoardListIssues boardList, BoardIssueInput filters, GitLabInstanceType instanceType) {
		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			return nextPages(new PagingAdapter.GetBoardListIssuesPagingAdapterPremium(
					GetBoardListIssuesQuery.builder().listId(boardList.listId).filters(filters)),
				GitLabIssueConverter::convertBoardListIssuesPremium, boardList.endCursor);
		}
		return nextPages(new PagingAdapter.GetBoardListIssuesPagingAdapterCommunity(
				GetBoardListIssuesCommunityQuery.builder().listId(boardList.listId).filters(filters)),
			GitLabIssueConverter::convertBoardListIssuesCommunity, boardList.endCursor);
	}

	/**
	 * Fetches every page after endCursor through the paging adapter, converts each page with
	 * converter, and joins their issues in page order.
	 */
	private <D extends Operation.Data> List<GitLabIssue> nextPages(PagingAdapter<D> pagingAdapter, Function<D, List<GitLabIssue>> converter,
																	String endCursor) {
		return flattened(gitLabClient.executeAndConvertAllPagesAfter(100, pagingAdapter, converter, endCursor));
	}
}
