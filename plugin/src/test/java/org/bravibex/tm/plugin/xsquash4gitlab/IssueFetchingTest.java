/*
 * Checks, through the simulate endpoint, which issue ids a synchronisation form on the acme group
 * would import, both for a board selection and for several filters.
 */
package org.bravibex.tm.plugin.xsquash4gitlab;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class IssueFetchingTest extends PluginTestSupport {

	@Test
	void boardSimulationGivesEveryPageOfEveryListWithinThePremiumScopeAndWritesNothing() throws Exception {
		// lists doing and done, scope label feature
		assertThat(simulate(model("acme", "FLAT", "gid://gitlab/Board/1", "")))
			.containsExactlyInAnyOrder("101", "103", "201", "105");
		// Simulating must leave the host without any synchronised requirement.
		assertThat(requirements()).isEmpty();
	}

	@Test
	void filtersSelectTheGroupsIssues() throws Exception {
		// Each call builds a form with one filter; the expected ids come from the example data
		// served by the test support.
		assertThat(simulate(model("acme", "FLAT", null, filter("LABELS", "feature", "doing"))))
			.containsExactlyInAnyOrder("101", "103", "201");
		// 104 carries both labels and comes once
		assertThat(simulate(model("acme", "FLAT", null, filter("AT_LEAST_ONE_LABEL", "bug", "done"))))
			.containsExactlyInAnyOrder("102", "104", "105",
				"202");
		assertThat(simulate(model("acme", "FLAT", null, filter("MILESTONE", "UPCOMING"))))
			.containsExactly("103");
	}
}
