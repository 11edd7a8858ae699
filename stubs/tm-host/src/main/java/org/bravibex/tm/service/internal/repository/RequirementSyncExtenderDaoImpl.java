// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.service.internal.repository;

import java.util.List;
import java.util.Optional;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.bravibex.tm.domain.requirement.RemoteRequirementPerimeterStatus;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.springframework.stereotype.Repository;

@Repository
public class RequirementSyncExtenderDaoImpl implements RequirementSyncExtenderDao {

	@PersistenceContext
	private EntityManager em;

	@Override
	public void updatePerimeter(Long remoteSynchronisationId, List<String> remoteKeys,
			RemoteRequirementPerimeterStatus status) {
		if (remoteKeys == null || remoteKeys.isEmpty()) {
			return;
		}
		em.flush();
		em.createQuery("update RequirementSyncExtender e set e.remoteReqPerimeterStatus = :status"
				+ " where e.remoteSynchronisation.id = :syncId and e.remoteReqId in (:keys)")
			.setParameter("status", status)
			.setParameter("syncId", remoteSynchronisationId)
			.setParameter("keys", remoteKeys)
			.executeUpdate();
	}

	@Override
	public Optional<RequirementSyncExtender> findByRemoteKey(Long remoteSynchronisationId, String remoteKey) {
		return em.createQuery("select e from RequirementSyncExtender e"
				+ " where e.remoteSynchronisation.id = :syncId and e.remoteReqId = :key", RequirementSyncExtender.class)
			.setParameter("syncId", remoteSynchronisationId)
			.setParameter("key", remoteKey)
			.setMaxResults(1)
			.getResultStream()
			.findFirst();
	}

	@Override
	public void persist(RequirementSyncExtender syncExtender) {
		em.persist(syncExtender);
	}
}
