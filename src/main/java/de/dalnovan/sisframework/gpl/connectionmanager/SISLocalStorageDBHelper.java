/*
 * Stores and reads incremental data for each data type in a local SQLite table. Each row pairs a
 * payload with an etag and an etag_order that ranks it within its type. storeData links a new etag
 * to the previous one by giving it the previous row's order plus one. getData later returns every
 * payload ranked after a known etag and reports the last etag it read, so the caller can pass that
 * etag back next time. Every public method opens its own helper and database, logs any exception
 * instead of throwing it, and closes what it opened in finally; being static synchronized, they
 * share one class lock and never run at the same time.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A helper class to handle the actual database management for the local storage database.
 *
 */

class SISLocalStorageDBHelper
{
  /**
   * Selects the rows of one data type ranked after the row holding the given etag, lowest order
   * first. The parameters are the etag, then the data type for the subquery, then the data type
   * for the outer query. If the etag is not stored, the subquery yields NULL and the comparison
   * matches nothing, so the result is empty rather than the whole type.
   */
  private final static String SELECT_DATA_WITH_TAG = String.format(
    "SELECT * FROM %1$s WHERE %2$s > ( SELECT %2$s FROM %1$s WHERE %3$s = ? AND %4$s = ?) AND %4$s = ? ORDER BY %2$s ASC", //$NON-NLS-1$
    SISLocalStorageDBModel.INCDATA,SISLocalStorageDBModel.INCDATA_ETAG_ORDER, SISLocalStorageDBModel.INCDATA_ETAG,SISLocalStorageDBModel.INCDATA_DATA_TYPE );

  /**
   * Selects every row of one data type in ascending etag_order; used when the caller has no etag
   * yet.
   */
  private final static String SELECT_ALL_DATA = String.format(
    "SELECT * FROM %1$s WHERE %2$s = ? ORDER BY %3$s ASC", //$NON-NLS-1$
    SISLocalStorageDBModel.INCDATA, SISLocalStorageDBModel.INCDATA_DATA_TYPE, SISLocalStorageDBModel.INCDATA_ETAG_ORDER );

  /**
   * Finds the row for one etag within a data type; the UNIQUE (data_type, etag) constraint allows
   * at most one match in any case.
   */
  private final static String SELECT_SINGLE_DATA_WITH_TAG = String.format(
    "SELECT * FROM %1$s WHERE %2$s = ? AND %3$s = ? LIMIT 1", //$NON-NLS-1$
    SISLocalStorageDBModel.INCDATA, SISLocalStorageDBModel.INCDATA_ETAG, SISLocalStorageDBModel.INCDATA_DATA_TYPE );

  /**
   * Rebuilds the database file with SQLite's VACUUM, which needs a writable connection, to reclaim
   * the space left by deleted rows; a failure is only logged.
   */
  public synchronized static void vacuum( final Context pContext )
  {
    SISLog.v( SISManager.GetSISConnectionManager(), "SISLocalStorageDBHelper: vacuum()" ); //$NON-NLS-1$
	SISLocalStorageDB lDatabaseHelper = null;
	SQLiteDatabase lDatabase = null;
	try
	{
      lDatabaseHelper = new SISLocalStorageDB(pContext, SISLocalStorageDBModel.DB_NAME, null, SISLocalStorageDBModel.DB_VERSION);
      lDatabase = lDatabaseHelper.getWritableDatabase();
      lDatabase.execSQL("VACUUM"); //$NON-NLS-1$
	}
	catch(final Exception pException )
	{
      SISLog.e( SISManager.GetSISConnectionManager(), pException );
	}
	finally
	{
	  // The database is closed before its helper. Each close has its own try, so a failure in one
	  // still lets the other run; the other methods repeat this pattern.
	  if( lDatabase != null )
	  {
	    try
	    {
		  lDatabase.close();
	    } 
	    catch( final Exception pException )
	    {
	      SISLog.e( SISManager.GetSISConnectionManager(), pException );
	    }
	  }
	  if( lDatabaseHelper != null )
	  {
	    try 
	    {
		  lDatabaseHelper.close();
	    }
	    catch( final Exception pException )
	    {
		  SISLog.e( SISManager.GetSISConnectionManager(), pException );
	    }
	  }
	}
  }
  
