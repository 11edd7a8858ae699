/*
 * Builds a new GitLabClient on each call. It takes the url from the BugTracker entity and the
 * token that StoredCredentialsManager holds for the same server id, and it caches no client.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.graphql.client;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.service.servers.StoredCredentialsManager;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.NoCredentialsException;

@Component
public class GitLabClientProvider {

	@PersistenceContext
	private EntityManager entityManager;

	private final StoredCredentialsManager storedCredentialsManager;

	public GitLabClientProvider(StoredCredentialsManager storedCredentialsManager) {
		this.storedCredentialsManager = storedCredentialsManager;
	}

	/**
	 * A client for the server's url, with the token that the host holds for it.
	 */
	public GitLabClient getGitLabClient(Long serverId) {
		BugTracker server = entityManager.find(BugTracker.class, serverId);
		// If there is no stored token, NoCredentialsException is thrown and no client is built.
		String token = storedCredentialsManager.findToken(serverId)
			.orElseThrow(() -> new NoCredentialsException(serverId));
		return new GitLabClient(server.getUrl(), token);
	}
}
