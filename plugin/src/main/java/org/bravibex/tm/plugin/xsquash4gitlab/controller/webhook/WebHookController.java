package org.bravibex.tm.plugin.xsquash4gitlab.controller.webhook;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.dto.GenericHttpErrorDto;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.webhook.model.IssueEventRequestBody;
import org.bravibex.tm.plugin.xsquash4gitlab.service.webhook.IssueWebhookService;
import org.bravibex.tm.plugin.xsquash4gitlab.service.webhook.WebhookSecretTokenProvider;

@RestController("squash.tm.plugin.xsquash4gitlab.WebHookController")
@RequestMapping
public class WebHookController {
	public static final String MAPPING = "/plugin/xsquash4gitlab/webhook/issue";
	public static final String HEADER_GITLAB_EVENT = "X-Gitlab-Event";
	private static final String TEST_EVENT_TYPE = "Test Configuration Hook";

	public static final List<String> ACCEPTED_EVENT_TYPES = Arrays.asList(
		"Issue Hook",
		"Confidential Issue Hook",
		TEST_EVENT_TYPE
	);

	private static final String HEADER_GITLAB_TOKEN = "X-Gitlab-Token";

	private final IssueWebhookService issueWebhookService;
	private final WebhookSecretTokenProvider webhookSecretTokenProvider;

	@Autowired
	public WebHookController(IssueWebhookService issueWebhookService, WebhookSecretTokenProvider webhookSecretTokenProvider) {
		this.issueWebhookService = issueWebhookService;
		this.webhookSecretTokenProvider = webhookSecretTokenProvider;
	}

	/**
	 * Handle POST requests on /plugin/xsquash4gitlab/webhook/issue.
	 * If the webhook body is an issue webhook, it will then be handled by the {@link IssueWebhookService} service.
	 *
	 * <h1>Security policy : Secret Token</h1>
	 * GitLab offers a secure web hook solution thanks to a "secret token".<br/>
	 * This secret token can be declared on each web hook declaration, and it will be used to check that callers are authorized.<br/>
	 * Accepting a web hook can be configured the following way (from the most secure to the least) and will be checked on each web hook category :
	 * <ul>
	 * <li>A secret token is registered in the configuration and present in the request header. This will accept the webhook if both tokens are equal.</li>
	 * <li>No secret token is registered in the configuration.</li>
	 * </ul>
	 *
	 * @param gitlabEvent the POSTed request header value of {@value HEADER_GITLAB_EVENT}
	 * @param gitlabToken the posted request header {@value HEADER_GITLAB_TOKEN}
	 * @param token the posted request parameter {@code ?token=}.
	 * Only used when {@code gitlabToken} header is not present.
	 * @param requestBody the posted json body
	 * @return a ResponseEntity containing Http Status Codes :
	 * @see GenericHttpErrorDto#buildErrorResponse(HttpStatus, String)
	 */
	@PostMapping(MAPPING)
	public ResponseEntity<GenericHttpErrorDto> handleIssueEvent(
		@RequestHeader(value = HEADER_GITLAB_EVENT) String gitlabEvent,
		@RequestHeader(value = HEADER_GITLAB_TOKEN, required = false) String gitlabToken,
		@RequestParam(required = false) String token,
		@RequestBody IssueEventRequestBody requestBody
	) {
		if (!ACCEPTED_EVENT_TYPES.contains(gitlabEvent)) {
			return unhandledWebhookTypeResponse(gitlabEvent);
		}

		String tokenToUse = gitlabToken == null ? token : gitlabToken;
		if (!hasValidToken(tokenToUse)) {
			return GenericHttpErrorDto.buildErrorResponse(HttpStatus.UNAUTHORIZED, "The secret token does not match.");
		}

		// Everything appears to be in order.
		// Test events are accepted without being queued, so the secret token and webhook call can be checked.
		if (!TEST_EVENT_TYPE.equals(gitlabEvent)) {
			issueWebhookService.appendToQueue(IssueEventRequestBody.toQueuedEvent(requestBody));
		}

		return ResponseEntity.ok(null);
	}


	private boolean hasValidToken(String candidateToken) {
		// Checking secret token
		if (hasSecretTokenRegistered() && !tokensMatch(getSecretToken(), candidateToken)) {
			return false;
		}
		return true;
	}

	private static boolean tokensMatch(String expectedToken, String candidateToken) {
		if (candidateToken == null) {
			return false;
		}
		return MessageDigest.isEqual(
			expectedToken.getBytes(StandardCharsets.UTF_8),
			candidateToken.getBytes(StandardCharsets.UTF_8)
		);
	}

	private boolean hasSecretTokenRegistered() {
		return !StringUtils.isBlank(getSecretToken());
	}

	public String getSecretToken() {
		return webhookSecretTokenProvider.getSecretToken();
	}

	public static ResponseEntity<GenericHttpErrorDto> unhandledWebhookTypeResponse(String rejectedValue) {
		String joinedAcceptedTypes = ACCEPTED_EVENT_TYPES.stream()
			.map(v -> String.format("'%s'", v))
			.collect(Collectors.joining(", "));
		String message = String.format(
			"Invalid event type '%s'. The accepted values are %s.",
			rejectedValue,
			joinedAcceptedTypes
		);
		return GenericHttpErrorDto.buildErrorResponse(HttpStatus.BAD_REQUEST, message);
	}
}
