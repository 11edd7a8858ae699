/*
 * Writes a synchronisation's issues into the requirement library. All target folders are created
 * first. Then each issue is looked up by its remote key among this synchronisation's sync
 * extenders. An issue with no extender gets a new requirement and extender. An issue whose
 * updatedAt is strictly after the stored remote timestamp gets its name, description and link
 * refreshed, and may be moved to its group folder. Other issues are left untouched.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.RequirementLibraryNode;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;
import org.bravibex.tm.service.requirement.RequirementLibraryService;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssueHelper;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;

/**
 * Creates the requirements of new issues and updates those of remotely updated ones, under the
 * synchronisation's folder and by its hierarchy.
 */
@Component
@Scope("prototype")
public class RequirementImporter {

	private final RequirementLibraryService requirementLibraryService;
	private final RequirementSyncExtenderDao requirementSyncExtenderDao;

	public RequirementImporter(RequirementLibraryService requirementLibraryService, RequirementSyncExtenderDao requirementSyncExtenderDao) {
		this.requirementLibraryService = requirementLibraryService;
		this.requirementSyncExtenderDao = requirementSyncExtenderDao;
	}

	public void importGitLabIssues(List<GitLabIssue> gitLabIssues, GitLabRemoteSynchronisation synchronisation) {
		final Project project = synchronisation.getRemoteSynchronisation().getProject();
		final String rootFolderPath = synchronisation.getSynchronisationPath();
		// Folders are created before any requirement, so every path that buildGroupFolderPath
		// returns already exists when a requirement is created or moved.
		requirementLibraryService.createFolders(project, rootFolderPath);
		// Each target path is joined under the root with "/". For example, root "Sync" and target
		// "M1" give "Sync/M1".
		SyncedRequirementPathHelper.getTargetPaths(synchronisation, gitLabIssues)
			.forEach(path -> requirementLibraryService.createFolders(project, String.join("/", rootFolderPath, path)));

		for (GitLabIssue gitLabIssue : gitLabIssues) {
			// The lookup is scoped to this synchronisation's id, so the same issue key under
			// another synchronisation does not count as already imported.
			Optional<RequirementSyncExtender> syncExtender = requirementSyncExtenderDao.findByRemoteKey(
				synchronisation.getRemoteSynchronisation().getId(), GitLabIssueHelper.getKey(gitLabIssue));
			if (syncExtender.isEmpty()) {
				createRequirement(gitLabIssue, synchronisation, rootFolderPath);
			} else if (gitLabIssue.getUpdatedAt().after(syncExtender.get().getRemoteLastUpdated())) {
				updateRequirement(gitLabIssue, synchronisation, rootFolderPath, syncExtender.get());
			}
		}
	}

	private void createRequirement(GitLabIssue gitLabIssue, GitLabRemoteSynchronisation synchronisation, String rootFolderPath) {
		RequirementLibraryNode requirement = requirementLibraryService.createRequirement(
			synchronisation.getRemoteSynchronisation().getProject(),
			SyncedRequirementPathHelper.buildGroupFolderPath(synchronisation, gitLabIssue, rootFolderPath),
			gitLabIssue.getTitle(),
			gitLabIssue.getDescription());
		RequirementSyncExtender syncExtender = new RequirementSyncExtender();
		syncExtender.setRequirement(requirement);
		syncExtender.setRemoteSynchronisation(synchronisation.getRemoteSynchronisation());
		syncExtender.setRemoteReqId(GitLabIssueHelper.getKey(gitLabIssue));
		syncExtender.setRemoteReqUrl(gitLabIssue.getWebUrl());
		// The stored remote timestamp is what the next run compares against to decide whether to
		// update.
		syncExtender.setRemoteLastUpdated(gitLabIssue.getUpdatedAt());
		requirementSyncExtenderDao.persist(syncExtender);
	}

	private void updateRequirement(GitLabIssue gitLabIssue, GitLabRemoteSynchronisation synchronisation, String rootFolderPath,
								   RequirementSyncExtender syncExtender) {
		RequirementLibraryNode requirement = syncExtender.getRequirement();
		requirement.setName(gitLabIssue.getTitle());
		requirement.setDescription(gitLabIssue.getDescription());
		syncExtender.setRemoteReqUrl(gitLabIssue.getWebUrl());
		// The timestamp is refreshed along with the content, so the same remote change is not
		// applied twice.
		syncExtender.setRemoteLastUpdated(gitLabIssue.getUpdatedAt());

		String currentPath = requirementLibraryService.pathOf(requirement);
		// The two true flags mark the issue as inside the perimeter and remotely modified.
		// RequirementMover passes false and its own timestamp comparison in those places for
		// issues outside the perimeter.
		if (RequirementHierarchyHelper.shouldMoveSyncedRequirement(synchronisation, rootFolderPath, currentPath, true, gitLabIssue, true)) {
			requirementLibraryService.move(requirement,
				SyncedRequirementPathHelper.buildGroupFolderPath(synchronisation, gitLabIssue, rootFolderPath));
		}
	}
}
