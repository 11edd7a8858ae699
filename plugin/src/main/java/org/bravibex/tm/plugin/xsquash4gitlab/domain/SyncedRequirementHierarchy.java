package org.bravibex.tm.plugin.xsquash4gitlab.domain;

public enum SyncedRequirementHierarchy {
	// straight into the root folder
	FLAT,
	ITERATION,
	MILESTONE,
	TREE
}
