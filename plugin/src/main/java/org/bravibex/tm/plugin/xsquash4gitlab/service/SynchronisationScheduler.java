/*
 * Schedules two jobs with Spring: a full synchronisation and a drain of the queued webhook events.
 * Each job's delay comes from a property with a default (60 and 5 seconds). The constructor wraps
 * both Runnables once, with the same SynchronisedSectionWrapper, and each scheduled method only
 * runs its wrapped job.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.bravibex.tm.plugin.xsquash4gitlab.concurrency.SynchronisedSectionWrapper;
import org.bravibex.tm.plugin.xsquash4gitlab.service.webhook.IssueWebhookService;

/**
 * Starts the plugin's runs: the periodic synchronisation and the draining of the webhook queue,
 * through one synchronised section so that they never overlap.
 */
@Component
public class SynchronisationScheduler {
	private final Runnable synchronisation;
	private final Runnable webhookQueueDraining;

	public SynchronisationScheduler(SynchronisedSectionWrapper synchronisedSectionWrapper, SynchronisationService synchronisationService,
									IssueWebhookService issueWebhookService) {
		this.synchronisation = synchronisedSectionWrapper.wrapAsSynchronisedSection(synchronisationService::performSynchronisation);
		this.webhookQueueDraining = synchronisedSectionWrapper.wrapAsSynchronisedSection(issueWebhookService::processQueue);
	}

	/**
	 * The property is spliced into an ISO-8601 duration, so 60 gives PT60S. A fixed delay counts
	 * from the end of one run, so a slow synchronisation pushes the next one back instead of
	 * piling runs up.
	 */
	@Scheduled(initialDelayString = "PT${xsquash4gitlab.synchronisation.delay-seconds:60}S",
		fixedDelayString = "PT${xsquash4gitlab.synchronisation.delay-seconds:60}S")
	public void synchronise() {
		synchronisation.run();
	}

	/**
	 * With no initial delay, the first drain runs as soon as the scheduler starts.
	 */
	@Scheduled(fixedDelayString = "PT${xsquash4gitlab.webhook.delay-seconds:5}S")
	public void drainWebhookQueue() {
		webhookQueueDraining.run();
	}
}
