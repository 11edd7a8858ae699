/*
 * Two JPQL reads. One returns the ids of enabled synchronisations of the GitLab kind, in ascending
 * id order. The other returns the distinct remote requirement keys already synchronised for one
 * synchronisation.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.repository;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.bravibex.tm.plugin.xsquash4gitlab.service.ConfigurationService;

@Repository
public class PluginRequirementDao {

	@PersistenceContext
	private EntityManager entityManager;

	public List<Long> findActiveGitLabRemoteSyncIds() {
		return entityManager.createQuery(
				"select s.id from RemoteSynchronisation s where s.kind = :kind and s.enabled = true order by s.id", Long.class)
			.setParameter("kind", ConfigurationService.GITLAB_KIND)
			.getResultList();
	}

	/**
	 * distinct means each remote key comes back once. The query has no order by, so the order is
	 * not fixed.
	 */
	public List<String> findAllSynchronisedKeys(Long syncId) {
		return entityManager.createQuery(
				"select distinct e.remoteReqId from RequirementSyncExtender e where e.remoteSynchronisation.id = :syncId", String.class)
			.setParameter("syncId", syncId)
			.getResultList();
	}
}
