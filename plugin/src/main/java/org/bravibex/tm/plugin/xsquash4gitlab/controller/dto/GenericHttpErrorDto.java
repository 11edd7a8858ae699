/*
 * Error body made of a numeric status and a message, read through getters.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class GenericHttpErrorDto {
	private final int status;
	private final String message;

	public GenericHttpErrorDto(int status, String message) {
		this.status = status;
		this.message = message;
	}

	/**
	 * Puts one status on both the response and the body, e.g. NOT_FOUND gives HTTP 404 and a body
	 * status of 404.
	 */
	public static ResponseEntity<GenericHttpErrorDto> buildErrorResponse(HttpStatus status, String message) {
		return ResponseEntity.status(status).body(new GenericHttpErrorDto(status.value(), message));
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
