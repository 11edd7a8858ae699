/*
 * For each distinct issue, finds the requirements it was synchronised into under any of the given
 * synchronisation ids, and keeps one note on the issue that lists their paths. performReporting
 * builds the note text and picks the GitLab client from the first match's server. writeNote
 * compares that text with the notes the issue already carries, then creates the note, updates it
 * or leaves it alone. An issue with no matching requirement gets no GitLab call at all. The
 * database is only read, in one read-only transaction; every write goes to GitLab as a mutation.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.reporting;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;
import org.bravibex.tm.service.requirement.RequirementLibraryService;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssueHelper;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabNote;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.AbstractGitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClientProvider;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.CreateNoteMutation;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.generated.UpdateNoteMutation;

/**
 * Tells on each synchronised issue, in one note, where its requirements stand in the TM.
 */
@Service
public class GitLabReportingService {
	// the note of this service is recognised by its first line
	public static final String NOTE_FIRST_LINE = "**Synchronised as a requirement in the TM**";

	private final RequirementSyncExtenderDao requirementSyncExtenderDao;
	private final RequirementLibraryService requirementLibraryService;
	private final GitLabClientProvider gitLabClientProvider;

	public GitLabReportingService(RequirementSyncExtenderDao requirementSyncExtenderDao, RequirementLibraryService requirementLibraryService,
								  GitLabClientProvider gitLabClientProvider) {
		this.requirementSyncExtenderDao = requirementSyncExtenderDao;
		this.requirementLibraryService = requirementLibraryService;
		this.gitLabClientProvider = gitLabClientProvider;
	}

	/**
	 * The note is created when the issue has none, and updated only when its text changes.
	 */
	@Transactional(readOnly = true)
	public void performReporting(List<Long> syncIds, List<GitLabIssue> gitLabIssues) {
		for (GitLabIssue gitLabIssue : AbstractGitLabClient.removeDuplicateIssues(gitLabIssues)) {
			// One lookup per synchronisation id. An id that does not hold the issue gives an empty
			// Optional and is dropped, so an issue held by two synchronisations gets two lines.
			List<RequirementSyncExtender> syncExtenders = syncIds.stream()
				.map(syncId -> requirementSyncExtenderDao.findByRemoteKey(syncId, GitLabIssueHelper.getKey(gitLabIssue)))
				.flatMap(Optional::stream)
				.collect(Collectors.toList());
			if (!syncExtenders.isEmpty()) {
				// Example: requirements at /P/reqs/v1/A and then /P/reqs/B give the marker line
				// followed by "\n- /P/reqs/v1/A\n- /P/reqs/B", in the order of syncIds.
				String body = NOTE_FIRST_LINE + syncExtenders.stream()
					.map(syncExtender -> "\n- " + requirementLibraryService.pathOf(syncExtender.getRequirement()))
					.collect(Collectors.joining());
				// Only the first extender's server is used, even when several synchronisations
				// matched the issue.
				GitLabClient client = gitLabClientProvider.getGitLabClient(syncExtenders.get(0).getRemoteSynchronisation().getServer().getId());
				writeNote(client, gitLabIssue, body);
			}
		}
	}

	private void writeNote(GitLabClient client, GitLabIssue gitLabIssue, String body) {
		// Only the first note that starts with the marker line counts. If someone edits a note's
		// first line, it is no longer recognised, and a new note is created beside it.
		Optional<GitLabNote> note = gitLabIssue.getNotes().stream()
			.filter(existingNote -> existingNote.getBody().startsWith(NOTE_FIRST_LINE))
			.findFirst();
		if (note.isEmpty()) {
			client.executeAndConvert(CreateNoteMutation.builder().noteableId(gitLabIssue.getGlobalId()).body(body).build(), Objects::nonNull);
		} else if (!note.get().getBody().equals(body)) {
			client.executeAndConvert(UpdateNoteMutation.builder().id(note.get().getId()).body(body).build(), Objects::nonNull);
		}
	}
}
