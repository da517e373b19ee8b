package de.dalnovan.sisframework.gpl.connectionmanager;

import java.util.Date;

/**
 @class	   SISStorageManagerDBSelectProcedures
 @brief    SQL Select Statements des Offline Cachings
 @details  SQL Select Statements des Offline Cachings
 */
class SISStorageManagerDBSelectProcedures
{
	/**
	 * The id is numeric, so it goes into the SQL unquoted, and LIMIT 1 returns at most one row.
	 */
	public final static String	selectFilesWithId( long id )
	{
		return "SELECT "
			   +" * FROM "
			   +SISStorageManagerDBModel.FILES
			   +" WHERE " + SISStorageManagerDBModel.FILES_ID + " = " + id + " LIMIT 1";
	}
	
	public final static String selectFilesWithStatus(SISFileStatus fileStatus)
	{
		return "SELECT "
			   +" * FROM "
			   +SISStorageManagerDBModel.FILES
			   +" WHERE " + SISStorageManagerDBModel.FILES_STATUS + " = " + fileStatus.getValue();
	}
	
	/**
	 * Matches rows accessed strictly before olderThan, in epoch milliseconds. olderThan must not
	 * be null.
	 */
	public final static String selectUnusedFiles(Date olderThan)
	{
		return "SELECT "
			   +" * FROM "
			   +SISStorageManagerDBModel.FILES
			   +" WHERE " + SISStorageManagerDBModel.FILES_ACCESS_TIME + " < " + olderThan.getTime();
	}
	
	/**
	 * String.valueOf turns a null url into the text "null".
	 */
	public final static String selectFileWithUrl(String url)
	{
		/*
		 * Double quotes inside the quoted value are escaped by doubling them
		 */
		return "SELECT "
			   +" * FROM "
			   +SISStorageManagerDBModel.FILES
			   +" WHERE " + SISStorageManagerDBModel.FILES_URL + " = \"" + String.valueOf(url).replace("\"", "\"\"") + "\" LIMIT 1";
	}
	
}
