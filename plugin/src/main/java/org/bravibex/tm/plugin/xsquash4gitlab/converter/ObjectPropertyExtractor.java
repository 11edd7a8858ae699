/*
 * One-method contract that reads one property of an entity as any Object.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.converter;

@FunctionalInterface
public interface ObjectPropertyExtractor<T> {
	Object extract(T entity);
}
