/*
 * Holds a user's id, username and name as final strings set once in the constructor and read
 * through getters.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

public class GitLabUserDto {
	private final String id;
	private final String username;
	private final String name;

	public GitLabUserDto(String id, String username, String name) {
		this.id = id;
		this.username = username;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getName() {
		return name;
	}
}
