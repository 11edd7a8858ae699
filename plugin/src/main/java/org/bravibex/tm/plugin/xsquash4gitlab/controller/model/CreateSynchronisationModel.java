/*
 * Mutable bean that Spring fills from a JSON request body. The controller passes it as it is to
 * the simulate and create services. Its getters and setters do no checks, so any field may be
 * null.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller.model;

import java.util.ArrayList;
import java.util.List;

import org.bravibex.tm.plugin.xsquash4gitlab.domain.GitLabRemoteSelectType;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SyncedRequirementHierarchy;
import org.bravibex.tm.plugin.xsquash4gitlab.domain.SynchronisationFilterValue;

/**
 * The new-synchronisation form, as JSON.
 */
public class CreateSynchronisationModel {
	private String name;
	/**
	 * A boxed Long, so a body without serverId leaves it null rather than 0.
	 */
	private Long serverId;
	private String perimeter;
	private GitLabRemoteSelectType selectType;
	// the board id when selectType is BOARD
	private String selectValue;
	private String synchronisationPath;
	private SyncedRequirementHierarchy hierarchy;
	/**
	 * Starts empty, so a body that omits filterValues gives an empty list, though setFilterValues
	 * can still store null.
	 */
	private List<SynchronisationFilterValue> filterValues = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public String getPerimeter() {
		return perimeter;
	}

	public void setPerimeter(String perimeter) {
		this.perimeter = perimeter;
	}

	public GitLabRemoteSelectType getSelectType() {
		return selectType;
	}

	public void setSelectType(GitLabRemoteSelectType selectType) {
		this.selectType = selectType;
	}

	public String getSelectValue() {
		return selectValue;
	}

	public void setSelectValue(String selectValue) {
		this.selectValue = selectValue;
	}

	public String getSynchronisationPath() {
		return synchronisationPath;
	}

	public void setSynchronisationPath(String synchronisationPath) {
		this.synchronisationPath = synchronisationPath;
	}

	public SyncedRequirementHierarchy getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(SyncedRequirementHierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}

	public List<SynchronisationFilterValue> getFilterValues() {
		return filterValues;
	}

	public void setFilterValues(List<SynchronisationFilterValue> filterValues) {
		this.filterValues = filterValues;
	}
}
