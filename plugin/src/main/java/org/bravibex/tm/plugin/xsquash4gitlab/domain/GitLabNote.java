/*
 * Immutable id and body of one issue note; neither value is checked for null.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

public class GitLabNote {
	private final String id;
	private final String body;

	public GitLabNote(String id, String body) {
		this.id = id;
		this.body = body;
	}

	public String getId() {
		return id;
	}

	public String getBody() {
		return body;
	}
}
