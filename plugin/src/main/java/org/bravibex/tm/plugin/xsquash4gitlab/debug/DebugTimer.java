/*
 * Collects labelled elapsed times for each thread. start clears the thread's marks and resets its
 * clock. mark appends "label after N ms", measured from that start: a start at 1000 ms and
 * mark("query") at 1250 ms record "query after 250 ms". flush logs the marks at debug level and
 * drops both thread-locals.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.debug;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-thread timings of a run, logged at debug level on flush.
 */
public class DebugTimer {
	private static final Logger LOGGER = LoggerFactory.getLogger(DebugTimer.class);
	private static final ThreadLocal<List<String>> MARKS = ThreadLocal.withInitial(ArrayList::new);
	private static final ThreadLocal<Long> START = ThreadLocal.withInitial(System::currentTimeMillis);

	public static void start() {
		MARKS.get().clear();
		START.set(System.currentTimeMillis());
	}

	public static void mark(String label) {
		MARKS.get().add(String.format("%s after %d ms", label, System.currentTimeMillis() - START.get()));
	}

	public static void flush() {
		if (LOGGER.isDebugEnabled()) {
			MARKS.get().forEach(LOGGER::debug);
		}
		// Removing rather than clearing resets both the list and the clock for the next run on a
		// reused thread. A mark with no prior start measures from the first read of START.
		MARKS.remove();
		START.remove();
	}

	private DebugTimer() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
