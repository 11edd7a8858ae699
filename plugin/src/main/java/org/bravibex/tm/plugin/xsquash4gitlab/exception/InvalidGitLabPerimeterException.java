/*
 * Unchecked error whose message quotes a perimeter path that is neither a project nor a group.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.exception;

public class InvalidGitLabPerimeterException extends RuntimeException {
	public InvalidGitLabPerimeterException(String perimeter) {
		super(String.format("'%s' is neither a GitLab project nor a group.", perimeter));
	}
}
