/*
 * Says whether a synchronisation's perimeter path names a project or a group.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

public enum PerimeterType {
	PROJECT,
	GROUP
}
