/*
 * Unchecked error that pairs a configuration message with its underlying cause.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.exception;

public class Xsquash4GitLabConfigurationException extends RuntimeException {
	public Xsquash4GitLabConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
