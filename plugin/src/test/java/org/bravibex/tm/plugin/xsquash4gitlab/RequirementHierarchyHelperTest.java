/*
 * Unit test, without Spring, of RequirementHierarchyHelper.shouldMoveSyncedRequirement for a
 * synchronisation whose hierarchy is MILESTONE and which has no filters.
 */
package org.bravibex.tm.plugin.xsquash4gitlab;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabMilestone;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.service.RequirementHierarchyHelper;

class RequirementHierarchyHelperTest {

	@Test
	void onlyARequirementUnderTheRootFolderMovesToItsMilestone() {
		RemoteSynchronisation remoteSynchronisation = new RemoteSynchronisation();
		remoteSynchronisation.setOptions("{\"hierarchy\":\"MILESTONE\",\"filterValues\":[]}");
		GitLabRemoteSynchronisation synchronisation = new GitLabRemoteSynchronisation(remoteSynchronisation);
		// A community issue on milestone v2, while both requirement paths below put it in a v1
		// folder. Whether it is under the root folder is then what decides the move.
		GitLabIssue issue = GitLabIssue.community("gid://gitlab/Issue/1", 1, "Req", null, 1, "g/p", null, null, null, null, null,
			new Date(), new GitLabMilestone("gid://gitlab/Milestone/2", "v2"), "/g/p/-/issues/1", List.of(), null, false, false,
			List.of(), List.of());

		assertThat(RequirementHierarchyHelper.shouldMoveSyncedRequirement(synchronisation, "/P/reqs", "/P/reqs/v1/Req", true, issue, true))
			.isTrue();
		// /P/reqs-old starts with the text /P/reqs but is not inside that folder, so the helper
		// must compare whole path segments rather than string prefixes.
		assertThat(RequirementHierarchyHelper.shouldMoveSyncedRequirement(synchronisation, "/P/reqs", "/P/reqs-old/v1/Req", true, issue, true))
			.isFalse();
	}
}
