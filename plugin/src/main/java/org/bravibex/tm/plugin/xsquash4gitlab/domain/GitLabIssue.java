/*
 * Holds one GitLab issue as an immutable value, with every field fixed at construction and read
 * back through plain getters. The full constructor takes all fields, while the community factory
 * fills the iteration, weight and epic slots with null. The id is not passed in: it is always
 * derived from the global id. The withPath method is the only way to vary an instance; it builds a
 * copy that differs just in its path, with id again derived from the same global id.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import java.util.Date;
import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.IterationDto;

public class GitLabIssue {

	private final String globalId;
	private final String id;
	private final Integer iid;
	private final String title;
	private final String webUrl;
	private final Integer projectId;
	private final String projectPath;
	private final String path;
	private final String description;
	private final String author;
	private final Date createdAt;
	private final String updatedBy;
	private final Date updatedAt;
	private final GitLabMilestone milestone;
	private final IterationDto iteration;
	private final String webPath;
	private final List<String> labels;
	private final Integer weight;
	private final Date dueDate;
	private final boolean confidential;
	private final boolean discussionLocked;
	private final String epic;
	private final List<String> assignees;
	private final List<GitLabNote> notes;

	public GitLabIssue(String globalId, int iid, String title, String webUrl, Integer projectId, String projectPath,
										 String path, String description, String author, Date createdAt, String updatedBy, Date updatedAt,
										 GitLabMilestone milestone, IterationDto iteration, String webPath, List<String> labels,
										 Integer weight, Date dueDate, boolean confidential, boolean discussionLocked, String epic,
										 List<String> assignees, List<GitLabNote> notes) {
		this.globalId = globalId;
		// Every construction path goes through this constructor, so id is always recomputed from
		// globalId and can never disagree with it, including in copies made by withPath.
		this.id = GitLabIssueHelper.extractIdFromGID(globalId);

		// iid is taken as a primitive int and boxed here, so getIid never returns null even though
		// the field is an Integer.
		this.iid = iid;
		this.title = title;
		this.webUrl = webUrl;
		this.projectId = projectId;
		this.projectPath = projectPath;
		this.path = path;
		this.description = description;
		this.author = author;
		this.createdAt = createdAt;
		this.updatedBy = updatedBy;
		this.updatedAt = updatedAt;
		// The labels, assignees and notes lists are kept as the references passed in, so changes
		// the caller makes to those lists later show through the getters.
		this.labels = labels;
		this.milestone = milestone;
		this.weight = weight;
		this.dueDate = dueDate;
		this.confidential = confidential;
		this.discussionLocked = discussionLocked;
		this.iteration = iteration;
		this.webPath = webPath;
		this.epic = epic;
		this.assignees = assignees;
		this.notes = notes;
	}

	/**
	 * Builds an issue without the iteration, weight and epic data: it passes null for those three
	 * slots, so getIteration, getWeight and getEpic return null on such an issue. Because iid is a
	 * primitive int, passing a null Integer here fails with a NullPointerException during
	 * unboxing.
	 */
	public static GitLabIssue community(String globalId, int iid, String title, String webUrl, Integer projectId, String projectPath,
										 String path, String description, String author, Date createdAt, String updatedBy, Date updatedAt,
										 GitLabMilestone milestone, String webPath, List<String> labels,
										 Date dueDate, boolean confidential, boolean discussionLocked,
										 List<String> assignees, List<GitLabNote> notes) {
		return new GitLabIssue(globalId, iid, title, webUrl, projectId, projectPath,
			path, description, author, createdAt, updatedBy, updatedAt,
			milestone, null, webPath, labels,
			null, dueDate, confidential, discussionLocked, null,
			assignees, notes);
	}

	public String getGlobalId() {
		return globalId;
	}

	public String getId() {
		return id;
	}

	public Integer getIid() {
		return iid;
	}

	public String getTitle() {
		return title;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public GitLabMilestone getMilestone() {
		return milestone;
	}

	public IterationDto getIteration() {
		return iteration;
	}

	public String getWebPath() {
		return webPath;
	}

	public String getPath() {
		return path;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public List<String> getLabels() {
		return labels;
	}

	public Integer getWeight() {
		return weight;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public boolean isConfidential() {
		return confidential;
	}

	public boolean isDiscussionLocked() {
		return discussionLocked;
	}

	public String getEpic() {
		return epic;
	}

	public List<String> getAssignees() {
		return assignees;
	}

	public List<GitLabNote> getNotes() {
		return notes;
	}

	/**
	 * Returns a new instance rather than changing this one; all other fields, including the shared
	 * list references, are carried over unchanged.
	 */
	public GitLabIssue withPath(String path) {
		return new GitLabIssue(globalId, iid, title, webUrl, projectId, projectPath, path,
			description, author, createdAt, updatedBy, updatedAt,
			milestone, iteration, webPath, labels, weight, dueDate, confidential, discussionLocked, epic, assignees, notes);
	}
}
