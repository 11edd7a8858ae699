// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.service.servers;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Service;

@Service
public class StoredCredentialsManager {

	private final Map<Long, String> tokens = new ConcurrentHashMap<>();

	public Optional<String> findToken(Long serverId) {
		return Optional.ofNullable(tokens.get(serverId));
	}

	public void storeToken(Long serverId, String token) {
		if (token == null) {
			tokens.remove(serverId);
		} else {
			tokens.put(serverId, token);
		}
	}
}
