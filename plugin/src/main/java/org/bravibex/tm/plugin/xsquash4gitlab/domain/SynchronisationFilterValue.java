/*
 * One filter of a synchronisation: an id naming the filter kind, and its string values.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

import java.util.List;

public class SynchronisationFilterValue {
	// the name of a SynchronisationFilterValueId
	private String id;
	private List<String> stringValues;

	/**
	 * Leaves both fields null for setter-based filling. The client code skips any entry whose
	 * stringValues is null.
	 */
	public SynchronisationFilterValue() {
		super();
	}

	public SynchronisationFilterValue(String id, List<String> stringValues) {
		this.id = id;
		this.stringValues = stringValues;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<String> getStringValues() {
		return stringValues;
	}

	public void setStringValues(List<String> stringValues) {
		this.stringValues = stringValues;
	}
}
