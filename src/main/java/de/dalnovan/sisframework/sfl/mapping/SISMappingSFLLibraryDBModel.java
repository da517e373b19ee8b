/*
 * Holds the table names, column types and SQL for the six tables of the mapping database as string
 * constants. The POI, route, zone and dynamic item tables share one layout: an autoincrement _id,
 * a unique external_id, a text category and a binary object column. The category table has the
 * same layout without the category column, and the upload table replaces external_id and category
 * with an integer status.
 */
package de.dalnovan.sisframework.sfl.mapping;

class SISMappingSFLLibraryDBModel {

    /**
     * Given to SQLiteOpenHelper as a name, this is the file name inside the app's database
     * directory, so changing it starts from an empty schema in a new file.
     */
    public static final String DB_NAME = "de.dalnovan.sisframework.sfl.mapping.db";
    /**
     * If given to SISMappingSFLLibraryDB and higher than the version stored on the device,
     * onUpgrade runs and rebuilds every table, discarding all rows.
     */
    public static final int DB_VERSION = 1;

    /**
     * _id is the row id column name that Android cursor adapters expect.
     */
    public static final String CATEGORY_ID = "_id";
    /**
     * AUTOINCREMENT makes SQLite never reuse the id of a deleted row, at the cost of keeping a
     * counter in sqlite_sequence.
     */
    public static final String CATEGORY_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
    public static final String CATEGORY_EXTERNAL_ID = "external_id";
    public static final String CATEGORY_EXTERNAL_ID_OPTIONS = "TEXT NOT NULL";
    public static final String CATEGORY_OBJ = "object";
    /**
     * SQLite cannot filter on fields inside this blob; only _id and the unique external_id are
     * indexed.
     */
    public static final String CATEGORY_OBJ_OPTIONS = "BLOB NOT NULL";
    public static final String CATEGORY = "category";

    /**
     * Concatenates to CREATE TABLE category(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT
     * NULL,external_id TEXT NOT NULL,object BLOB NOT NULL, UNIQUE (external_id)); the UNIQUE
     * clause makes a second row with the same external_id fail unless the insert uses a replace or
     * ignore conflict strategy.
     */
    public static final String CATEGORY_CREATE =
            "CREATE TABLE " + CATEGORY + "(" + CATEGORY_ID + " "
                    + CATEGORY_ID_OPTIONS + ","
                    + CATEGORY_EXTERNAL_ID + " "
                    + CATEGORY_EXTERNAL_ID_OPTIONS + ","
                    + CATEGORY_OBJ + " "
                    + CATEGORY_OBJ_OPTIONS + ", UNIQUE ("
                    + CATEGORY_EXTERNAL_ID + ")"
                    + ");";

    public static final String CATEGORY_DROP =
            "DROP TABLE IF EXISTS " + CATEGORY;

    /**
     * _________________________________________________________________________
     * map items (POIs)
     */

    public static final String MAP_POI_ID = "_id";
    public static final String MAP_POI_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
    public static final String MAP_POI_EXTERNAL_ID = "external_id";
    public static final String MAP_POI_EXTERNAL_ID_OPTIONS = "TEXT NOT NULL";
    public static final String MAP_POI_OBJ = "object";
    public static final String MAP_POI_OBJ_OPTIONS = "BLOB NOT NULL";
    public static final String MAP_POI = "map_poi";
    /**
     * The category is free text with no foreign key to the category table, so SQLite does not
     * check that a row's category exists there.
     */
    public static final String MAP_POI_CATEGORY = "category";
    public static final String MAP_POI_CATEGORY_OPTIONS = "TEXT NOT NULL";

    /**
     * Columns come in the order _id, external_id, category, object; the route, zone and dynamic
     * item tables below repeat this with only the table name changed.
     */
    public static final String MAP_POI_CREATE =
            "CREATE TABLE " + MAP_POI + "(" + MAP_POI_ID + " "
                    + MAP_POI_ID_OPTIONS + ","
                    + MAP_POI_EXTERNAL_ID + " "
                    + MAP_POI_EXTERNAL_ID_OPTIONS + ","
                    + MAP_POI_CATEGORY + " "
                    + MAP_POI_CATEGORY_OPTIONS + ","
                    + MAP_POI_OBJ + " "
                    + MAP_POI_OBJ_OPTIONS + ", UNIQUE ("
                    + MAP_POI_EXTERNAL_ID + ")"
                    + ");";

    public static final String MAP_POI_DROP =
            "DROP TABLE IF EXISTS " + MAP_POI;

    /**
     * _________________________________________________________________________
     * zone_items
     */

    public static final String MAP_ZONE_ID = "_id";
    public static final String MAP_ZONE_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
    public static final String MAP_ZONE_EXTERNAL_ID = "external_id";
    public static final String MAP_ZONE_EXTERNAL_ID_OPTIONS = "TEXT NOT NULL";
    public static final String MAP_ZONE_OBJ = "object";
    public static final String MAP_ZONE_OBJ_OPTIONS = "BLOB NOT NULL";
    /**
     * The zone table is named zone, without the map_ prefix that the POI table carries.
     */
    public static final String MAP_ZONE = "zone";
    public static final String MAP_ZONE_CATEGORY = "category";
    public static final String MAP_ZONE_CATEGORY_OPTIONS = "TEXT NOT NULL";

