/*
 * Base class of the plugin's integration tests. It boots a full Spring Boot context with MockMvc
 * and the GitLab token, and starts a fresh GitLab server for each test method. The synchronisation
 * delay is one hour and the webhook drain runs every second, so within a test only the test itself
 * starts synchronisations. Helpers build synchronisation form JSON, post it for simulation or
 * creation, and read back the host's requirements and the GitLab server's in-memory data. The
 * context is rebuilt after every test method, so database state never carries over.
 */
package org.bravibex.tm.plugin.xsquash4gitlab;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.bravibex.tm.host.TmHostApplication;
import org.bravibex.tm.plugin.xsquash4gitlab.service.SynchronisationService;

import com.fasterxml.jackson.databind.ObjectMapper;

import gitlabstub.GitLabStub;

/**
 * Boots the TM host stand-in with the plugin, and a GitLab stand-in (page size 2) on the example data.
 */
@SpringBootTest(classes = TmHostApplication.class, properties = {"tm.gitlab.token=secret-token",
	"xsquash4gitlab.synchronisation.delay-seconds=3600", "xsquash4gitlab.webhook.delay-seconds=1",
	"xsquash4gitlab.webhook.secret-token=hook-secret"})
@AutoConfigureMockMvc
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
abstract class PluginTestSupport {
	static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	MockMvc mvc;
	@Autowired
	SynchronisationService synchronisationService;
	@Autowired
	EntityManagerFactory entityManagerFactory;

	GitLabStub gitLab;

	// Each test starts on the premium edition. A test may call startGitLab again to switch
	// edition; the old server is stopped first.
	@BeforeEach
	void startGitLab() throws Exception {
		startGitLab("premium");
	}

	@AfterEach
	void stopGitLab() {
		gitLab.stop();
	}

	/** Serves a fresh copy of the example data, and points the seeded server at it. */
	void startGitLab(String edition) throws Exception {
		if (gitLab != null) {
			gitLab.stop();
		}
		Path data = Files.createTempFile("gitlab", ".json");
		// The server writes its data file back when notes change, so each start works on a copy
		// and the example file stays as it is.
		Files.copy(Path.of("../stubs/gitlab/example-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the system pick a free port, which url() reads back. The server only accepts
		// the token given here, the same value as the tm.gitlab.token property. A page size of 2
		// makes paging matter even with few items.
		gitLab = new GitLabStub(data, "secret-token", edition, 2).start(0);
		var entityManager = entityManagerFactory.createEntityManager();
		entityManager.getTransaction().begin();
		// Every BugTracker row is pointed at the new server's URL, in its own committed
		// transaction, so the application sees the change on its next request.
		entityManager.createQuery("update BugTracker b set b.url = :url").setParameter("url", gitLab.url()).executeUpdate();
		entityManager.getTransaction().commit();
	}

	ResultActions getJson(String url) throws Exception {
		return mvc.perform(get(url));
	}

	ResultActions postJson(String url, String body) throws Exception {
		return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
	}

	/** A synchronisation form: perimeter selection, unless a board id is given. */
	static String model(String perimeter, String hierarchy, String boardId, String filterValues) {
		// Example: model("acme", "FLAT", null, "") gives selectType PERIMETER and selectValue
		// null, a JSON null because String.format prints a null argument as null. A board id gives
		// BOARD and the id in quotes.
		return String.format("{\"name\":\"sync\",\"serverId\":1,\"perimeter\":\"%s\",\"selectType\":\"%s\",\"selectValue\":%s,"
				+ "\"synchronisationPath\":\"reqs\",\"hierarchy\":\"%s\",\"filterValues\":[%s]}", perimeter,
			boardId == null ? "PERIMETER" : "BOARD", boardId == null ? null : "\"" + boardId + "\"", hierarchy, filterValues);
	}

	static String filter(String id, String... values) {
		// Example: filter("LABELS", "a", "b") gives {"id":"LABELS","stringValues":["a","b"]}.
		return String.format("{\"id\":\"%s\",\"stringValues\":[\"%s\"]}", id, String.join("\",\"", values));
	}

	/** The ids of the issues that the form's synchronisation would import. */
	List<String> simulate(String model) throws Exception {
		String body = postJson("/plugin/xsquash4gitlab/projects/1/synchronisations/simulate", model)
			.andReturn().getResponse().getContentAsString();
		List<Map<String, Object>> issues = JSON.readValue(body, List.class);
		return issues.stream().map(issue -> (String) issue.get("id")).collect(Collectors.toList());
	}

	void createSynchronisation(String model) throws Exception {
		postJson("/plugin/xsquash4gitlab/projects/1/synchronisations", model);
	}

	/** The host's synchronised requirements: path to perimeter status. */
	Map<String, String> requirements() throws Exception {
		String body = getJson("/host/requirements").andReturn().getResponse().getContentAsString();
		List<Map<String, String>> rows = JSON.readValue(body, List.class);
		// Collectors.toMap throws on a repeated key, so two requirements at the same path fail the
		// test here.
		return rows.stream().collect(Collectors.toMap(row -> row.get("path"), row -> row.get("perimeterStatus")));
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> issue(String id) {
		// Works on the server's live data map, and the server reloads its file only when the
		// file's modification time changes. So a put on the returned issue changes what GitLab
		// answers next. Ids are matched in their global form, and an unknown id fails through
		// orElseThrow.
		return ((List<Map<String, Object>>) gitLab.data().get("projects")).stream()
			.flatMap(project -> ((List<Map<String, Object>>) project.getOrDefault("issues", List.of())).stream())
			.filter(issue -> issue.get("id").equals("gid://gitlab/Issue/" + id))
			.findFirst().orElseThrow();
	}
}
