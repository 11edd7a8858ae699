/*
 * Declares an empty class with no fields or methods, so its instances carry no data.
 */
package org.bravibex.tm.plugin.xsquash4gitlab.controller.dto;

public class SynchronisationDto {
}
