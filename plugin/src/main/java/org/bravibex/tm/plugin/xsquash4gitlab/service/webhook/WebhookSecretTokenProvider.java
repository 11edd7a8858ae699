package org.bravibex.tm.plugin.xsquash4gitlab.service.webhook;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WebhookSecretTokenProvider {
	private final String secretToken;

	public WebhookSecretTokenProvider(@Value("${xsquash4gitlab.webhook.secret-token:}") String secretToken) {
		this.secretToken = secretToken;
	}

	/**
	 * The token that GitLab's webhooks must send; empty when none is required.
	 */
	public String getSecretToken() {
		return secretToken;
	}
}
