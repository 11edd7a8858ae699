/*
 * Computes requirement folder paths according to a synchronisation's hierarchy mode. Iteration
 * mode uses the issue's iteration folder path, milestone mode the milestone title, and tree mode
 * the project path cut from the issue's web path, joined with "/" under a root folder.
 * getTargetPaths collects the distinct relative folders for a batch of issues, and
 * buildGroupFolderPath gives one issue's absolute folder, which RequirementHierarchyHelper
 * compares against. Malformed web paths raise the unchecked InvalidWebPathException.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.IterationDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabMilestone;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;

public class SyncedRequirementPathHelper {
	/**
	 * Wraps the parsing errors, IllegalArgumentException and StringIndexOutOfBoundsException, into
	 * InvalidWebPathException. A null webPath would instead fail with a NullPointerException,
	 * which is not wrapped.
	 */
	public static String getRelativePathFromWebPath(String webPath){
		try{
			return getRelativePathFromWebPathUnsafe(webPath);
		}catch(IllegalArgumentException | StringIndexOutOfBoundsException ex){
			throw new InvalidWebPathException("Cannot convert webPath into relative target folder path", ex);
		}
	}

	/**
	 * Example: "/group/project/-/issues/12" has "/-/" at index 14, and substring(1, 14) gives
	 * "group/project". For "/-/x" the index is 0, and substring(1, 0) throws
	 * StringIndexOutOfBoundsException, which the caller wraps.
	 */
	private static String getRelativePathFromWebPathUnsafe(String webPath) {
		int indexOfDiscriminator = webPath.indexOf("/-/");
		if(indexOfDiscriminator < 0){
			throw new IllegalArgumentException(String.format("Received malformed webPath '%s'.", webPath));
		}
		return webPath.substring(1, indexOfDiscriminator);
	}

	/**
	 * Issues without an iteration or milestone, or with a null folder path or title, are skipped.
	 * In tree mode every issue is mapped, so one malformed web path aborts the whole call. Any
	 * other hierarchy yields an empty set.
	 */
	public static Set<String> getTargetPaths(GitLabRemoteSynchronisation synchronisation, List<GitLabIssue> gitLabIssues) {
		Set<String> foldersToCreate = new HashSet<>();
		switch (synchronisation.getSyncedRequirementHierarchy()) {
			case ITERATION:
				foldersToCreate = gitLabIssues.stream()
											  .map(GitLabIssue::getIteration)
											  .filter(Objects::nonNull)
											  .map(IterationDto::getIterationFolderPath)
											  .filter(Objects::nonNull)
											  .collect(Collectors.toSet());
				break;
			case MILESTONE:
				foldersToCreate = gitLabIssues.stream()
											  .map(GitLabIssue::getMilestone)
											  .filter(Objects::nonNull)
											  .map(GitLabMilestone::getTitle)
											  .filter(Objects::nonNull)
											  .collect(Collectors.toSet());
				break;
			case TREE:
				foldersToCreate = gitLabIssues.stream()
											  .map(GitLabIssue::getWebPath)
											  .map(SyncedRequirementPathHelper::getRelativePathFromWebPath)
											  .collect(Collectors.toSet());
				break;
			default:
				break;
		}
		return foldersToCreate;
	}

	public static String buildRequirementPath(GitLabRemoteSynchronisation synchronisation, GitLabIssue gitLabIssue,
											  String requirementName, String rootFolderPath) {
		return String.join("/", buildGroupFolderPath(synchronisation, gitLabIssue, rootFolderPath), requirementName);
	}

	/**
	 * Falls back to rootFolderPath when the issue lacks an iteration or milestone, or when the
	 * hierarchy is none of the three modes. Example: milestone mode, root "Reqs", milestone "v1.0"
	 * gives "Reqs/v1.0".
	 */
	public static String buildGroupFolderPath(@NotNull GitLabRemoteSynchronisation synchronisation,
											  @NotNull GitLabIssue gitLabIssue, @NotNull String rootFolderPath) {
		switch (synchronisation.getSyncedRequirementHierarchy()) {
			case ITERATION:
				IterationDto iteration = gitLabIssue.getIteration();
				if (Objects.nonNull(iteration)) {
					return String.join("/", rootFolderPath, iteration.getIterationFolderPath());
				}
				break;
			case MILESTONE:
				GitLabMilestone milestone = gitLabIssue.getMilestone();
				if (Objects.nonNull(milestone)) {
					return String.join("/", rootFolderPath, milestone.getTitle());
				}
				break;
			case TREE:
				return String.join("/", rootFolderPath, SyncedRequirementPathHelper.getRelativePathFromWebPath(gitLabIssue.getWebPath()));
			default:
				break;
		}
		return rootFolderPath;
	}

	private SyncedRequirementPathHelper() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

	/**
	 * Unchecked, so it can escape the stream lambda in getTargetPaths without being declared.
	 */
	static class InvalidWebPathException extends RuntimeException{
		public InvalidWebPathException(String message, RuntimeException cause) {
			super(message,cause);
		}
	}
}
