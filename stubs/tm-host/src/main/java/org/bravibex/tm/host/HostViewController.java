// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.host;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.service.requirement.RequirementLibraryService;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** Read-only JSON views of the host's state. */
@RestController
@Transactional(readOnly = true)
public class HostViewController {

	@PersistenceContext
	private EntityManager em;

	private final RequirementLibraryService library;

	public HostViewController(RequirementLibraryService library) {
		this.library = library;
	}

	/** The synchronised requirements, by path. */
	@GetMapping("/host/requirements")
	public List<Map<String, Object>> requirements() {
		return em.createQuery("select e from RequirementSyncExtender e", RequirementSyncExtender.class).getResultList().stream()
			.map(e -> Map.<String, Object>of("path", library.pathOf(e.getRequirement()),
				"description", String.valueOf(e.getRequirement().getDescription()), "key", e.getRemoteReqId(),
				"perimeterStatus", String.valueOf(e.getRemoteReqPerimeterStatus()),
				"synchronisationId", e.getRemoteSynchronisation().getId()))
			.sorted(Comparator.comparing(row -> (String) row.get("path")))
			.collect(Collectors.toList());
	}

	@GetMapping("/host/synchronisations")
	public List<RemoteSynchronisation> synchronisations() {
		return em.createQuery("select s from RemoteSynchronisation s order by s.id", RemoteSynchronisation.class).getResultList();
	}
}
