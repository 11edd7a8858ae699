// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.domain.requirement;

public enum RemoteRequirementPerimeterStatus {
	IN_CURRENT_PERIMETER, OUT_OF_CURRENT_PERIMETER, NOT_FOUND, UNKNOWN
}
