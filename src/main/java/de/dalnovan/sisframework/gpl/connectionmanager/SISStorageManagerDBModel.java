/*
 * Holds the SQL names and statements for the offline cache's single table, binary_files, together
 * with the database file name and schema version. FILES_CREATE joins each column name with its
 * options string and adds UNIQUE(url, hash), so a url can be stored more than once only with a
 * different hash. FILES_DROP removes that table.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

/**
 @class	   SISStorageManagerDBModel
 @brief    Modellklasse für die Db des SIS Framework Offline Cachings
 @details  Modellklasse für die Db des SIS Framework Offline Cachings
 @internal
 */

class SISStorageManagerDBModel
{	
	/*
	 * Options
	 */
	public final static String FILES_ID_OPTIONS				= "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
	/**
	 * Each options string is appended after its column name with one space in FILES_CREATE, for
	 * example "url TEXT NOT NULL".
	 */
	public final static String FILES_URL_OPTIONS				= "TEXT NOT NULL";
	public final static String FILES_HASH_OPTIONS				= "TEXT NOT NULL";
	/**
	 * Times are stored as INTEGER, and the select procedures compare access_time with
	 * Date.getTime(), so values are milliseconds since the epoch.
	 */
	public final static String FILES_CREATE_TIME_OPTIONS		= "INTEGER NOT NULL";
	public final static String FILES_ACCESS_TIME_OPTIONS		= "INTEGER NOT NULL";
	public final static String FILES_STATUS_OPTIONS				= "INTEGER NOT NULL";
	
	/*
	 * Tabellenname
	 */
	public final static String FILES							= "binary_files";
	
	/*
	 * Spaltenamen
	 */
	public final static String FILES_ID							= "_id";
	/**
	 * The select procedures use these column names as well as FILES_CREATE, so a rename changes
	 * both the schema and every query built from it.
	 */
	public final static String FILES_URL						= "url";
	public final static String FILES_HASH						= "hash";
	public final static String FILES_CREATE_TIME				= "create_time";
	public final static String FILES_ACCESS_TIME				= "access_time";
	public final static String FILES_STATUS						= "file_status";
	
	/*
	 * Stored Procedures
	 */
	public final static String FILES_CREATE						= "CREATE TABLE "
																+ FILES
																+ "("
																+ FILES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
																+ FILES_URL + " " + FILES_URL_OPTIONS + ","
																+ FILES_HASH + " " + FILES_HASH_OPTIONS + ","
																+ FILES_CREATE_TIME + " " + FILES_CREATE_TIME_OPTIONS + ","
																+ FILES_ACCESS_TIME + " " + FILES_ACCESS_TIME_OPTIONS + ","
																+ FILES_STATUS + " " + FILES_STATUS_OPTIONS
																+ ", UNIQUE("+ FILES_URL + ", " + FILES_HASH + ")"
																+ " );";
	
	/**
	 * IF EXISTS lets the drop succeed when the table was never created.
	 */
	public final static String FILES_DROP						= "DROP TABLE IF EXISTS " + FILES;
	
	
	/*
	 * Datenbank Name
	 */
	public final static String DB_NAME							= "de.dalnovan.sisframework.sisstoragemanager.db";
	/*
	 * Version der Datenbank
	 */
	public final static int DB_VERSION							= 4;
}
