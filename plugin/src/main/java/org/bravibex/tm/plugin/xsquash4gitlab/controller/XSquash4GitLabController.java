/*
 * Exposes the plugin's REST endpoints under /plugin/xsquash4gitlab and hands each request to one
 * of three services with no further logic. Two GET endpoints read a GitLab server's data for a
 * perimeter string. Two POST endpoints take a new-synchronisation form: one returns the issues a
 * simulation yields and one stores the form and returns its id. An InvalidGitLabPerimeterException
 * raised by a handler here becomes a 404 carrying the exception message.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GenericHttpErrorDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabPerimeterInfoDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.model.CreateSynchronisationModel;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabIssue;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.InvalidGitLabPerimeterException;
import org.bravibex.tm.plugin.xsquash4gitlab.service.ConfigurationService;
import org.bravibex.tm.plugin.xsquash4gitlab.service.GitLabPerimeterService;
import org.bravibex.tm.plugin.xsquash4gitlab.service.SynchronisationService;

@RestController
@RequestMapping("/plugin/xsquash4gitlab")
public class XSquash4GitLabController {

	private final GitLabPerimeterService gitLabPerimeterService;
	private final SynchronisationService synchronisationService;
	private final ConfigurationService configurationService;

	/**
	 * Dependencies come in through this single constructor, which Spring uses for injection.
	 */
	public XSquash4GitLabController(GitLabPerimeterService gitLabPerimeterService, SynchronisationService synchronisationService,
									ConfigurationService configurationService) {
		this.gitLabPerimeterService = gitLabPerimeterService;
		this.synchronisationService = synchronisationService;
		this.configurationService = configurationService;
	}

	/**
	 * perimeter is a required query parameter, so a request without it is rejected before the
	 * service is called.
	 */
	@GetMapping("/servers/{serverId}/perimeter")
	public GitLabPerimeterInfoDto getPerimeterReferentialData(@PathVariable long serverId, @RequestParam String perimeter) {
		return gitLabPerimeterService.getPerimeterReferentialData(serverId, perimeter);
	}

	/**
	 * Returns the perimeter's boards as id and title pairs.
	 */
	@GetMapping("/servers/{serverId}/boards")
	public List<GitLabNamedReferenceDto> getBoards(@PathVariable long serverId, @RequestParam String perimeter) {
		return gitLabPerimeterService.getBoards(serverId, perimeter);
	}

	/**
	 * Takes the form from the JSON body and returns the issues the synchronisation service gives
	 * for it.
	 */
	@PostMapping("/projects/{projectId}/synchronisations/simulate")
	public List<GitLabIssue> simulateNewSynchronisation(@PathVariable long projectId, @RequestBody CreateSynchronisationModel model) {
		return synchronisationService.simulateNewSynchronisation(projectId, model);
	}

	/**
	 * Wraps the new id in a one-entry map so the response is a JSON object such as {"id": 42}; an
	 * IOException from the service propagates to Spring.
	 */
	@PostMapping("/projects/{projectId}/synchronisations")
	public Map<String, Long> createSynchronisation(@PathVariable long projectId, @RequestBody CreateSynchronisationModel model) throws IOException {
		return Collections.singletonMap("id", configurationService.createSynchronisation(projectId, model));
	}

	/**
	 * Declared in this controller, so it covers only exceptions thrown by this controller's
	 * endpoints.
	 */
	@ExceptionHandler(InvalidGitLabPerimeterException.class)
	public ResponseEntity<GenericHttpErrorDto> handleInvalidPerimeter(InvalidGitLabPerimeterException exception) {
		return GenericHttpErrorDto.buildErrorResponse(HttpStatus.NOT_FOUND, exception.getMessage());
	}
}
