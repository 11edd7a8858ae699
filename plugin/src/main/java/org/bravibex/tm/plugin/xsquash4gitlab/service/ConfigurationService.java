/*
 * Turns a creation model into a GitLab synchronisation and persists it. The builder fills the
 * generic RemoteSynchronisation fields and then wraps it in a GitLabRemoteSynchronisation for the
 * GitLab-specific settings. createSynchronisation calls the builder and persists only the wrapped
 * entity, in one transaction.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.service;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.synchronisation.SynchronisationStatus;
import org.bravibex.tm.plugin.xsquash4gitlab.controller.model.CreateSynchronisationModel;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSynchronisation;

@Service
public class ConfigurationService {
	/**
	 * This is also the kind value PluginRequirementDao filters on, so a change here must keep
	 * existing rows matching.
	 */
	public static final String GITLAB_KIND = "gitlab";

	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * A new enabled synchronisation of the project, not persisted.
	 */
	public GitLabRemoteSynchronisation buildGitLabRemoteSynchronisationFromModel(Project project, CreateSynchronisationModel model) throws IOException {
		RemoteSynchronisation remoteSynchronisation = new RemoteSynchronisation();
		remoteSynchronisation.setName(model.getName());
		remoteSynchronisation.setKind(GITLAB_KIND);
		remoteSynchronisation.setProject(project);
		// The server comes from the model's server id. An unknown id gives a null server, as
		// EntityManager.find returns null.
		remoteSynchronisation.setServer(entityManager.find(BugTracker.class, model.getServerId()));
		// The select type is stored as the enum constant's name.
		remoteSynchronisation.setSelectType(model.getSelectType().name());
		remoteSynchronisation.setSelectValue(model.getSelectValue());
		remoteSynchronisation.setEnabled(true);
		// New synchronisations start enabled and never executed, so the active-synchronisation
		// query picks them up straight away.
		remoteSynchronisation.setSynchronisationStatus(SynchronisationStatus.NEVER_EXECUTED);

		GitLabRemoteSynchronisation synchronisation = new GitLabRemoteSynchronisation(remoteSynchronisation);
		synchronisation.setSynchronisationPath(model.getSynchronisationPath());
		synchronisation.setPerimeter(model.getPerimeter());
		synchronisation.setFilterValues(model.getFilterValues());
		synchronisation.setSyncedRequirementHierarchy(model.getHierarchy());
		return synchronisation;
	}

	/**
	 * @return the id of the new synchronisation
	 */
	@Transactional
	public Long createSynchronisation(long projectId, CreateSynchronisationModel model) throws IOException {
		// An unknown projectId gives a null project to the builder, since find returns null.
		RemoteSynchronisation remoteSynchronisation = buildGitLabRemoteSynchronisationFromModel(
			entityManager.find(Project.class, projectId), model).getRemoteSynchronisation();
		// Only the RemoteSynchronisation is handed to persist; the GitLab wrapper is used just to
		// build it.
		entityManager.persist(remoteSynchronisation);
		return remoteSynchronisation.getId();
	}
}