  /**
   * Deletes every row whose stored time, in milliseconds as written by storeData, is earlier than
   * pThreshold. A null threshold throws inside the try and is only logged.
   */
  public synchronized static void clearOldIncrementalDataItems( final Context pContext, final Date pThreshold )
  {
	SISLog.v( SISManager.GetSISConnectionManager(), "SISLocalStorageDBHelper: clearOldIncrementalDataItems()" ); //$NON-NLS-1$
    SISLocalStorageDB lDatabaseHelper = null;
    SQLiteDatabase lDatabase = null;
    try 
    {
      lDatabaseHelper = new SISLocalStorageDB(pContext, SISLocalStorageDBModel.DB_NAME, null, SISLocalStorageDBModel.DB_VERSION);
      lDatabase = lDatabaseHelper.getWritableDatabase();
      // The threshold is formatted straight into the WHERE clause as a number, so no selection
      // arguments are passed; for example, a Date whose getTime() is 1000 yields "time < 1000".
      lDatabase.delete(SISLocalStorageDBModel.INCDATA, String.format( "%s < %s", SISLocalStorageDBModel.INCDATA_TIME, pThreshold.getTime() ), null ); //$NON-NLS-1$
    }
    catch( final Exception pException )
	{
      SISLog.e( SISManager.GetSISConnectionManager(), pException );
	}
    finally
    {
      if( lDatabase != null )
      {
        try
        {
          lDatabase.close();
        } 
        catch( final Exception pException )
        {
          SISLog.e( SISManager.GetSISConnectionManager(), pException );
        }
      }
      if( lDatabaseHelper != null )
      {
        try
        {
          lDatabaseHelper.close();
        }
        catch( final Exception pException )
        {
          SISLog.e( SISManager.GetSISConnectionManager(), pException );
        }
      }
    }
  }
  
  /**
   * Deletes all rows of one data type and returns how many were removed. It returns -1, the
   * initial value of lTotal, when opening the database or the delete throws.
   */
  public synchronized static int clearDataType( final Context pContext, final DataType pDataType )
  {
    SISLog.v( SISManager.GetSISConnectionManager(), "SISLocalStorageDBHelper: clearDataType()" ); //$NON-NLS-1$
    int lTotal = -1;
    SISLocalStorageDB lDatabaseHelper = null;
    SQLiteDatabase lDatabase = null;
    try
    {
      lDatabaseHelper = new SISLocalStorageDB(pContext, SISLocalStorageDBModel.DB_NAME, null, SISLocalStorageDBModel.DB_VERSION);
      lDatabase = lDatabaseHelper.getWritableDatabase();
      lTotal = lDatabase.delete( SISLocalStorageDBModel.INCDATA,
    	String.format( "%s = ?", SISLocalStorageDBModel.INCDATA_DATA_TYPE ), new String[] { pDataType.getName() } ); //$NON-NLS-1$

    }
    catch(final Exception pException )
	{
      SISLog.e( SISManager.GetSISConnectionManager(), pException );
	}
    finally
    {
      if( lDatabase != null )
      {
        try
        {
          lDatabase.close();
        }
        catch(final Exception pException )
        {
          SISLog.e( SISManager.GetSISConnectionManager(), pException );
        }
      }
      if( lDatabaseHelper != null )
      {
        try
        {
          lDatabaseHelper.close();
        } 
        catch(final Exception pException )
        {
          SISLog.e( SISManager.GetSISConnectionManager(), pException );
        }
      }
    }
    return lTotal;
  }
  
