/*
 * Holds the database name and version plus the column names and DDL for the single upload_data
 * table used as the upload queue. UPLOAD_CREATE concatenates to CREATE TABLE upload_data(_id
 * INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,object BLOB NOT NULL,status INTEGER NOT NULL);
 */
package de.dalnovan.sisframework.sfl.command;

/**
 * This class is the database model.
 * 
 */
class SISCommandSFLLibraryDBModel {

	/*------------------------------------------------------------------------------------------------*/

	public static final String DB_NAME = "de.dalnovan.sisframework.sfl.command.db";

	/**
	 * Raising this makes onUpgrade drop and recreate the table, discarding any queued rows.
	 */
	public static final int DB_VERSION = 1;

	/*------------------------------------------------------------------------------------------------*/

	// SHORT: Datenübertragungen
	public static final String UPLOAD = "upload_data";

	public static final String UPLOAD_ID = "_id";

	public static final String UPLOAD_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";

	public static final String UPLOAD_OBJ = "object";

	public static final String UPLOAD_OBJ_OPTIONS = "BLOB NOT NULL";

	/**
	 * Holds 0 for waiting and 1 for in upload, as set by the helper.
	 */
	public static final String UPLOAD_STATUS = "status";

	public static final String UPLOAD_STATUS_OPTIONS = "INTEGER NOT NULL";

	// DDL
	public static final String UPLOAD_CREATE = new StringBuilder(200).append("CREATE TABLE ").append(UPLOAD).append("(").append(UPLOAD_ID).append(" ").append(UPLOAD_ID_OPTIONS).append(",").append(UPLOAD_OBJ).append(" ").append(UPLOAD_OBJ_OPTIONS).append(",").append(UPLOAD_STATUS).append(" ").append(UPLOAD_STATUS_OPTIONS).append(");").toString();

	public static final String UPLOAD_DROP = new StringBuilder(50).append("DROP TABLE IF EXISTS ").append(UPLOAD).toString();

	/*------------------------------------------------------------------------------------------------*/

}
