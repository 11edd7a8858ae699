package org.bravibex.tm.plugin.xsquash4gitlab.domain;

public enum GitLabRemoteSelectType {
	// all the perimeter's issues that match the filters
	PERIMETER,
	// the issues of a board: the select value is the board id
	BOARD
}
