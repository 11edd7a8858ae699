/*
 * Plain mutable bean with a default constructor and a getter and setter for each field. Every
 * field stays null until its setter runs. Nothing here checks the values, so filterValues may be
 * null, and an entry's id may name no known filter. getFilterValues and setFilterValues hand the
 * list over as is, without a copy.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import java.util.List;

/**
 * The GitLab settings of a synchronisation, stored as JSON in its options.
 */
public class GitLabSynchronisationConfiguration {
	private String synchronisationPath;
	private String perimeter;
	private List<SynchronisationFilterValue> filterValues;
	// a SyncedRequirementHierarchy name
	private String hierarchy;

	public String getSynchronisationPath() {
		return synchronisationPath;
	}

	public void setSynchronisationPath(String synchronisationPath) {
		this.synchronisationPath = synchronisationPath;
	}

	public String getPerimeter() {
		return perimeter;
	}

	public void setPerimeter(String perimeter) {
		this.perimeter = perimeter;
	}

	public List<SynchronisationFilterValue> getFilterValues() {
		return filterValues;
	}

	public void setFilterValues(List<SynchronisationFilterValue> filterValues) {
		this.filterValues = filterValues;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}
}
