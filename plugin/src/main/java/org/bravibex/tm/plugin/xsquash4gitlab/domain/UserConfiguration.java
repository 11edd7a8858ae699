/*
 * Empty class with no fields or methods; it carries no settings.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.domain;

public class UserConfiguration {
}