    public static final String MAP_ZONE_CREATE =
            "CREATE TABLE " + MAP_ZONE + "(" + MAP_ZONE_ID + " "
                    + MAP_ZONE_ID_OPTIONS + ","
                    + MAP_ZONE_EXTERNAL_ID + " "
                    + MAP_ZONE_EXTERNAL_ID_OPTIONS + ","
                    + MAP_ZONE_CATEGORY + " "
                    + MAP_ZONE_CATEGORY_OPTIONS + ","
                    + MAP_ZONE_OBJ + " "
                    + MAP_ZONE_OBJ_OPTIONS + ", UNIQUE ("
                    + MAP_ZONE_EXTERNAL_ID + ")"
                    + ");";

    public static final String MAP_ZONE_DROP =
            "DROP TABLE IF EXISTS " + MAP_ZONE;

    /**
     * _________________________________________________________________________
     * route items
     */

    public static final String MAP_ROUTE_ID = "_id";
    public static final String MAP_ROUTE_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
    public static final String MAP_ROUTE_EXTERNAL_ID = "external_id";
    public static final String MAP_ROUTE_EXTERNAL_ID_OPTIONS = "TEXT NOT NULL";
    public static final String MAP_ROUTE_OBJ = "object";
    public static final String MAP_ROUTE_OBJ_OPTIONS = "BLOB NOT NULL";
    public static final String MAP_ROUTE = "route";
    public static final String MAP_ROUTE_CATEGORY = "category";
    public static final String MAP_ROUTE_CATEGORY_OPTIONS = "TEXT NOT NULL";

    public static final String MAP_ROUTE_CREATE =
            "CREATE TABLE " + MAP_ROUTE + "(" + MAP_ROUTE_ID + " "
                    + MAP_ROUTE_ID_OPTIONS + ","
                    + MAP_ROUTE_EXTERNAL_ID + " "
                    + MAP_ROUTE_EXTERNAL_ID_OPTIONS + ","
                    + MAP_ROUTE_CATEGORY + " "
                    + MAP_ROUTE_CATEGORY_OPTIONS + ","
                    + MAP_ROUTE_OBJ + " "
                    + MAP_ROUTE_OBJ_OPTIONS + ", UNIQUE ("
                    + MAP_ROUTE_EXTERNAL_ID + ")"
                    + ");";

    public static final String MAP_ROUTE_DROP =
            "DROP TABLE IF EXISTS " + MAP_ROUTE;

    /**
     * _________________________________________________________________________
     * dynamic items
     */

    public static final String DYNAMIC_ITEM_ID = "_id";
    public static final String DYNAMIC_ITEM_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
    public static final String DYNAMIC_ITEM_EXTERNAL_ID = "external_id";
    public static final String DYNAMIC_ITEM_EXTERNAL_ID_OPTIONS = "TEXT NOT NULL";
    public static final String DYNAMIC_ITEM_OBJ = "object";
    public static final String DYNAMIC_ITEM_OBJ_OPTIONS = "BLOB NOT NULL";
    /**
     * The dynamic item table is named item, so SQL must use this constant rather than a name built
     * from the prefix.
     */
    public static final String DYNAMIC_ITEM = "item";
    public static final String DYNAMIC_ITEM_CATEGORY = "category";
    public static final String DYNAMIC_ITEM_CATEGORY_OPTIONS = "TEXT NOT NULL";

    /**
     * The unique constraint applies only within this table, so the same external_id may also
     * appear in the POI table.
     */
    public static final String DYNAMIC_ITEM_CREATE =
            "CREATE TABLE " + DYNAMIC_ITEM + "(" + DYNAMIC_ITEM_ID + " "
                    + DYNAMIC_ITEM_ID_OPTIONS + ","
                    + DYNAMIC_ITEM_EXTERNAL_ID + " "
                    + DYNAMIC_ITEM_EXTERNAL_ID_OPTIONS + ","
                    + DYNAMIC_ITEM_CATEGORY + " "
                    + DYNAMIC_ITEM_CATEGORY_OPTIONS + ","
                    + DYNAMIC_ITEM_OBJ + " "
                    + DYNAMIC_ITEM_OBJ_OPTIONS + ", UNIQUE ("
                    + DYNAMIC_ITEM_EXTERNAL_ID + ")"
                    + ");";

    public static final String DYNAMIC_ITEM_DROP =
            "DROP TABLE IF EXISTS " + DYNAMIC_ITEM;

    /**
     * _________________________________________________________________________
     * uploading data
     */

    public static final String UPLOAD_ID = "_id";
    /**
     * The upload table has no external_id and no UNIQUE clause, so identical objects can be stored
     * as separate rows told apart only by _id.
     */
    public static final String UPLOAD_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
    public static final String UPLOAD_OBJ = "object";
    public static final String UPLOAD_OBJ_OPTIONS = "BLOB NOT NULL";
    public static final String UPLOAD_STATUS = "status";
    /**
     * The schema puts no range on status; NOT NULL only forces every upload row to carry some
     * integer.
     */
    public static final String UPLOAD_STATUS_OPTIONS = "INTEGER NOT NULL";
    public static final String UPLOAD = "upload_data";

    /**
     * Concatenates to CREATE TABLE upload_data(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT
     * NULL,object BLOB NOT NULL,status INTEGER NOT NULL);
     */
    public static final String UPLOAD_CREATE =
            "CREATE TABLE " + UPLOAD + "(" + UPLOAD_ID + " "
                    + UPLOAD_ID_OPTIONS + ","
                    + UPLOAD_OBJ + " "
                    + UPLOAD_OBJ_OPTIONS + ","
                    + UPLOAD_STATUS + " "
                    + UPLOAD_STATUS_OPTIONS
                    + ");";

    /**
     * Dropping this table on upgrade discards every row it still holds.
     */
    public static final String UPLOAD_DROP =
            "DROP TABLE IF EXISTS " + UPLOAD;
}
