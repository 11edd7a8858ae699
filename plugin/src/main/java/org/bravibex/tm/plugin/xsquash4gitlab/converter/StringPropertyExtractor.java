/*
 * One-method contract that reads one property of an entity as a String.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

@FunctionalInterface
public interface StringPropertyExtractor<T> {
	String extract(T entity);
}
