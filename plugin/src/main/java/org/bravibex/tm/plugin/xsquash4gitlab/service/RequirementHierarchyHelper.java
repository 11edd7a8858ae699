/*
 * Decides whether a synchronised requirement must move to another folder after its GitLab issue
 * changed. It compares the requirement's current slash-separated path with the target group folder
 * from SyncedRequirementPathHelper.buildGroupFolderPath. The checks run as early exits, in order:
 * no remote modifications, a hierarchy other than iteration, milestone or tree, an issue that left
 * the perimeter without a timestamped milestone restriction, and a requirement outside the root
 * folder. A timestamped restriction is detected from synchronisation filter values holding
 * wildcard raw values, started or upcoming for milestones and current for iterations. The class
 * exposes only static methods.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SyncedRequirementHierarchy;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValueId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.IterationWildcardId;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.type.MilestoneWildcardId;

import org.jetbrains.annotations.NotNull;

public class RequirementHierarchyHelper {
	/**
	 * A milestone filter containing any of these wildcard raw values counts as a timestamped
	 * restriction; for iterations, only the CURRENT wildcard counts.
	 */
	private static final List<String> MILESTONE_TIMESTAMP_RAW_VALUES = Arrays.asList(MilestoneWildcardId.STARTED.rawValue(),
																					MilestoneWildcardId.UPCOMING.rawValue());
	private static final List<String> ITERATION_TIMESTAMP_RAW_VALUES = Collections.singletonList(
			IterationWildcardId.CURRENT.rawValue());

	/**
	 * Example: milestone hierarchy, root "Req/Sync", current path "Req/Sync/M1/Issue", remote
	 * issue now in milestone "M2". The target folder is "Req/Sync/M2". The issue has a milestone,
	 * so the no-milestone check is false. The final segment comparison sets [Req, Sync, M2]
	 * against [Req, Sync, M1], finds them unequal, and returns true, meaning move.
	 */
	public static boolean shouldMoveSyncedRequirement(
			@NotNull GitLabRemoteSynchronisation synchronisation,
			@NotNull String rootFolderPath, @NotNull String currentRequirementPath,
			boolean isGitLabIssueStillInPerimeter, @NotNull GitLabIssue gitLabIssue, boolean hasRemoteModifications) {

		if (!hasRemoteModifications) {
			return false;
		}

		if (!isOrganisedByIterationMilestoneOrTree(synchronisation)) {
			return false;
		}

		// Do not move an issue that left the perimeter unless the hierarchy is restricted to a timestamped milestone
		if(!isGitLabIssueStillInPerimeter && !isRestrictedToTimestampedMilestone(synchronisation)) {
			return false;
		}

		// A descendant's path starts with the root folder path followed by a separator.
		boolean isRequirementDescendantOfRootFolder = currentRequirementPath.startsWith(rootFolderPath + "/");
		if (!isRequirementDescendantOfRootFolder) {
			return false;
		}


		// The issue has remote modifications, so we check its target group folder path
		String groupFolderPath = SyncedRequirementPathHelper.buildGroupFolderPath(synchronisation, gitLabIssue, rootFolderPath);
		// If an issue lost its iteration, the target folder falls back to the root. The root's
		// segments are a prefix of any descendant path, so the final check alone would report no
		// move. This explicit test sends a requirement sitting in a subfolder back to the root.
		if (isOrganisedByIteration(synchronisation) && issueHasNoIterationAndCurrentGroupFolderPathIsNotRootFolder(gitLabIssue,
																												   currentRequirementPath, rootFolderPath)) {
			return true;
		}

		if (isOrganisedByMilestone(synchronisation) && issueHasNoMilestoneAndCurrentGroupFolderPathIsNotRootFolder(gitLabIssue,
																												  currentRequirementPath, rootFolderPath)) {
			return true;
		}

		return !isRequirementDescendantOfTargetGroupFolder(currentRequirementPath, groupFolderPath);
	}


	/**
	 * Any other hierarchy value, including null, returns false, so requirements in such
	 * synchronisations are never moved.
	 */
	private static boolean isOrganisedByIterationMilestoneOrTree(@NotNull GitLabRemoteSynchronisation synchronisation) {
		return Arrays.asList(SyncedRequirementHierarchy.ITERATION, SyncedRequirementHierarchy.MILESTONE, SyncedRequirementHierarchy.TREE).contains(synchronisation.getSyncedRequirementHierarchy());
	}

	private static boolean isOrganisedByIteration(@NotNull GitLabRemoteSynchronisation synchronisation) {
		return SyncedRequirementHierarchy.ITERATION.equals(synchronisation.getSyncedRequirementHierarchy());
	}

	private static boolean isOrganisedByMilestone(@NotNull GitLabRemoteSynchronisation synchronisation) {
		return SyncedRequirementHierarchy.MILESTONE.equals(synchronisation.getSyncedRequirementHierarchy());
	}

	private static boolean issueHasNoMilestoneAndCurrentGroupFolderPathIsNotRootFolder(GitLabIssue issue, String currentRequirementPath,
																					   String rootFolderPath) {
		if (Objects.isNull(issue.getMilestone()) && currentGroupFolderPathIsNotRootFolder(currentRequirementPath, rootFolderPath)) {
			return true;
		}
		return false;
	}

	private static boolean issueHasNoIterationAndCurrentGroupFolderPathIsNotRootFolder(GitLabIssue issue, String currentRequirementPath,
																					   String rootFolderPath) {
		if (Objects.isNull(issue.getIteration()) && currentGroupFolderPathIsNotRootFolder(currentRequirementPath, rootFolderPath)) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the last segment, the requirement name, to get the parent folder. Example:
	 * "Root/M1/Req" gives "Root/M1", which differs from "Root", so the method returns true.
	 */
	private static boolean currentGroupFolderPathIsNotRootFolder(String currentRequirementPath, String rootFolderPath) {
		String[] currentRequirementPathArray = currentRequirementPath.split("/");
		String[] currentGroupFolderPathArray = Arrays.copyOf(currentRequirementPathArray, currentRequirementPathArray.length - 1);
		String currentGroupFolderPath = String.join("/", currentGroupFolderPathArray);
		return !rootFolderPath.equals(currentGroupFolderPath);
	}

	/**
	 * Compares the first n segments of the current path with the target's n segments. If the
	 * current path is shorter, Arrays.copyOf pads it with nulls, so the arrays cannot match.
	 * Example: target "Root/It/Sprint 1" and current "Root/It/Sprint 1/Req" match on three
	 * segments and return true.
	 */
	private static boolean isRequirementDescendantOfTargetGroupFolder(String currentRequirementPath, String groupFolderPath) {
		String[] currentRequirementPathArray = currentRequirementPath.split("/");
		String[] groupFolderPathArray = groupFolderPath.split("/");
		String[] currentGroupFolderPathArray = Arrays.copyOf(currentRequirementPathArray, groupFolderPathArray.length);
		return Arrays.equals(groupFolderPathArray, currentGroupFolderPathArray);
	}


	/**
	 * Returns true only for an ITERATION hierarchy whose ITERATION filter holds CURRENT, or a
	 * MILESTONE hierarchy whose MILESTONE filter holds STARTED or UPCOMING.
	 */
	public static boolean isRestrictedToTimestampedIterationOrMilestone(@NotNull GitLabRemoteSynchronisation synchronisation) {
		if (isRestrictedToTimestampedIteration(synchronisation) ||
			isRestrictedToTimestampedMilestone(synchronisation)) {
			return true;
		}
		return false;
	}

	private static boolean isRestrictedToTimestampedIteration(GitLabRemoteSynchronisation synchronisation) {
		if (SyncedRequirementHierarchy.ITERATION.equals(synchronisation.getSyncedRequirementHierarchy())) {
			// Filter values are matched by an id equal to the enum constant's name. One matching
			// string in any such filter is enough.
			if (synchronisation.getFilterValues().stream()
							   .filter(fv -> SynchronisationFilterValueId.ITERATION.name().equals(fv.getId()))
							   .anyMatch(fv -> fv.getStringValues().stream()
												 .anyMatch(ITERATION_TIMESTAMP_RAW_VALUES::contains))) {
				return true;
			}
		}
		return false;
	}


	private static boolean isRestrictedToTimestampedMilestone(GitLabRemoteSynchronisation synchronisation) {
		if (SyncedRequirementHierarchy.MILESTONE.equals(synchronisation.getSyncedRequirementHierarchy()) ) {
			if (synchronisation.getFilterValues().stream()
							   .filter(fv -> SynchronisationFilterValueId.MILESTONE.name().equals(fv.getId()))
							   .anyMatch(fv -> fv.getStringValues().stream()
												 .anyMatch(MILESTONE_TIMESTAMP_RAW_VALUES::contains))) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Throws so that even a reflective instantiation fails, because the class is meant to be used
	 * only through its static methods.
	 */
	private RequirementHierarchyHelper() {
		throw new IllegalStateException("This class is not meant to be instantiated");
	}


}
