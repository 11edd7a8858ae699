/*
 * Queries the plugin's perimeter and boards endpoints for server 1. Checks what a premium group, a
 * community project and an unknown path give back.
 */
package org.bravibex.tm.plugin.xsquash4gitlab;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

class PerimeterTest extends PluginTestSupport {

	@Test
	void premiumGroupGivesEpicsAndEveryPageOfItsAndItsSubgroupsIterations() throws Exception {
		// The GitLab server serves at most two items per page. So the four expected iterations,
		// from the group and its subgroups, only all appear if the plugin follows every page.
		getJson("/plugin/xsquash4gitlab/servers/1/perimeter?perimeter=acme")
			.andExpect(jsonPath("$.isCommunityInstance").value(false))
			.andExpect(jsonPath("$.users[*].username").value(containsInAnyOrder("alice", "bob")))
			.andExpect(jsonPath("$.labels").value(hasItem("feature")))
			.andExpect(jsonPath("$.milestones[*].title").value(containsInAnyOrder("v1", "v2")))
			.andExpect(jsonPath("$.boards[*].title").value(containsInAnyOrder("Dev")))
			.andExpect(jsonPath("$.epics[*].title").value(containsInAnyOrder("Big epic")))
			.andExpect(jsonPath("$.iterations[*].title").value(containsInAnyOrder("Sprint 0", "Sprint 1", "Sprint 2", "P1")))
			.andExpect(jsonPath("$.issueTypes").value(hasItem("REQUIREMENT")));
	}

	@Test
	void communityProjectHasNoEpicsNorIterations() throws Exception {
		// Restarts GitLab with its premium fields removed from the schema. The plugin must then
		// report a community instance and leave epics and iterations out of the JSON.
		startGitLab("community");
		getJson("/plugin/xsquash4gitlab/servers/1/perimeter?perimeter=acme/web")
			.andExpect(jsonPath("$.isCommunityInstance").value(true))
			.andExpect(jsonPath("$.labels").value(hasItem("doing")))
			.andExpect(jsonPath("$.epics").doesNotExist())
			.andExpect(jsonPath("$.iterations").doesNotExist())
			.andExpect(jsonPath("$.issueTypes").value(containsInAnyOrder("ISSUE", "INCIDENT", "TASK")));
	}

	@Test
	void unknownPerimeterIsRefusedAndHasNoBoards() throws Exception {
		getJson("/plugin/xsquash4gitlab/servers/1/perimeter?perimeter=nowhere")
			.andExpect(status().isNotFound())
			.andExpect(jsonPath("$.message").value("'nowhere' is neither a GitLab project nor a group."));
		// An unknown perimeter gives an empty board list here, whereas the perimeter endpoint
		// answers 404 with a message.
		getJson("/plugin/xsquash4gitlab/servers/1/boards?perimeter=nowhere").andExpect(jsonPath("$").isEmpty());
		getJson("/plugin/xsquash4gitlab/servers/1/boards?perimeter=acme").andExpect(jsonPath("$[0].title").value("Dev"));
	}
}
