// Stand-in for the test-management host (TM host), not the host itself.
package org.bravibex.tm.domain.synchronisation;

public enum SynchronisationStatus {
	NEVER_EXECUTED, RUNNING, SUCCESS, FAILURE
}
