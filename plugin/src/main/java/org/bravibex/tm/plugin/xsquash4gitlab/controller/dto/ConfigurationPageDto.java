/*
 * Carries the data a project configuration page needs: the project id, server references,
 * synchronisations, the Squash and GitLab field choices, the saved user configuration,
 * value-mapping hints, boards, and the webhook callback URL and secret token. All values arrive
 * through the single constructor and are only read back through getters, with no setters and no
 * logic of its own. Fields are final, but the lists and maps are kept as the caller passed them.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;
import java.util.Map;

import org.bravibex.tm.domain.NamedReference;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.UserConfiguration;

public class ConfigurationPageDto {
	/**
	 * Held as a primitive, so it can never be null, unlike every other field.
	 */
	private final long projectId;
	private final List<NamedReference> servers;
	private final List<SynchronisationDto> synchronisations;
	// available squash fields
	private final Map<String, String> availableSquashFields;
	// available gitlab fields
	private final Map<String, String> availableGitLabFields;
	private final UserConfiguration userConfiguration;
	// helps user to configure the fields value mapping
	private final Map<String, List<String>> valueMappingsHelper;
	/**
	 * Board references grouped first by bug tracker and then by perimeter, ready for the page to
	 * look up without further processing.
	 */
	private final BoardsByPerimeterByBugTrackerDto boardsByPerimeterByBugTracker;

	private final String tmCallbackUrl;
	private final String secretToken;


	/**
	 * Jackson uses this constructor to build the object from JSON. Each argument is stored
	 * unchanged: collections are not copied, so later changes by the caller show through the
	 * getters, and null is accepted for every reference argument.
	 */
	@JsonCreator
	public ConfigurationPageDto(long projectId, List<NamedReference> servers, List<SynchronisationDto> synchronisations, Map<String, String> availableSquashFields, Map<String, String> availableGitLabFields, UserConfiguration userConfiguration, Map<String, List<String>> valueMappingsHelper, BoardsByPerimeterByBugTrackerDto boardsByPerimeterByBugTracker, String tmCallbackUrl, String secretToken) {
		this.projectId = projectId;
		this.servers = servers;
		this.synchronisations = synchronisations;
		this.availableSquashFields = availableSquashFields;
		this.availableGitLabFields = availableGitLabFields;
		this.userConfiguration = userConfiguration;
		this.valueMappingsHelper = valueMappingsHelper;
		this.boardsByPerimeterByBugTracker = boardsByPerimeterByBugTracker;
		this.tmCallbackUrl = tmCallbackUrl;
		this.secretToken = secretToken;
	}

	public long getProjectId() {
		return projectId;
	}

	public List<NamedReference> getServers() {
		return servers;
	}

	public List<SynchronisationDto> getSynchronisations() {
		return synchronisations;
	}

	public Map<String, String> getAvailableSquashFields() {
		return availableSquashFields;
	}

	public Map<String, String> getAvailableGitLabFields() {
		return availableGitLabFields;
	}

	public UserConfiguration getUserConfiguration() {
		return userConfiguration;
	}

	public Map<String, List<String>> getValueMappingsHelper() {
		return valueMappingsHelper;
	}

	public BoardsByPerimeterByBugTrackerDto getBoardsByPerimeterByBugTracker() {
		return boardsByPerimeterByBugTracker;
	}

	/**
	 * Returned as given. The URL is not built or checked here.
	 */
	public String getTmCallbackUrl() {
		return tmCallbackUrl;
	}

	public String getSecretToken() {
		return secretToken;
	}
}
