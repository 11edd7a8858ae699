package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class IterationDto {
	private final String id;
	// text only title, the dates and iteration group are given separately (see attributes)
	private final String title;

	private final Date startDate;
	private final Date dueDate;
	private final String iterationGroup;

	public IterationDto(String id, String title, Date startDate, Date dueDate, String iterationGroup) {
		this.id = id;
		this.title = title;
		this.startDate = startDate;
		this.dueDate = dueDate;
		this.iterationGroup = iterationGroup;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public String getIterationGroup() {
		return iterationGroup;
	}

	public String getIterationFolderPath() {
		StringBuilder str = new StringBuilder();
		str.append(iterationGroup);
		str.append("/");
		str.append(formatDate(startDate));
		str.append(" - ");
		str.append(formatDate(dueDate));
		return str.toString();
	}

	private String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String formattedDate = sdf.format(date);
		// The slashes of the date are escaped so they are not read as path separators.
		return formattedDate.replaceAll("/", "\\\\/");
	}
}
