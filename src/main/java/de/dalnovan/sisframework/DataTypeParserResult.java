/*
 * Result of DataTypeParser.parseText: success with or without a notification, or failure.
 */
package de.dalnovan.sisframework;

public enum DataTypeParserResult {
    PARSER_SUCCESS_NO_NOTIFICATION,
    PARSER_SUCCESS_NOTIFICATION,
    PARSER_ERROR
}
