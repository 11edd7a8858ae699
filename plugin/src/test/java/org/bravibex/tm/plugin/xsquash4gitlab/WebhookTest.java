/*
 * Posts GitLab-style issue webhook payloads to the plugin and waits for the scheduled queue drain,
 * set to one second by the test support, to synchronise the issues concerned. Also checks that
 * unknown events and bad tokens are refused.
 */
package org.bravibex.tm.plugin.xsquash4gitlab;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class WebhookTest extends PluginTestSupport {

	ResultActions hook(String event, String token, String projectPath, int issueId) throws Exception {
		// The token, if any, goes in the query string, so callers pass "?token=..." or an empty
		// string. The event kind travels in the X-Gitlab-Event header.
		return mvc.perform(post("/plugin/xsquash4gitlab/webhook/issue" + token).header("X-Gitlab-Event", event)
			.contentType(MediaType.APPLICATION_JSON)
			.content(String.format("{\"object_kind\":\"issue\",\"project\":{\"path_with_namespace\":\"%s\"},"
				+ "\"object_attributes\":{\"id\":%d,\"action\":\"open\"}}", projectPath, issueId)));
	}

	@Test
	void issueEventsSynchroniseTheIssuesThatArePerimeters() throws Exception {
		// Two runs: the first imports 301, the second sees it relabelled and so outside the LABELS
		// filter.
		createSynchronisation(model("alice/sandbox", "FLAT", null, filter("LABELS", "idea")));
		synchronisationService.performSynchronisation();
		issue("301").put("labels", List.of("done"));
		issue("301").put("updatedAt", "2026-12-01T10:00:00Z");
		synchronisationService.performSynchronisation();
		((List<Map<String, Object>>) ((Map<?, ?>) ((List<?>) gitLab.data().get("projects")).get(2)).get("issues"))
			.add(new HashMap<>(Map.of("id", "gid://gitlab/Issue/303", "iid", "3", "title", "New idea", "author", "alice",
				"createdAt", "2026-12-02T10:00:00Z", "updatedAt", "2026-12-02T10:00:00Z", "labels", List.of("idea"))));

		// A test configuration event must not synchronise anything. After 2.5 seconds, more than
		// two drain periods, the new issue 303 is still absent.
		hook("Test Configuration Hook", "?token=hook-secret", "alice/sandbox", 303).andExpect(status().isOk());
		Thread.sleep(2500);
		assertThat(requirements()).doesNotContainKey("/Demo/reqs/New idea");

		hook("Issue Hook", "?token=hook-secret", "alice/sandbox", 301).andExpect(status().isOk());
		hook("Issue Hook", "?token=hook-secret", "alice/sandbox", 303).andExpect(status().isOk());
		// An event for a project outside the synchronisation's perimeter must be ignored.
		hook("Issue Hook", "?token=hook-secret", "acme/web", 101).andExpect(status().isOk());
		// Polls up to 50 times, 200 ms apart (about ten seconds), until the drain has imported
		// 303.
		for (int i = 0; i < 50 && !requirements().containsKey("/Demo/reqs/New idea"); i++) {
			Thread.sleep(200);
		}
		// 301 was requested too but is out of the perimeter
		assertThat(requirements()).containsOnly(
			entry("/Demo/reqs/Try things", "OUT_OF_CURRENT_PERIMETER"), entry("/Demo/reqs/New idea", "IN_CURRENT_PERIMETER"));
	}

	@Test
	void unknownEventsAndWrongTokensAreRefused() throws Exception {
		hook("Push Hook", "", "acme/web", 101).andExpect(status().isBadRequest())
			.andExpect(jsonPath("$.message").value(containsString("'Issue Hook', 'Confidential Issue Hook', 'Test Configuration Hook'")));
		// With a secret token configured, a wrong token and a missing one both get 401.
		hook("Issue Hook", "?token=wrong", "acme/web", 101).andExpect(status().isUnauthorized());
		hook("Issue Hook", "", "acme/web", 101).andExpect(status().isUnauthorized());
	}
}
