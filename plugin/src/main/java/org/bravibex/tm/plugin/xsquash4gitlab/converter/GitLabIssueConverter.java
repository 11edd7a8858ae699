/*
 * Turns the results of the issues, board list, filtered board and issue-by-id queries, each in a
 * premium and a community variant, into GitLabIssue values or BoardListIssues pages. Each public
 * method walks the query's data through Optional to a node list and passes it to convertNodes with
 * a converter for each node. Board lists go through premiumBoardList or communityBoardList, which
 * keep the list id, its issues and its paging state. A premium issue is built by first converting
 * its embedded community fragment and then adding iteration, weight and epic, so the shared fields
 * are read in one place.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.IterationDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabMilestone;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.BoardListIssues;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetBoardListIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetBoardListIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetIssueByGlobalIdCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetIssueByGlobalIdQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIssuesCommunityQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIssuesQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.fragment.CommunityBoardList;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.fragment.CommunityIssueFields;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.fragment.PageInfoFields;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.fragment.PremiumBoardList;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.fragment.PremiumIssueFields;

/**
 * Each issue is converted in one place, from the premium or the community issue fragment.
 */
public class GitLabIssueConverter {

	/**
	 * A null at any step from data to the node list gives an empty list, as in every other
	 * list-returning method here.
	 */
	public static List<GitLabIssue> convertGroupIssuesPremium(@Nullable GetGroupIssuesQuery.Data data) {
		return convertNodes(Optional.ofNullable(data)
			.map(GetGroupIssuesQuery.Data::group)
			.map(GetGroupIssuesQuery.Group::issues)
			.map(GetGroupIssuesQuery.Issues::nodes), node -> premium(node.fragments().premiumIssueFields()));
	}

	public static List<GitLabIssue> convertGroupIssuesCommunity(@Nullable GetGroupIssuesCommunityQuery.Data data) {
		return convertNodes(Optional.ofNullable(data)
			.map(GetGroupIssuesCommunityQuery.Data::group)
			.map(GetGroupIssuesCommunityQuery.Group::issues)
			.map(GetGroupIssuesCommunityQuery.Issues::nodes), node -> community(node.fragments().communityIssueFields()));
	}

	public static List<GitLabIssue> convertProjectIssuesPremium(@Nullable GetProjectIssuesQuery.Data data) {
		return convertNodes(Optional.ofNullable(data)
			.map(GetProjectIssuesQuery.Data::project)
			.map(GetProjectIssuesQuery.Project::issues)
			.map(GetProjectIssuesQuery.Issues::nodes), node -> premium(node.fragments().premiumIssueFields()));
	}

	public static List<GitLabIssue> convertProjectIssuesCommunity(@Nullable GetProjectIssuesCommunityQuery.Data data) {
		return convertNodes(Optional.ofNullable(data)
			.map(GetProjectIssuesCommunityQuery.Data::project)
			.map(GetProjectIssuesCommunityQuery.Project::issues)
			.map(GetProjectIssuesCommunityQuery.Issues::nodes), node -> community(node.fragments().communityIssueFields()));
	}

