/*
 * Wraps a RemoteSynchronisation entity whose options are a JSON string, reading and writing GitLab
 * settings through a GitLabSynchronisationConfiguration object. Each getter deserializes the whole
 * JSON with a fresh Jackson ObjectMapper. Each setter deserializes the JSON, changes one field and
 * writes the full configuration back into the entity's options, so successive setters build on
 * each other. The static variants do the same work for any entity, and the instance methods
 * delegate to them. Missing required values and unreadable JSON are both reported as
 * IllegalArgumentException.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

public class GitLabRemoteSynchronisation {

	private RemoteSynchronisation remoteSynchronisation;

	/**
	 * Leaves remoteSynchronisation null; no setter exists for it, so instance methods on an object
	 * built this way fail with a NullPointerException.
	 */
	protected GitLabRemoteSynchronisation() {
		super();
	}

	public GitLabRemoteSynchronisation(RemoteSynchronisation remoteSynchronisation) {
		this.remoteSynchronisation = remoteSynchronisation;
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabRemoteSynchronisation.class);

	public RemoteSynchronisation getRemoteSynchronisation() {
		return remoteSynchronisation;
	}

	public String getSynchronisationPath() {
		return getSynchronisationPath(remoteSynchronisation);
	}

	public static String getSynchronisationPath(RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		String rawPath = conf.getSynchronisationPath();
		// A missing path is treated as a programming error rather than defaulted, so callers must
		// have stored a path with setSynchronisationPath first.
		if (rawPath == null) {
			throw new IllegalArgumentException(
				"Programmatic error, no synchronisation path for remote sync "
					+ remoteSynchronisation.getId());
		}
		return computeSynchronisationPath(remoteSynchronisation.getProject().getName(), rawPath);
	}

	/**
	 * Given a project name and a synchronisation path, compute the full synchronisation path.
	 *
	 * @param projectName
	 *            the remote project name
	 * @param synchronisationPath
	 *            the remote synchronisation path
	 * @return "/" followed by the project name (with '/' escaped) and the synchronisation path
	 */
	public static String computeSynchronisationPath(String projectName, Object synchronisationPath) {
		// '/' in the project name is escaped so it is not taken as a path separator

		if (projectName.contains("/")) {
			projectName = projectName.replace("/", "\\/");
		}

		// Example: project "team/app" with path "reqs" gives "/team\/app/reqs"; a path already
		// starting with "/", such as "/reqs", is not given a second slash.
		return "/" + projectName + StringUtils.prependIfMissing(synchronisationPath.toString(), "/");
	}

	public void setSynchronisationPath(String synchronisationPath) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setSynchronisationPath(synchronisationPath);
		// The whole configuration is serialized, so other stored settings survive this update; a
		// serialization failure propagates as an IOException.
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	private GitLabSynchronisationConfiguration getConfForUpdate() {
		// Options that are null get a fresh, empty configuration, so the first setter on a new
		// entity does not fail on deserialization; the getters for fields that are still unset
		// will then throw.
		if (remoteSynchronisation.getOptions() == null) {
			return new GitLabSynchronisationConfiguration();
		} else {
			return getDeserializedOptions();
		}
	}

	private GitLabSynchronisationConfiguration getDeserializedOptions() {
		return getDeserializedOptions(remoteSynchronisation);
	}

	private static GitLabSynchronisationConfiguration getDeserializedOptions(RemoteSynchronisation remoteSynchronisation) {
		try {
			return new ObjectMapper().readValue(remoteSynchronisation.getOptions(), GitLabSynchronisationConfiguration.class);
		} catch (IOException ioException) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error(String.format("Could not deserialize options for gitlab synchronisation %d",
					remoteSynchronisation.getId()));
			}
			// The IOException is wrapped and thrown again after logging, so callers see an
			// unchecked exception and no partial configuration.
			throw new IllegalArgumentException(ioException);
		}
	}

	public String getPerimeter() {
		return getPerimeter(remoteSynchronisation);
	}

	public static String getPerimeter(RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		String perimeter = conf.getPerimeter();
		// The message says "parameter", but this checks the stored perimeter value.
		if (perimeter == null) {
			throw new IllegalArgumentException("Programmatic error, no parameter in remote synchronisation "
				+ remoteSynchronisation.getId());
		}

		return perimeter;
	}

	public void setPerimeter(String perimeter) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setPerimeter(perimeter);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public List<SynchronisationFilterValue> getFilterValues() {
		return getFilterValues(remoteSynchronisation);
	}

	public static List<SynchronisationFilterValue> getFilterValues(RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		List<SynchronisationFilterValue> filterValues = conf.getFilterValues();
		// Null means the filter values were never set, and that is rejected; an empty list is
		// returned as it is.
		if (filterValues == null) {
			throw new IllegalArgumentException("Programmatic error, no filter values for remote sync "
				+ remoteSynchronisation.getId());
		}

		return filterValues;
	}

	public void setFilterValues(List<SynchronisationFilterValue> filterValues) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setFilterValues(filterValues);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public SyncedRequirementHierarchy getSyncedRequirementHierarchy() {
		return getSyncedRequirementHierarchy(remoteSynchronisation);
	}

	public static SyncedRequirementHierarchy getSyncedRequirementHierarchy(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		String hierarchy = conf.getHierarchy();
		// Enum.valueOf throws a NullPointerException when no hierarchy is stored and an
		// IllegalArgumentException when the stored name matches no constant.
		return SyncedRequirementHierarchy.valueOf(hierarchy);
	}

	public void setSyncedRequirementHierarchy(SyncedRequirementHierarchy hierarchy) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		// Stores the constant's name(), which is the form that valueOf in the getter reads back.
		conf.setHierarchy(hierarchy.name());
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public String getSelectValue() {
		// Unlike the other values, this is read straight from the entity and not from the JSON
		// options.
		return remoteSynchronisation.getSelectValue();
	}

}
