// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.service.requirement;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.RequirementLibraryNode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The requirement library: a tree per project, addressed by paths like /Project/a/b ("/" in a name is "\/"). */
@Service
@Transactional
public class RequirementLibraryService {

	@PersistenceContext
	private EntityManager em;

	/** Creates each missing folder of the path; returns the deepest one, or null for the project's root. */
	public RequirementLibraryNode createFolders(Project project, String folderPath) {
		List<String> names = Arrays.stream(folderPath.split("(?<!\\\\)/")).filter(name -> !name.isEmpty())
			.map(name -> name.replace("\\/", "/")).collect(Collectors.toList());
		if (!names.get(0).equals(project.getName())) {
			throw new IllegalArgumentException("Path " + folderPath + " is not in project " + project.getName());
		}
		RequirementLibraryNode parent = null;
		for (String name : names.subList(1, names.size())) {
			RequirementLibraryNode folderParent = parent;
			parent = em.createQuery("select n from RequirementLibraryNode n where n.project = :project and n.folder = true"
					+ " and n.name = :name order by n.id", RequirementLibraryNode.class)
				.setParameter("project", project).setParameter("name", name).getResultStream()
				.filter(node -> Objects.equals(node.getParent(), folderParent)).findFirst()
				.orElseGet(() -> persistNode(project, folderParent, name, true, null));
		}
		return parent;
	}

	public RequirementLibraryNode createRequirement(Project project, String folderPath, String name, String description) {
		return persistNode(project, createFolders(project, folderPath), name, false, description);
	}

	public void move(RequirementLibraryNode node, String folderPath) {
		node.setParent(createFolders(node.getProject(), folderPath));
	}

	public String pathOf(RequirementLibraryNode node) {
		String path = "";
		for (RequirementLibraryNode n = node; n != null; n = n.getParent()) {
			path = "/" + n.getName().replace("/", "\\/") + path;
		}
		return "/" + node.getProject().getName().replace("/", "\\/") + path;
	}

	private RequirementLibraryNode persistNode(Project project, RequirementLibraryNode parent, String name, boolean folder,
			String description) {
		RequirementLibraryNode node = new RequirementLibraryNode();
		node.setProject(project);
		node.setParent(parent);
		node.setName(name);
		node.setFolder(folder);
		node.setDescription(description);
		em.persist(node);
		return node;
	}
}
