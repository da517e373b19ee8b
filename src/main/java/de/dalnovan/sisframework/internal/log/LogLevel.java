/*
 * Log severities ordered from most severe, ERROR, to most verbose, VERBOSE.
 */
package de.dalnovan.sisframework.internal.log;

public enum LogLevel {
	ERROR,
	WARNING,
	INFO,
	DEBUG,
	VERBOSE
}
