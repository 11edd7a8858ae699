/*
 * Unchecked error for a failed request; the message names the server, as in "The request to GitLab
 * server 7 failed.".
 */
package org.bravibex.tm.plugin.xsquash4gitlab.exception;

public class GitLabPerimeterRequestException extends RuntimeException {
	public GitLabPerimeterRequestException(String serverId) {
		super(String.format("The request to GitLab server %s failed.", serverId));
	}
}