	/**
	 * Keeps only the issues of one board list page; the page's hasNextPage and endCursor are
	 * dropped here. A null data or boardList gives an empty list.
	 */
	public static List<GitLabIssue> convertBoardListIssuesPremium(@Nullable GetBoardListIssuesQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetBoardListIssuesQuery.Data::boardList)
			.map(boardList -> premiumBoardList(boardList.fragments().premiumBoardList()).issues)
			.orElse(Collections.emptyList());
	}

	public static List<GitLabIssue> convertBoardListIssuesCommunity(@Nullable GetBoardListIssuesCommunityQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetBoardListIssuesCommunityQuery.Data::boardList)
			.map(boardList -> communityBoardList(boardList.fragments().communityBoardList()).issues)
			.orElse(Collections.emptyList());
	}

	/**
	 * Gives one BoardListIssues for each non-null list of the board, in list order. Each holds the
	 * list's first page of issues and its paging state.
	 */
	public static List<BoardListIssues> convertGroupBoardIssuesPremium(@Nullable GetGroupFilteredBoardIssuesQuery.Data data) {
		return convertNodes(Optional.ofNullable(data)
			.map(GetGroupFilteredBoardIssuesQuery.Data::group)
			.map(GetGroupFilteredBoardIssuesQuery.Group::board)
			.map(GetGroupFilteredBoardIssuesQuery.Board::lists)
			.map(GetGroupFilteredBoardIssuesQuery.Lists::nodes), list -> premiumBoardList(list.fragments().premiumBoardList()));
	}

	public static List<BoardListIssues> convertGroupBoardIssuesCommunity(@Nullable GetGroupFilteredBoardIssuesCommunityQuery.Data data) {
		return convertNodes(Optional.ofNullable(data)
			.map(GetGroupFilteredBoardIssuesCommunityQuery.Data::group)
			.map(GetGroupFilteredBoardIssuesCommunityQuery.Group::board)
			.map(GetGroupFilteredBoardIssuesCommunityQuery.Board::lists)
			.map(GetGroupFilteredBoardIssuesCommunityQuery.Lists::nodes), list -> communityBoardList(list.fragments().communityBoardList()));
	}

	public static List<BoardListIssues> convertProjectBoardIssuesPremium(@Nullable GetProjectFilteredBoardIssuesQuery.Data data) {
		return convertNodes(Optional.ofNullable(data)
			.map(GetProjectFilteredBoardIssuesQuery.Data::project)
			.map(GetProjectFilteredBoardIssuesQuery.Project::board)
			.map(GetProjectFilteredBoardIssuesQuery.Board::lists)
			.map(GetProjectFilteredBoardIssuesQuery.Lists::nodes), list -> premiumBoardList(list.fragments().premiumBoardList()));
	}

	public static List<BoardListIssues> convertProjectBoardIssuesCommunity(@Nullable GetProjectFilteredBoardIssuesCommunityQuery.Data data) {
		return convertNodes(Optional.ofNullable(data)
			.map(GetProjectFilteredBoardIssuesCommunityQuery.Data::project)
			.map(GetProjectFilteredBoardIssuesCommunityQuery.Project::board)
			.map(GetProjectFilteredBoardIssuesCommunityQuery.Board::lists)
			.map(GetProjectFilteredBoardIssuesCommunityQuery.Lists::nodes), list -> communityBoardList(list.fragments().communityBoardList()));
	}

	/**
	 * Empty when data or its issue is null, so an unknown global id gives no issue rather than an
	 * exception.
	 */
	public static Optional<GitLabIssue> convertIssueByGlobalIdPremium(@Nullable GetIssueByGlobalIdQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetIssueByGlobalIdQuery.Data::issue)
			.map(issue -> premium(issue.fragments().premiumIssueFields()));
	}

	public static Optional<GitLabIssue> convertIssueByGlobalIdCommunity(@Nullable GetIssueByGlobalIdCommunityQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetIssueByGlobalIdCommunityQuery.Data::issue)
			.map(issue -> community(issue.fragments().communityIssueFields()));
	}

	/**
	 * The shared walk for every node list. An empty Optional becomes an empty list, null nodes are
	 * dropped, and the rest are converted in order: nodes [a, null, b] give [f(a), f(b)].
	 */
	private static <N, R> List<R> convertNodes(Optional<List<N>> nodes, Function<N, R> converter) {
		return nodes.orElse(Collections.emptyList()).stream()
			.filter(Objects::nonNull)
			.map(converter)
			.collect(Collectors.toList());
	}

	/**
	 * A list whose issues connection is null gets no page info, so it reports no next page and no
	 * issues.
	 */
	private static BoardListIssues premiumBoardList(PremiumBoardList boardList) {
		Optional<PremiumBoardList.Issues> issues = Optional.ofNullable(boardList.issues());
		return boardList(boardList.id(), issues.map(page -> page.pageInfo().fragments().pageInfoFields()),
			convertNodes(issues.map(PremiumBoardList.Issues::nodes), node -> premium(node.fragments().premiumIssueFields())));
	}

	private static BoardListIssues communityBoardList(CommunityBoardList boardList) {
		Optional<CommunityBoardList.Issues> issues = Optional.ofNullable(boardList.issues());
		return boardList(boardList.id(), issues.map(page -> page.pageInfo().fragments().pageInfoFields()),
			convertNodes(issues.map(CommunityBoardList.Issues::nodes), node -> community(node.fragments().communityIssueFields())));
	}

	/**
	 * Missing page info means no further paging: hasNextPage is false and endCursor is null.
	 */
	private static BoardListIssues boardList(String listId, Optional<PageInfoFields> pageInfo, List<GitLabIssue> issues) {
		return new BoardListIssues(listId, issues, pageInfo.map(PageInfoFields::hasNextPage).orElse(false),
			pageInfo.map(PageInfoFields::endCursor).orElse(null));
	}

	/**
	 * Copies every field of the community result and adds the premium-only iteration, weight and
	 * epic title.
	 */
	private static GitLabIssue premium(PremiumIssueFields fields) {
		GitLabIssue issue = community(fields.fragments().communityIssueFields());
		// The iteration's start and due dates are parsed the same way as the issue's dates, and
		// its cadence title is kept with its id and title. An issue with no iteration gets null.
		IterationDto iteration = Optional.ofNullable(fields.iteration())
			.map(it -> new IterationDto(it.id(), it.title(), date(it.startDate()), date(it.dueDate()), it.iterationCadence().title()))
			.orElse(null);
		// The arguments must follow the GitLabIssue constructor's order. Weight is passed as
		// given, and a null epic gives a null epic title.
		return new GitLabIssue(issue.getGlobalId(), issue.getIid(), issue.getTitle(), issue.getWebUrl(), issue.getProjectId(),
			issue.getProjectPath(), issue.getPath(), issue.getDescription(), issue.getAuthor(), issue.getCreatedAt(),
			issue.getUpdatedBy(), issue.getUpdatedAt(), issue.getMilestone(), iteration, issue.getWebPath(), issue.getLabels(),
			fields.weight(), issue.getDueDate(), issue.isConfidential(), issue.isDiscussionLocked(),
			Optional.ofNullable(fields.epic()).map(PremiumIssueFields.Epic::title).orElse(null),
			issue.getAssignees(), issue.getNotes());
	}

	/**
	 * Used by both variants. The iid arrives as a string and is parsed to an int, so a non-numeric
	 * iid throws NumberFormatException. The project path is the reference up to its last '#':
	 * "group/sub/project#12" gives "group/sub/project". A null labels or assignees connection
	 * gives an empty list, and null note nodes are dropped.
	 */
	private static GitLabIssue community(CommunityIssueFields fields) {
		return GitLabIssue.community(
			fields.id(),
			Integer.parseInt(fields.iid()),
			fields.title(),
			fields.webUrl(),
			fields.projectId(),
			// the full reference is "group/project#iid"
			fields.reference().substring(0, fields.reference().lastIndexOf('#')),
			null,
			fields.description(),
			fields.author().username(),
			date(fields.createdAt()),
			Optional.ofNullable(fields.updatedBy()).map(CommunityIssueFields.UpdatedBy::username).orElse(null),
			date(fields.updatedAt()),
			Optional.ofNullable(fields.milestone()).map(m -> new GitLabMilestone(m.id(), m.title())).orElse(null),
			fields.webPath(),
			convertNodes(Optional.ofNullable(fields.labels()).map(CommunityIssueFields.Labels::nodes), CommunityIssueFields.Node::title),
			date(fields.dueDate()),
			fields.confidential(),
			fields.discussionLocked(),
			convertNodes(Optional.ofNullable(fields.assignees()).map(CommunityIssueFields.Assignees::nodes), CommunityIssueFields.Node1::username),
			convertNodes(Optional.ofNullable(fields.notes().nodes()),
				note -> GitLabConverters.extractGitLabNote(note, CommunityIssueFields.Node2::id, CommunityIssueFields.Node2::body)));
	}

	/**
	 * Parses any non-null value from its toString, so it accepts whatever scalar type the
	 * generated code uses for dates; null stays null.
	 */
	private static java.util.Date date(@Nullable Object value) {
		return value != null ? DateConverter.parseDate(value.toString()) : null;
	}

	private GitLabIssueConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
