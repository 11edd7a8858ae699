/*
 * Unchecked error naming the numeric id of a server that has no stored GitLab token.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.exception;

public class NoCredentialsException extends RuntimeException {
	public NoCredentialsException(Long serverId) {
		super(String.format("No GitLab token is stored for server %d.", serverId));
	}
}