  /*
   * pETag = last etag value we have
   * pETagResult[0] = new etag value
   *
   * returns content for an etag
   */
  public synchronized static List<String> getData( final Context pContext, final DataType pDataType, final String pETag, String[] pETagResult )
  {
	SISLog.v( SISManager.GetSISConnectionManager(), "SISLocalStorageDBHelper: getData(): etag[%s]", pETag ); //$NON-NLS-1$
	// Payloads are collected in ascending etag_order, and all three resources are closed in
	// finally even when the query fails.
	final List<String> lResult = new ArrayList<String>();
	SISLocalStorageDB lDatabaseHelper = null;
	SQLiteDatabase lDatabase = null;
	Cursor lCursor = null;
	try 
	{
	  lDatabaseHelper = new SISLocalStorageDB(pContext, SISLocalStorageDBModel.DB_NAME, null, SISLocalStorageDBModel.DB_VERSION);
	  lDatabase = lDatabaseHelper.getReadableDatabase();
	  // A null or empty etag reads the whole data type; otherwise only rows ranked after that etag
	  // are read.
	  final boolean lHasETag = ( pETag != null ) && ( pETag.length() != 0 );
	  lCursor = lDatabase.rawQuery( 
		  lHasETag ? SELECT_DATA_WITH_TAG : SELECT_ALL_DATA,
		  lHasETag
			?
		    new String[] { pETag, pDataType.getName(), pDataType.getName() }
			:
		    new String[] { pDataType.getName() } );
	  if ( ( lCursor != null ) && ( lCursor.getCount() > 0 ) )
	  {
	    if (lCursor.moveToFirst())
	    {
	      do 
	      {
	        SISLocalStorageDBEntry lItem = cursorSISLocalStorageDBEntry(lCursor);
	        // This is overwritten on every row, so after the loop pETagResult[0] holds the etag of
	        // the highest-ranked row; with no rows it keeps whatever the caller put there.
	        // Example: orders 0, 1 and 2 with etags a, b and c, queried with pETag a, return the
	        // payloads of b and c and leave c in pETagResult[0]. A null or empty array throws here
	        // before the first add, and the method returns an empty list.
	        pETagResult[0] = lItem.getETag();
	        lResult.add(lItem.getData());
	      } 
	      while (lCursor.moveToNext());
	    }
	  }
	} 
	catch (Exception pException) 
	{
      SISLog.e(SISManager.GetSISConnectionManager(), pException);
	} 
	finally 
	{
      if (lCursor != null) 
	  {
	    try
	    {
          lCursor.close();
	    }
	    catch(final Exception pException )
	    {
          SISLog.e( SISManager.GetSISConnectionManager(), pException );
	    }
	  }
      if (lDatabase != null) 
	  {
	    try
	    {
          lDatabase.close();
	    }
	    catch(final Exception pException )
	    {
          SISLog.e( SISManager.GetSISConnectionManager(), pException );
	    }
	  }
      if( lDatabaseHelper != null )
      {
        try
        {
          lDatabaseHelper.close();
        }
        catch(final Exception pException )
        {
          SISLog.e( SISManager.GetSISConnectionManager(), pException );
        }
      }
	}
	return lResult;
  }

