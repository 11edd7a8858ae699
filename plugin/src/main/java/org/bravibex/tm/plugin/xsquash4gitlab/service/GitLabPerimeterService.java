/*
 * Resolves a GitLab perimeter string to either a project or a group, then gathers its referential
 * data through a GitLabClient obtained for a bug tracker id. The data covers members, labels,
 * milestones and boards, plus epics and iterations on premium instances. The perimeter type is
 * found first, by asking the project client for an id and falling back to the group client, and
 * every later fetch branches on that type. The instance tier is inferred from whether epics data
 * exists. getPerimeterReferentialData turns GraphQL failures into a request exception, while
 * getBoards logs any failure and returns an empty list.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabIssueType;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabPerimeterInfoDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GitLabUserDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.IterationDto;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabInstanceType;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.PerimeterType;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.GitLabPerimeterRequestException;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.GraphqlClientException;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.InvalidGitLabPerimeterException;
import org.bravibex.tm.plugin.xsquash4gitlab.exception.NoCredentialsException;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.xsquash4gitlab.graphql.client.GitLabClientProvider;

@Service
@Transactional(readOnly = true)
public class GitLabPerimeterService {
	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabPerimeterService.class);

	@PersistenceContext
	EntityManager em;

	private final GitLabClientProvider gitLabClientProvider;

	public GitLabPerimeterService(GitLabClientProvider gitLabClientProvider) {
		this.gitLabClientProvider = gitLabClientProvider;
	}

	/**
	 * Tries the project lookup first, so a path that resolves as both a project and a group is
	 * classified as PROJECT. When neither lookup returns an id, checkIfPerimeterIsGroup throws
	 * InvalidGitLabPerimeterException.
	 */
	public PerimeterType getPerimeterType(GitLabClient client, String perimeter) throws InvalidGitLabPerimeterException {

		Optional<String> id = client.getProjectClient().getId(perimeter);

		if (id.isPresent()) {
			return PerimeterType.PROJECT;
		}
		return checkIfPerimeterIsGroup(client, perimeter);
	}

	/**
	 * Only the presence of epics data decides the tier: true gives PREMIUM, false gives COMMUNITY.
	 * Any perimeterType other than PROJECT, including null, is queried through the group client.
	 */
	public GitLabInstanceType getGitLabInstanceType(GitLabClient client, String perimeter, PerimeterType perimeterType) throws InvalidGitLabPerimeterException {
		boolean hasEpicsData;
		if (PerimeterType.PROJECT.equals(perimeterType)) {
			hasEpicsData = client.getProjectClient().hasEpicsData(perimeter);
		} else {
			hasEpicsData = client.getGroupClient().hasEpicsData(perimeter);
		}
		return hasEpicsData ? GitLabInstanceType.PREMIUM : GitLabInstanceType.COMMUNITY;
	}

	private PerimeterType checkIfPerimeterIsGroup(GitLabClient client, String perimeter) throws InvalidGitLabPerimeterException {
		Optional<String> id = client.getGroupClient().getId(perimeter);
		if (id.isPresent()) {
			return PerimeterType.GROUP;
		}
		throw new InvalidGitLabPerimeterException(perimeter);
	}

	/**
	 * The perimeter type must be resolved before the other fetches because each of them branches
	 * on it. Only GraphqlClientException is converted here. InvalidGitLabPerimeterException
	 * propagates unchanged, and so does anything thrown while obtaining the client, since that
	 * call sits outside the try.
	 */
	public GitLabPerimeterInfoDto getPerimeterReferentialData(Long bugtrackerId, String perimeter) throws InvalidGitLabPerimeterException {
		GitLabClient client = gitLabClientProvider.getGitLabClient(bugtrackerId);
		GitLabPerimeterInfoDto dto = new GitLabPerimeterInfoDto();
		try {
			PerimeterType perimeterType = getPerimeterType(client, perimeter);
			GitLabInstanceType gitLabInstanceType = getGitLabInstanceType(client, perimeter, perimeterType);
			dto.setUsers(getUserDtos(client, perimeter, perimeterType));
			appendLabels(dto, client, perimeter, perimeterType);
			dto.setMilestones(getMilestoneDtos(client, perimeter, perimeterType));
			dto.setBoards(getBoardsDtos(client, perimeter, perimeterType));
			dto.setCommunityInstance(GitLabInstanceType.COMMUNITY.equals(gitLabInstanceType));
			// Community issue types are the default. For premium instances they are overwritten a
			// few lines below, so the order of these two assignments matters.
			dto.setIssueTypes(GitLabIssueType.getCommunityIssueType());

			// Epics and iterations are fetched only for premium instances; on community instances
			// the DTO setters for them are never called.
			if (GitLabInstanceType.PREMIUM.equals(gitLabInstanceType)) {
				dto.setEpics(getEpicDtos(client, perimeter, perimeterType));
				dto.setIterations(getIterationDtos(client, perimeter, perimeterType));
				dto.setIssueTypes(GitLabIssueType.getPremiumIssueType());
			}
		} catch (GraphqlClientException ex) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(String.format("The request to retrieve perimeter info failed for perimeter '%s' and server %d", perimeter, bugtrackerId), ex);
			}
			// The new exception carries only the bug tracker id as text. The cause is written to
			// the warning log but is not attached to the thrown exception.
			throw new GitLabPerimeterRequestException(bugtrackerId.toString());
		}
		return dto;
	}

	/**
	 * A null label list from the client becomes an empty set. Duplicate label names collapse
	 * because they are stored in a set.
	 */
	private void appendLabels(GitLabPerimeterInfoDto dto, GitLabClient client, String perimeter, PerimeterType perimeterType) {
		List<String> labels = getLabelDtos(client, perimeter, perimeterType);
		if (labels != null) {
			dto.setLabels(Sets.newHashSet(labels));
		} else {
			dto.setLabels(new HashSet<>());
		}
	}

	/**
	 * Client creation sits inside the try, so credential problems are caught along with invalid
	 * perimeters and GraphQL errors. Every one of them yields an empty list, which callers cannot
	 * tell apart from a perimeter that has no boards.
	 */
	public List<GitLabNamedReferenceDto> getBoards(Long bugtrackerId, String perimeter) {
		try {
			GitLabClient client = gitLabClientProvider.getGitLabClient(bugtrackerId);
			PerimeterType perimeterType = getPerimeterType(client, perimeter);
			return getBoardsDtos(client, perimeter, perimeterType);
		} catch (InvalidGitLabPerimeterException | GraphqlClientException | NoCredentialsException e) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(String.format("Could not fetch boards for invalid perimeter '%s' and server %d", perimeter, bugtrackerId), e);
			}
			return Collections.emptyList();
		}
	}

	/**
	 * This and the following fetch helpers each make a single call, to the project client for
	 * PROJECT and to the group client otherwise.
	 */
	private List<GitLabUserDto> getUserDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getMembers(perimeter);
		}
		return client.getGroupClient().getMembers(perimeter);
	}

	private List<String> getLabelDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getLabels(perimeter);
		}
		return client.getGroupClient().getLabels(perimeter);
	}

	private List<GitLabNamedReferenceDto> getMilestoneDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getMilestones(perimeter);
		}
		return client.getGroupClient().getMilestones(perimeter);
	}

	private List<GitLabNamedReferenceDto> getEpicDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getEpics(perimeter);
		}
		return client.getGroupClient().getEpics(perimeter);
	}

	private List<IterationDto> getIterationDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getIterations(perimeter);
		}
		return client.getGroupClient().getIterations(perimeter);
	}

	private List<GitLabNamedReferenceDto> getBoardsDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if (isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getBoards(perimeter);
		}
		return client.getGroupClient().getBoards(perimeter);
	}

	/**
	 * A null perimeter type counts as not a project, so the helpers route it to the group client.
	 */
	private boolean isProjectPerimeter(PerimeterType perimeterType) {
		return PerimeterType.PROJECT.equals(perimeterType);
	}
}
