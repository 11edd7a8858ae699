// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.domain.synchronisation;

import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;

@Entity
public class RemoteSynchronisation {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	private String kind;
	@ManyToOne
	private Project project;
	@ManyToOne
	private BugTracker server;
	@Lob
	private String options;
	private String selectType;
	private String selectValue;
	private boolean enabled;
	@Enumerated(EnumType.STRING)
	private SynchronisationStatus synchronisationStatus;
	@Enumerated(EnumType.STRING)
	private SynchronisationStatus lastSynchronisationStatus;
	private Date lastSyncDate;
	private Date lastSuccessfulSyncDate;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getKind() { return kind; }
	public void setKind(String kind) { this.kind = kind; }
	public Project getProject() { return project; }
	public void setProject(Project project) { this.project = project; }
	public BugTracker getServer() { return server; }
	public void setServer(BugTracker server) { this.server = server; }
	public String getOptions() { return options; }
	public void setOptions(String options) { this.options = options; }
	public String getSelectType() { return selectType; }
	public void setSelectType(String selectType) { this.selectType = selectType; }
	public String getSelectValue() { return selectValue; }
	public void setSelectValue(String selectValue) { this.selectValue = selectValue; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public SynchronisationStatus getSynchronisationStatus() { return synchronisationStatus; }
	public void setSynchronisationStatus(SynchronisationStatus s) { this.synchronisationStatus = s; }
	public SynchronisationStatus getLastSynchronisationStatus() { return lastSynchronisationStatus; }
	public void setLastSynchronisationStatus(SynchronisationStatus s) { this.lastSynchronisationStatus = s; }
	public Date getLastSyncDate() { return lastSyncDate; }
	public void setLastSyncDate(Date lastSyncDate) { this.lastSyncDate = lastSyncDate; }
	public Date getLastSuccessfulSyncDate() { return lastSuccessfulSyncDate; }
	public void setLastSuccessfulSyncDate(Date d) { this.lastSuccessfulSyncDate = d; }
}
