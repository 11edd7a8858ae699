// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.host;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.service.servers.StoredCredentialsManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Seeds one project and one GitLab server at start. */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class HostSeeder implements ApplicationRunner {

	private static final Logger LOGGER = LoggerFactory.getLogger(HostSeeder.class);

	@PersistenceContext
	private EntityManager em;

	private final StoredCredentialsManager credentials;

	@Value("${tm.project-name:Demo}")
	private String projectName;

	@Value("${tm.gitlab.url:http://localhost:8089}")
	private String gitlabUrl;

	@Value("${tm.gitlab.token:}")
	private String gitlabToken;

	public HostSeeder(StoredCredentialsManager credentials) {
		this.credentials = credentials;
	}

	@Override
	@Transactional
	public void run(ApplicationArguments args) {
		Project project = new Project();
		project.setName(projectName);
		em.persist(project);

		BugTracker server = new BugTracker();
		server.setName("gitlab");
		server.setKind("gitlab");
		server.setUrl(gitlabUrl);
		em.persist(server);

		if (gitlabToken != null && !gitlabToken.isEmpty()) {
			credentials.storeToken(server.getId(), gitlabToken);
		}
		LOGGER.info("Seeded project id={} name={}, bug tracker id={} url={}, token stored: {}",
				project.getId(), projectName, server.getId(), gitlabUrl, !gitlabToken.isEmpty());
	}
}
