// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.service.internal.repository;

import java.util.List;
import java.util.Optional;
import org.bravibex.tm.domain.requirement.RemoteRequirementPerimeterStatus;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;

public interface RequirementSyncExtenderDao {

	/** Sets the perimeter status of the synchronisation's records whose remoteReqId is listed. */
	void updatePerimeter(Long remoteSynchronisationId, List<String> remoteKeys, RemoteRequirementPerimeterStatus status);

	Optional<RequirementSyncExtender> findByRemoteKey(Long remoteSynchronisationId, String remoteKey);

	void persist(RequirementSyncExtender syncExtender);
}
