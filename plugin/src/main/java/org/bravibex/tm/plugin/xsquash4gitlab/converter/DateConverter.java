package org.bravibex.tm.plugin.xsquash4gitlab.converter;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;

public class DateConverter {

	/**
	 * Parses GitLab's Time ("2026-01-31T10:00:00Z") and Date ("2026-01-31") values; a Date is midnight UTC.
	 */
	public static Date parseDate(String value) {
		if (value.length() == 10) {
			return Date.from(LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant());
		}
		return Date.from(OffsetDateTime.parse(value).toInstant());
	}

	private DateConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
