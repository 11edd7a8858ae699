package org.bravibex.tm.plugin.xsquash4gitlab.controller.webhook.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.bravibex.tm.plugin.xsquash4gitlab.service.webhook.QueuedIssueEvent;

/**
 * GitLab's issue hook JSON; only what the queue needs is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueEventRequestBody {
	@JsonProperty("project")
	private Project project;
	@JsonProperty("object_attributes")
	private ObjectAttributes objectAttributes;

	public static QueuedIssueEvent toQueuedEvent(IssueEventRequestBody body) {
		return new QueuedIssueEvent(body.project.pathWithNamespace, body.objectAttributes.id);
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Project {
		@JsonProperty("path_with_namespace")
		private String pathWithNamespace;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ObjectAttributes {
		// the issue's global id, the number that ends gid://gitlab/Issue/N
		@JsonProperty("id")
		private int id;
	}
}
