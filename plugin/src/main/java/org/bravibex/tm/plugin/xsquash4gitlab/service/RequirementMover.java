package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;
import org.bravibex.tm.service.requirement.RequirementLibraryService;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;

/**
 * Moves the requirements of issues that left a perimeter restricted to started, upcoming or current
 * milestones or iterations, so they follow their issue's milestone or iteration.
 */
@Component
public class RequirementMover {

	private final RequirementLibraryService requirementLibraryService;
	private final RequirementSyncExtenderDao requirementSyncExtenderDao;

	public RequirementMover(RequirementLibraryService requirementLibraryService, RequirementSyncExtenderDao requirementSyncExtenderDao) {
		this.requirementLibraryService = requirementLibraryService;
		this.requirementSyncExtenderDao = requirementSyncExtenderDao;
	}

	/**
	 * @param unprocessedGitLabIssues the previously synchronised issues out of the perimeter, by key;
	 *                                empty when GitLab no longer has the issue
	 */
	public void moveMisplacedRequirements(GitLabRemoteSynchronisation synchronisation, Map<String, Optional<GitLabIssue>> unprocessedGitLabIssues) {
		if (!RequirementHierarchyHelper.isRestrictedToTimestampedIterationOrMilestone(synchronisation)) {
			return;
		}
		final String rootFolderPath = synchronisation.getSynchronisationPath();
		unprocessedGitLabIssues.forEach((key, gitLabIssue) -> gitLabIssue.ifPresent(issue ->
			requirementSyncExtenderDao.findByRemoteKey(synchronisation.getRemoteSynchronisation().getId(), key).ifPresent(syncExtender -> {
				String currentPath = requirementLibraryService.pathOf(syncExtender.getRequirement());
				boolean hasRemoteModifications = issue.getUpdatedAt().after(syncExtender.getRemoteLastUpdated());
				if (RequirementHierarchyHelper.shouldMoveSyncedRequirement(synchronisation, rootFolderPath, currentPath, false, issue,
					hasRemoteModifications)) {
					requirementLibraryService.move(syncExtender.getRequirement(),
						SyncedRequirementPathHelper.buildGroupFolderPath(synchronisation, issue, rootFolderPath));
				}
			})));
	}
}
