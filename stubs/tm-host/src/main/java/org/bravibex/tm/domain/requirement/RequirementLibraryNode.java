// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.domain.requirement;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import org.bravibex.tm.domain.project.Project;

@Entity
public class RequirementLibraryNode {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@ManyToOne
	private Project project;
	/** null when the node sits at the project's root */
	@ManyToOne
	private RequirementLibraryNode parent;
	private String name;
	private boolean folder;
	@Lob
	private String description;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public Project getProject() { return project; }
	public void setProject(Project project) { this.project = project; }
	public RequirementLibraryNode getParent() { return parent; }
	public void setParent(RequirementLibraryNode parent) { this.parent = parent; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean isFolder() { return folder; }
	public void setFolder(boolean folder) { this.folder = folder; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
