/*
 * Creates synchronisations through the plugin's endpoint and runs them by calling the service
 * directly. Between runs it changes or removes issues in the GitLab server's live data. It then
 * checks the host's requirement paths and perimeter status, the run status and the report note.
 */
package org.bravibex.tm.plugin.xsquash4gitlab;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SynchronisationTest extends PluginTestSupport {

	@Test
	void groupSynchronisationByMilestoneFollowsTheIssues() throws Exception {
		createSynchronisation(model("acme", "MILESTONE", null, filter("MILESTONE", "STARTED")));
		synchronisationService.performSynchronisation();
		assertThat(requirements()).containsOnly(
			entry("/Demo/reqs/v1/Login page", "IN_CURRENT_PERIMETER"), entry("/Demo/reqs/v1/Crash on logout", "IN_CURRENT_PERIMETER"),
			entry("/Demo/reqs/v1/Export CSV", "IN_CURRENT_PERIMETER"), entry("/Demo/reqs/v1/Rate limiting", "IN_CURRENT_PERIMETER"));
		getJson("/host/synchronisations").andExpect(jsonPath("$[0].synchronisationStatus").value("SUCCESS"));

		// 101 leaves for an upcoming milestone, 102 is deleted
		issue("101").put("milestone", "v2");
		// The update time moves forward along with the milestone, as it would for an issue edited
		// in GitLab.
		issue("101").put("updatedAt", "2026-12-01T10:00:00Z");
		((List<?>) ((Map<?, ?>) ((List<?>) gitLab.data().get("projects")).get(0)).get("issues")).remove(issue("102"));
		synchronisationService.performSynchronisation();

		// Login page follows its issue to the v2 folder but falls out of the STARTED filter. Crash
		// on logout keeps its path and is marked NOT_FOUND.
		assertThat(requirements()).containsOnly(
			entry("/Demo/reqs/v2/Login page", "OUT_OF_CURRENT_PERIMETER"), entry("/Demo/reqs/v1/Crash on logout", "NOT_FOUND"),
			entry("/Demo/reqs/v1/Export CSV", "IN_CURRENT_PERIMETER"), entry("/Demo/reqs/v1/Rate limiting", "IN_CURRENT_PERIMETER"));
		// one report note, from the first run
		assertThat((List<Map<String, String>>) issue("105").get("notes"))
			.extracting(note -> note.get("body"))
			.containsExactly("**Synchronised as a requirement in the TM**\n- /Demo/reqs/v1/Export CSV");
	}

	@Test
	void projectSynchronisationByTreeAndThenAFailedRun() throws Exception {
		createSynchronisation(model("acme/web", "TREE", null, filter("ASSIGNEE", "alice")));
		synchronisationService.performSynchronisation();
		assertThat(requirements()).containsOnly(
			entry("/Demo/reqs/acme/web/Login page", "IN_CURRENT_PERIMETER"), entry("/Demo/reqs/acme/web/Dark mode", "IN_CURRENT_PERIMETER"));

		// With the server down, the run cannot reach GitLab. Requirements turn UNKNOWN, none stays
		// IN_CURRENT_PERIMETER, and the run is recorded as FAILURE.
		gitLab.stop();
		synchronisationService.performSynchronisation();
		assertThat(requirements()).containsValues("UNKNOWN").doesNotContainValue("IN_CURRENT_PERIMETER");
		getJson("/host/synchronisations").andExpect(jsonPath("$[0].synchronisationStatus").value("FAILURE"));
		startGitLab("premium");
	}
}
