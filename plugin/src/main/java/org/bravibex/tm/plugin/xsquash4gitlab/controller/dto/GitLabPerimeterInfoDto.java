/*
 * Mutable bean that gathers the GitLab-side values selectable within one perimeter, plus a flag
 * telling whether the instance is a community one. Callers fill it through setters and read it
 * through getters. No field is initialised, so any collection that is never set stays null.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

public class GitLabPerimeterInfoDto {
	
	private List<GitLabUserDto> users;
	/**
	 * A Set, so each label name appears at most once; the other collections are lists and keep
	 * whatever order and duplicates they are given.
	 */
	private Set<String> labels;
	private List<GitLabNamedReferenceDto> milestones;
	private List<IterationDto> iterations;
	private List<GitLabNamedReferenceDto> epics;
	private List<GitLabNamedReferenceDto> boards;
	private List<GitLabIssueType> issueTypes;


	/**
	 * Fixes the JSON property name to include the is prefix. Otherwise Jackson would derive
	 * "communityInstance" from the isCommunityInstance/setCommunityInstance accessor pair.
	 */
	@JsonProperty("isCommunityInstance")
	private boolean isCommunityInstance;

	public List<GitLabUserDto> getUsers() {
		return users;
	}

	public void setUsers(List<GitLabUserDto> users) {
		this.users = users;
	}

	public Set<String> getLabels() {
		return labels;
	}

	public void setLabels(Set<String> labels) {
		this.labels = labels;
	}

	public List<GitLabNamedReferenceDto> getMilestones() {
		return milestones;
	}

	public void setMilestones(List<GitLabNamedReferenceDto> milestones) {
		this.milestones = milestones;
	}
	
	public List<IterationDto> getIterations() {
		return iterations;
	}

	public void setIterations(List<IterationDto> iterations) {
		this.iterations = iterations;
	}
	
	public List<GitLabNamedReferenceDto> getEpics() {
		return epics;
	}

	public void setEpics(List<GitLabNamedReferenceDto> epics) {
		this.epics = epics;
	}
	public List<GitLabNamedReferenceDto> getBoards() {
		return boards;
	}

	public void setBoards(List<GitLabNamedReferenceDto> boards) {
		this.boards = boards;
	}

	/**
	 * Defaults to false until setCommunityInstance is called.
	 */
	public boolean isCommunityInstance() {
		return isCommunityInstance;
	}

	public void setCommunityInstance(boolean communityInstance) {
		isCommunityInstance = communityInstance;
	}

	public List<GitLabIssueType> getIssueTypes() {
		return issueTypes;
	}

	public void setIssueTypes(List<GitLabIssueType> issueTypes) {
		this.issueTypes = issueTypes;
	}
}
