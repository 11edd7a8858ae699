/*
 * Unchecked error that wraps a GraphQL client failure as its cause.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.exception;

public class GraphqlClientException extends RuntimeException {
	public GraphqlClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
