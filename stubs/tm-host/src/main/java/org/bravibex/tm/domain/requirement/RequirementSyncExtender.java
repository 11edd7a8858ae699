// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.domain.requirement;

import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

@Entity
public class RequirementSyncExtender {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@ManyToOne
	private RequirementLibraryNode requirement;
	@ManyToOne
	private RemoteSynchronisation remoteSynchronisation;
	private String remoteReqId;
	private String remoteReqUrl;
	private Date remoteLastUpdated;
	@Enumerated(EnumType.STRING)
	private RemoteRequirementPerimeterStatus remoteReqPerimeterStatus;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public RequirementLibraryNode getRequirement() { return requirement; }
	public void setRequirement(RequirementLibraryNode requirement) { this.requirement = requirement; }
	public RemoteSynchronisation getRemoteSynchronisation() { return remoteSynchronisation; }
	public void setRemoteSynchronisation(RemoteSynchronisation rs) { this.remoteSynchronisation = rs; }
	public String getRemoteReqId() { return remoteReqId; }
	public void setRemoteReqId(String remoteReqId) { this.remoteReqId = remoteReqId; }
	public String getRemoteReqUrl() { return remoteReqUrl; }
	public void setRemoteReqUrl(String remoteReqUrl) { this.remoteReqUrl = remoteReqUrl; }
	public Date getRemoteLastUpdated() { return remoteLastUpdated; }
	public void setRemoteLastUpdated(Date remoteLastUpdated) { this.remoteLastUpdated = remoteLastUpdated; }
	public RemoteRequirementPerimeterStatus getRemoteReqPerimeterStatus() { return remoteReqPerimeterStatus; }
	public void setRemoteReqPerimeterStatus(RemoteRequirementPerimeterStatus s) { this.remoteReqPerimeterStatus = s; }
}
