/*
 * Outcome of a navigation request: success or a general error.
 */
package de.dalnovan.sisframework.sfl.mapping;

public enum SISNavigationStatus {
	OK, GENERAL_ERROR
}
