/*
 * Names the database, its schema version and the incremental_data table, with each column's name
 * and SQL definition, and assembles them into CREATE and DROP statements. The helper class builds
 * all of its queries from these constants, so a column renamed here changes the SQL that uses it.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

/**
 * The models for the SISLocalStorageDB database.
 *
 */

class SISLocalStorageDBModel
{
  public final static String DB_NAME = "de.dalnovan.sisframework.connectionmanager.db"; //$NON-NLS-1$
  /**
   * Passed with DB_NAME to each SISLocalStorageDB the helper opens.
   */
  public final static int DB_VERSION = 2;
  
  public final static String INCDATA = "incremental_data"; //$NON-NLS-1$
  public final static  String INCDATA_ID = "_id"; //$NON-NLS-1$
  public final static  String INCDATA_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"; //$NON-NLS-1$
  public final static  String INCDATA_ETAG = "etag"; //$NON-NLS-1$
  public final static  String INCDATA_ETAG_OPTIONS = "TEXT NOT NULL"; //$NON-NLS-1$
  public final static  String INCDATA_ETAG_ORDER = "etag_order"; //$NON-NLS-1$
  public final static  String INCDATA_ETAG_ORDER_OPTIONS = "INTEGER NOT NULL"; //$NON-NLS-1$
  public final static  String INCDATA_DATA_TYPE = "data_type"; //$NON-NLS-1$
  public final static  String INCDATA_DATA_TYPE_OPTIONS = "TEXT NOT NULL"; //$NON-NLS-1$
  public final static  String INCDATA_DATA = "data"; //$NON-NLS-1$
  public final static  String INCDATA_DATA_OPTIONS = "TEXT NOT NULL"; //$NON-NLS-1$
  /**
   * Holds System.currentTimeMillis() from the moment the row was inserted.
   */
  public final static  String INCDATA_TIME = "time"; //$NON-NLS-1$
  public final static  String INCDATA_TIME_OPTIONS = "INTEGER NOT NULL"; //$NON-NLS-1$
  /**
   * Every column is NOT NULL. The UNIQUE (data_type, etag) constraint is what lets storeData
   * ignore duplicate inserts and keeps the getData subquery to a single row.
   */
  public final static String INCDATA_CREATE =
    "CREATE TABLE " + INCDATA + //$NON-NLS-1$
    '(' +
      INCDATA_ID + ' ' + INCDATA_ID_OPTIONS + ',' +
      INCDATA_ETAG + ' ' + INCDATA_ETAG_OPTIONS + ',' +
      INCDATA_ETAG_ORDER + ' ' + INCDATA_ETAG_ORDER_OPTIONS + ',' +
      INCDATA_DATA_TYPE + ' ' + INCDATA_DATA_TYPE_OPTIONS + ',' +
      INCDATA_DATA + ' ' + INCDATA_DATA_OPTIONS + ',' +
      INCDATA_TIME + ' ' + INCDATA_TIME_OPTIONS + ", " + //$NON-NLS-1$
      "UNIQUE ( " + INCDATA_DATA_TYPE + ", " + INCDATA_ETAG + " )" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    ");"; //$NON-NLS-1$
  public final static String INCDATA_DROP = "DROP TABLE IF EXISTS " + INCDATA; //$NON-NLS-1$
}
