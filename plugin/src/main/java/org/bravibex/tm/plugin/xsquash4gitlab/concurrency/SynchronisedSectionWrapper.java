package org.bravibex.tm.plugin.xsquash4gitlab.concurrency;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Wrapper for synchronized sections.
 * The injectable component allows to use in a fancy way a common monitor object (aka mutex) to represent the domain scope
 * of what's synchronized.
 * The obtained {@link Runnable} encloses a synchronized section.
 */
@Component("org.bravibex.tm.plugin.xsquash4gitlab.concurrency.SynchronisedSectionWrapper")
@Scope("prototype")
public class SynchronisedSectionWrapper {

	private final Object mutex = new Object();

	/**
	 * Wrap a {@link Runnable} containing the synchronised section.
	 * The wrapper uses the common monitor field encapsulated in this object to implement the synchronised block.
	 *
	 * @param synchronisedSection the section to execute in the synchronised block
	 * @return a Runnable encapsulating the above section into a synchronised section
	 */
	public Runnable wrapAsSynchronisedSection(Runnable synchronisedSection) {
		return () -> {
			synchronized (mutex) {
				synchronisedSection.run();
			}
		};
	}
}
