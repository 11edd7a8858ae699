/*
 * Turns issue events into synchronisations of the issues concerned; the events are appended from
 * any thread to a thread-safe queue. processQueue drains the queue in one batch and groups the
 * issue ids by project path. Then, as the technical user and inside one programmatic transaction,
 * it hands each active GitLab synchronisation the ids of the projects its perimeter covers. The
 * security context is cleared afterwards, even on failure.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service.webhook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.xsquash4gitlab.repository.PluginRequirementDao;
import org.bravibex.tm.plugin.xsquash4gitlab.service.SynchronisationService;
import org.bravibex.tm.plugin.xsquash4gitlab.service.TechnicalUserHelper;

/**
 * Queues the issue events of GitLab's webhooks; the plugin's scheduler drains the queue.
 */
@Service
public class IssueWebhookService {

	@PersistenceContext
	private EntityManager entityManager;

	private final Queue<QueuedIssueEvent> queue = new ConcurrentLinkedQueue<>();
	private final SynchronisationService synchronisationService;
	private final PluginRequirementDao pluginRequirementDao;
	private final TransactionTemplate transactionTemplate;

	public IssueWebhookService(SynchronisationService synchronisationService, PluginRequirementDao pluginRequirementDao,
							   PlatformTransactionManager transactionManager) {
		this.synchronisationService = synchronisationService;
		this.pluginRequirementDao = pluginRequirementDao;
		this.transactionTemplate = new TransactionTemplate(transactionManager);
	}

	public void appendToQueue(QueuedIssueEvent event) {
		queue.add(event);
	}

	/**
	 * The queued issue ids, by GitLab project path, go to every active synchronisation whose
	 * perimeter is that project or a group above it.
	 */
	public void processQueue() {
		List<QueuedIssueEvent> events = new ArrayList<>();
		// Polling until null takes each event exactly once. An event appended after the last poll
		// stays queued for the next run.
		for (QueuedIssueEvent event = queue.poll(); event != null; event = queue.poll()) {
			events.add(event);
		}
		if (events.isEmpty()) {
			return;
		}
		// Example: events (acme/web, 7), (acme/web, 9) and (acme/api, 7) give {acme/web=[7, 9],
		// acme/api=[7]}. A repeated event keeps its repeated id.
		Map<String, List<Integer>> issueIdsByProjectPath = events.stream().collect(Collectors.groupingBy(
			QueuedIssueEvent::getProjectPath, Collectors.mapping(QueuedIssueEvent::getIssueId, Collectors.toList())));

		TechnicalUserHelper.performSquashAuthentication();
		try {
			// An exception from any synchronisation ends the loop, rolls back the transaction and
			// propagates to the caller. The events of this batch have already left the queue.
			transactionTemplate.executeWithoutResult(status -> pluginRequirementDao.findActiveGitLabRemoteSyncIds().forEach(syncId -> {
				GitLabRemoteSynchronisation synchronisation =
					new GitLabRemoteSynchronisation(entityManager.find(RemoteSynchronisation.class, syncId));
				String perimeter = synchronisation.getPerimeter();
				// A path matches when it equals the perimeter or lies under it. Perimeter acme
				// takes acme/web and acme/web/ui but not acme-old/web. The ids of all matching
				// projects are merged into one list.
				List<Integer> issueIds = issueIdsByProjectPath.entrySet().stream()
					.filter(entry -> entry.getKey().equals(perimeter) || entry.getKey().startsWith(perimeter + "/"))
					.flatMap(entry -> entry.getValue().stream())
					.collect(Collectors.toList());
				if (!issueIds.isEmpty()) {
					synchronisationService.synchroniseIfInPerimeter(synchronisation, issueIds);
				}
			}));
		} finally {
			SecurityContextHolder.clearContext();
		}
	}
}
