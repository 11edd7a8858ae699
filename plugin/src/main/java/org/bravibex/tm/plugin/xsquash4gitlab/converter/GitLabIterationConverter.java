/*
 * Turns GraphQL responses from the project, group and single-group iteration queries into
 * IterationDto lists. Each public method walks the nullable response chain with Optional and falls
 * back to an empty list when any link is missing. It then maps every node through a per-query
 * converter that parses the start and due dates and uses the cadence title as the iteration group.
 * The group query also covers descendant groups. Its first-page conversion returns the iterations
 * of all those groups together with each group's end cursor, keyed by full path, so later pages
 * can be requested group by group.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.IterationDto;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetGroupIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetProjectIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.GetSingleGroupIterationsQuery;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.fragment.GetGroupIterations;

public class GitLabIterationConverter {

	/**
	 * A null at any step from data to project to iterations to nodes yields an empty list rather
	 * than an exception. Otherwise the result keeps the node order of the response.
	 */
	public static List<IterationDto> convertProjectIterations(@Nullable GetProjectIterationsQuery.Data projectIterationsData) {
		List<GetProjectIterationsQuery.Node> nodes = Optional.ofNullable(projectIterationsData)
			.map(GetProjectIterationsQuery.Data::project)
			.map(GetProjectIterationsQuery.Project::iterations)
			.map(GetProjectIterationsQuery.Iterations::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream()
			.map(GitLabIterationConverter::convertOneProjectIteration)
			.collect(Collectors.toList());
	}

	/**
	 * Every node is expected to carry an iteration cadence, because its title is read directly to
	 * become the IterationDto group.
	 */
	private static IterationDto convertOneProjectIteration(GetProjectIterationsQuery.Node node) {
		return new IterationDto(
			node.id(),
			node.title(),
			retrieveDate(node.startDate()),
			retrieveDate(node.dueDate()),
			node.iterationCadence().title()
		);
	}


	/**
	 * Both helpers read the same response. The iteration list and the cursor map therefore
	 * describe the same set of groups: the requested group plus its descendants.
	 */
	public static GroupIterationsFirstPageResult convertFirstPageGroupIterations(@Nullable GetGroupIterationsQuery.Data data) {
		List<IterationDto> iterations = convertGroupIterations(data);
		Map<String, Optional<String>> endCursorsByGroupPath = extractEndCursorsByGroupPath(data);
		return new GroupIterationsFirstPageResult(iterations, endCursorsByGroupPath);
	}

	/**
	 * Only pagination cursors are collected here, never iterations. A group whose iterations or
	 * page info is null still gets an entry, with an empty Optional.
	 */
	private static Map<String, Optional<String>> extractEndCursorsByGroupPath(@Nullable GetGroupIterationsQuery.Data data) {
		Map<String, Optional<String>> result = new HashMap<>();

		Optional.ofNullable(data)
			.map(GetGroupIterationsQuery.Data::group)
			.ifPresent(group -> {
				// The fragment chain is dereferenced directly. Only the iterations object itself
				// is allowed to be null.
				GetGroupIterations.Iterations iterations = group.fragments().getGroupIterations().iterations();
				Optional<String> endCursor = Optional.ofNullable(iterations)
					.map(GetGroupIterations.Iterations::pageInfo)
					.map(GetGroupIterations.PageInfo::endCursor);
				// Example: root "a" with end cursor "X" gives {"a" -> Optional[X]}.
				result.put(group.fullPath(), endCursor);
			});

		Optional.ofNullable(data)
			.map(GetGroupIterationsQuery.Data::group)
			.map(GetGroupIterationsQuery.Group::descendantGroups)
			.map(GetGroupIterationsQuery.DescendantGroups::nodes)
			.ifPresent(descendantGroupNodes -> {
				descendantGroupNodes
					.forEach(groupNode -> {
						GetGroupIterations.Iterations iterations = groupNode.fragments().getGroupIterations().iterations();
						Optional<String> endCursor = Optional.ofNullable(iterations)
							.map(GetGroupIterations.Iterations::pageInfo)
							.map(GetGroupIterations.PageInfo::endCursor);
						// A descendant without page info adds {"a/b" -> Optional.empty}. Since
						// this is a HashMap, a path already present would be overwritten by the
						// later put.
						result.put(groupNode.fullPath(), endCursor);
					});
			});

		return result;
	}

	private static List<IterationDto> convertGroupIterations(@Nullable GetGroupIterationsQuery.Data groupIterationsData) {
		// For the root group, a missing link anywhere in the chain falls back to an empty list.
		List<GetGroupIterations.Node> nodes = Optional.ofNullable(groupIterationsData)
			.map(GetGroupIterationsQuery.Data::group)
			.map(GetGroupIterationsQuery.Group::fragments)
			.map(GetGroupIterationsQuery.Group.Fragments::getGroupIterations)
			.map(GetGroupIterations::iterations)
			.map(GetGroupIterations.Iterations::nodes)
			.orElse(Collections.emptyList());

		// Descendant groups whose iterations or nodes are null are skipped by the filters instead
		// of failing, so one empty subgroup does not lose the others.
		Stream<GetGroupIterations.Node> descendantNodes = Optional.ofNullable(groupIterationsData)
			.map(GetGroupIterationsQuery.Data::group)
			.map(GetGroupIterationsQuery.Group::descendantGroups)
			.map(GetGroupIterationsQuery.DescendantGroups::nodes)
			.map(descendantGroupNodes -> {
				return descendantGroupNodes.stream()
					.map(GetGroupIterationsQuery.Node::fragments)
					.map(GetGroupIterationsQuery.Node.Fragments::getGroupIterations)
					.map(GetGroupIterations::iterations)
					.filter(Objects::nonNull)
					.map(GetGroupIterations.Iterations::nodes)
					.filter(Objects::nonNull)
					.flatMap(List::stream)
					;
				})
			.orElse(Stream.empty());

		// Root-group iterations come first, then descendant iterations in the order of the
		// descendant nodes. Example: root with 2 iterations and one child with 3 gives 5 DTOs,
		// root ones first.
		return Stream.concat(nodes.stream(), descendantNodes)
			.map(GitLabIterationConverter::convertOneGroupIteration)
			.collect(Collectors.toList());
	}

	// =======================================================

	public static class GroupIterationsFirstPageResult {
		// iterations in the first page
		public final List<IterationDto> firstPageIterations;
		// the map is: group full path -> end cursor of the group iterations page (empty if none)
		// it contains the requested group and each of its descendant groups
		public final Map<String, Optional<String>> endCursorsByGroupPath;

		/**
		 * Stores both values as given, without copying.
		 */
		public GroupIterationsFirstPageResult(List<IterationDto> firstPageIterations, Map<String, Optional<String>> endCursorsByGroupPath) {
			this.firstPageIterations = firstPageIterations;
			this.endCursorsByGroupPath = endCursorsByGroupPath;
		}
	}

	/**
	 * Same mapping as the project variant, applied to the shared fragment node type. It also reads
	 * the cadence title without a null check.
	 */
	private static IterationDto convertOneGroupIteration(GetGroupIterations.Node node) {
		return new IterationDto(
			node.id(),
			node.title(),
			retrieveDate(node.startDate()),
			retrieveDate(node.dueDate()),
			node.iterationCadence().title()
		);
	}

	// ======================================================

	public static List<IterationDto> convertSingleGroupIterations(@Nullable GetSingleGroupIterationsQuery.Data data) {
		// Single-group variant: it has no descendant groups and no cursors, and an empty list
		// results when any step is null.
		return Optional.ofNullable(data)
			.map(GetSingleGroupIterationsQuery.Data::group)
			.map(GetSingleGroupIterationsQuery.Group::iterations)
			.map(GetSingleGroupIterationsQuery.Iterations::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(GitLabIterationConverter::convertOneSingleGroupIteration)
			.collect(Collectors.toList());
	}

	private static IterationDto convertOneSingleGroupIteration(GetSingleGroupIterationsQuery.Node node) {
		return new IterationDto(
			node.id(),
			node.title(),
			retrieveDate(node.startDate()),
			retrieveDate(node.dueDate()),
			node.iterationCadence().title()
		);
	}

	/**
	 * Throws even when reached through reflection, so the class is only used through its static
	 * methods.
	 */
	private GitLabIterationConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}


	/**
	 * Date scalars arrive untyped. They are turned to text and parsed by DateConverter, and a null
	 * date stays null instead of being parsed.
	 */
	private static Date retrieveDate(Object date) {
		return (date != null) ? DateConverter.parseDate(date.toString()) : null;
	}
}
