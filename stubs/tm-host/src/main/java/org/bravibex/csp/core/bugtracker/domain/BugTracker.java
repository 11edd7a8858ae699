// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.csp.core.bugtracker.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class BugTracker {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	private String kind;
	private String url;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getKind() { return kind; }
	public void setKind(String kind) { this.kind = kind; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
}