  /*
   * storeData(name, old etag, new etag, data)
   */
  public synchronized static boolean storeData( final Context pContext, String pDataTypeName, final String pOldETag, final String pNewETag, final String pData)
  {
	SISLog.v( SISManager.GetSISConnectionManager(), "SISLocalStorageDBHelper: storeData(): dataType[%s], previousETag[%s], newEtag[%s], data[%s]", //$NON-NLS-1$
	   pDataTypeName, pOldETag, pNewETag, pData );
	boolean lResult = false;
	SISLocalStorageDB lDatabaseHelper = null;
	SQLiteDatabase lDatabase = null;
	Cursor lCursor = null;
	try 
	{
	  lDatabaseHelper = new SISLocalStorageDB(pContext, SISLocalStorageDBModel.DB_NAME, null, SISLocalStorageDBModel.DB_VERSION);
	  lDatabase = lDatabaseHelper.getWritableDatabase();
	  // a missing previous etag is looked up as the text "null"
	  lCursor = lDatabase.rawQuery( SELECT_SINGLE_DATA_WITH_TAG, new String[] { String.valueOf( pOldETag ), pDataTypeName } );
	  // The new row is ranked one after the row of the previous etag; when that etag is not
	  // stored, the order starts at 0. Example: a previous etag stored with order 4 gives the new
	  // row order 5.
	  int lOrder = 0;
	  if( ( lCursor != null ) && ( lCursor.getCount() > 0 ) && lCursor.moveToFirst() )
	  {
	    final SISLocalStorageDBEntry lEntry = cursorSISLocalStorageDBEntry( lCursor );
	    if( lEntry != null )
	    {
	      lOrder = lEntry.getETagOrder() + 1;
	    }
	  }
	  // The cursor is closed as soon as the order has been read, before the insert runs.
	  if( lCursor != null )
	  {
	    try
	    {
		  lCursor.close();
	    } 
	    catch(final Exception pException )
		{
	      SISLog.e( SISManager.GetSISConnectionManager(), pException );
		}
	  }
	  final ContentValues lCV = new ContentValues();
	  lCV.put(SISLocalStorageDBModel.INCDATA_DATA, pData);
	  lCV.put(SISLocalStorageDBModel.INCDATA_DATA_TYPE, pDataTypeName);
	  lCV.put(SISLocalStorageDBModel.INCDATA_ETAG, pNewETag);
	  lCV.put(SISLocalStorageDBModel.INCDATA_ETAG_ORDER, lOrder);
	  // The insertion time in milliseconds, which clearOldIncrementalDataItems compares against
	  // its threshold.
	  lCV.put(SISLocalStorageDBModel.INCDATA_TIME, System.currentTimeMillis() );
	  // With CONFLICT_IGNORE, a row that repeats an existing (data type, etag) pair is skipped
	  // instead of replacing the stored one, so the earlier payload and order stay. The method
	  // returns true only when the insert reports a row id other than -1.
	  if( lDatabase.insertWithOnConflict(SISLocalStorageDBModel.INCDATA, null, lCV, SQLiteDatabase.CONFLICT_IGNORE ) != -1L )
	  {
	    lResult = true;
	  }
	} 
	catch( final SQLiteConstraintException pSQLiteConstraintException )
	{
	  // A constraint failure that reaches here is logged as a short message without the exception,
	  // and the result stays false.
	  SISLog.e(SISManager.GetSISConnectionManager(), "storeData(): probably inserting the same data" ); //$NON-NLS-1$
	} 
	catch (final Exception pException) 
	{
      SISLog.e(SISManager.GetSISConnectionManager(), pException);
	} 
	finally 
	{
	  if (lCursor != null) 
	  {
	    try
	    {
          lCursor.close();
	    } 
	    catch (final Exception pException) 
	    {
          SISLog.e(SISManager.GetSISConnectionManager(), pException);
	    }
	  }
	  if (lDatabase != null) 
  	  {
        try
        {
          lDatabase.close();
        } 
        catch( final Exception pException )
        {
          SISLog.e( SISManager.GetSISConnectionManager(), pException );
        }
  	  }
  	  if (lDatabaseHelper != null) 
  	  {
  	    try
  	    {
  	      lDatabaseHelper.close();
        } 
  	    catch( final Exception pException )
  	    {
  	      SISLog.e( SISManager.GetSISConnectionManager(), pException );
  	    }
  	  }
	}
	return lResult;
  }

  /**
   * Copies the id, etag, etag_order, payload and data type of the cursor's current row into a new
   * entry; the time column is not read. Columns are looked up by name, which works because every
   * query here selects all columns with *.
   */
  private synchronized static SISLocalStorageDBEntry cursorSISLocalStorageDBEntry( final Cursor pCursor )
  {
    final int lId = pCursor.getInt(pCursor.getColumnIndex(SISLocalStorageDBModel.INCDATA_ID));
    final String lETag = pCursor.getString(pCursor.getColumnIndex(SISLocalStorageDBModel.INCDATA_ETAG));
    final int lETagOrder = pCursor.getInt(pCursor.getColumnIndex(SISLocalStorageDBModel.INCDATA_ETAG_ORDER));
    final String lData = pCursor.getString(pCursor.getColumnIndex(SISLocalStorageDBModel.INCDATA_DATA));
    final String lDataType = pCursor.getString(pCursor.getColumnIndex(SISLocalStorageDBModel.INCDATA_DATA_TYPE));
    final SISLocalStorageDBEntry lResult = new SISLocalStorageDBEntry();
    lResult.setData( lData );
    lResult.setDataType( lDataType );
    lResult.setETag( lETag );
    lResult.setETagOrder( lETagOrder );
    lResult.setId( lId );
    return lResult;
  }
}
