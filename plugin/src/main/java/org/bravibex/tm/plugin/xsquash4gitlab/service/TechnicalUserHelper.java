/*
 * Gives code that runs with no user of its own, such as the webhook queue drain, an identity
 * holding ROLE_TM_ADMIN. The token has a null credential and lives only in this thread's context,
 * so the caller must clear it afterwards, as IssueWebhookService does in a finally block.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

public class TechnicalUserHelper {
	public static final String TECHNICAL_USER = "xsquash4gitlab";

	/**
	 * Puts the plugin's authenticated technical user in the SecurityContext of this thread.
	 */
	public static void performSquashAuthentication() {
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
			TECHNICAL_USER, null, AuthorityUtils.createAuthorityList("ROLE_TM_ADMIN")));
	}

	private TechnicalUserHelper() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
