/*
 * Defines the table names, column names, column type clauses and ready-made SQL statements for the
 * messaging SQLite database. Each CREATE statement joins a column name with its matching options
 * constant, so a column's type or constraint is changed in the options constant and not in the
 * statement. There are four tables: channels, broadcast messages, location based messages and
 * zones, where each zone row points at a location message row through lbm_id.
 * SISMessagingSFLModuleDB runs the create statements and the trigger in onCreate, and on upgrade
 * it drops and re-creates only the channels table.
 */
package de.dalnovan.sisframework.sfl.messaging;

/**
 * <p>
 * Data model class interface for <tt> Messaging</tt> DB. It has definitions of data
 * table names, column names and other stuff in the DB.
 * </p>
 */
class SISMessagingSFLModuleDBModel {

	/**
	 * Name of the trigger built in CREATE_LBM_DELETE_TRIGGER. It fires before each delete on
	 * location_messages and removes the zone rows whose lbm_id equals the deleted row's _id, so
	 * deleting a message also deletes its zones.
	 */
	private static final String LBM_DELETE_TRIGGER = "lbm_delete_trigger";
	/* Channels table and it fields */
	public static final String CHANNELS = "channels";
	/**
	 * Local autoincrement row key, kept apart from the server-side external_id.
	 */
	public static final String CHANNELS_ID = "_id";
	/**
	 * CHANNELS_CREATE puts a UNIQUE constraint on this column, so a plain insert of a second
	 * channel with the same external id fails.
	 */
	public static final String CHANNELS_EXTERNAL_ID = "external_id";
	public static final String CHANNELS_NAME = "name";
	public static final String CHANNELS_ICON = "icon";

	/* Broadcast Messages table and it fields */
	public static final String BROADCAST_MESSAGES = "broadcast_messages";
	public static final String BROADCAST_MESSAGES_ID = "_id";
	/**
	 * Carries the UNIQUE constraint in BROADCAST_MESSAGES_CREATE, so each broadcast message
	 * appears at most once per external id.
	 */
	public static final String BROADCAST_MESSAGES_EXTERNAL_ID = "external_id";
	/**
	 * Declared INTEGER NOT NULL, so it holds a numeric channel value rather than the channel's
	 * TEXT external id.
	 */
	public static final String BROADCAST_MESSAGES_CHANNEL = "channel";
	/**
	 * SQLite has no boolean type, so the read state is kept in an INTEGER NOT NULL column.
	 */
	public static final String BROADCAST_MESSAGES_READ = "read";
	/**
	 * The whole message is stored in a single BLOB column next to the indexed fields.
	 */
	public static final String BROADCAST_MESSAGES_OBJECT = "object";

	/* Location Messages table and it fields */
	public static final String LOCATION_MESSAGES = "location_messages";
	public static final String LOCATION_MESSAGES_ID = "_id";
	/**
	 * Carries the UNIQUE constraint in LOCATION_MESSAGES_CREATE.
	 */
	public static final String LOCATION_MESSAGES_EXTERNAL_ID = "external_id";
	public static final String LOCATION_MESSAGES_CHANNEL = "channel";
	public static final String LOCATION_MESSAGES_READ = "read";
	/**
	 * Declared INTEGER NOT NULL like read, so every insert has to give it a value.
	 */
	public static final String LOCATION_MESSAGES_HIT = "hit";
	public static final String LOCATION_MESSAGES_OBJECT = "object";

	/* ZONES table and its fields */
	public static final String ZONES = "zones";
	/**
	 * Zone rows get their own autoincrement key and are tied to a message only through lbm_id.
	 */
	public static final String ZONES_ID = "_id";
	/**
	 * All four bounds share ZONES_EXTREMEPOINT_OPTIONS, so each is stored as REAL NOT NULL.
	 */
	public static final String ZONES_NORTH = "north";
	public static final String ZONES_EAST = "east";
	public static final String ZONES_SOUTH = "south";
	public static final String ZONES_WEST = "west";
	/**
	 * Refers to location_messages._id, the local row key, not to its external_id. The delete
	 * trigger matches on this column.
	 */
	public static final String ZONES_LBM_ID = "lbm_id";

    
    /* CHANNELS options */
    public static final String CHANNELS_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
	public static final String CHANNELS_EXTERNAL_ID_OPTIONS = "TEXT NOT NULL";
	/**
	 * The channel name is declared BLOB, while the external id is TEXT.
	 */
	public static final String CHANNELS_NAME_OPTIONS = "BLOB NOT NULL";
	public static final String CHANNELS_ICON_OPTIONS = "TEXT";
	
	/* BROADCAST_MESSAGES options */
	public static final String BROADCAST_MESSAGES_ID_OPTIONS =  "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
	public static final String BROADCAST_MESSAGES_EXTERNAL_ID_OPTIONS = "TEXT NOT NULL";
	public static final String BROADCAST_MESSAGES_CHANNEL_OPTIONS = "INTEGER NOT NULL";
	public static final String BROADCAST_MESSAGES_READ_OPTIONS = "INTEGER NOT NULL";
	public static final String BROADCAST_MESSAGES_OBJECT_OPTIONS = "BLOB NOT NULL";


	/* LOCATION_MESSAGES options */
	public static final String LOCATION_MESSAGES_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
	public static final String LOCATION_MESSAGES_EXTERNAL_ID_OPTIONS = "TEXT NOT NULL";
	public static final String LOCATION_MESSAGES_CHANNEL_OPTIONS = "INTEGER NOT NULL";
	public static final String LOCATION_MESSAGES_READ_OPTIONS = "INTEGER NOT NULL";
	public static final String LOCATION_MESSAGES_HIT_OPTIONS = "INTEGER NOT NULL";
	public static final String LOCATION_MESSAGES_OBJECT_OPTIONS = "BLOB NOT NULL";

	/* ZONES options */
	public static final String ZONES_ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
	public static final String ZONES_LBM_ID_OPTIONS = "INTEGER NOT NULL";
	/**
	 * Column options shared by the north, east, south and west columns.
	 */
	public static final String ZONES_EXTREMEPOINT_OPTIONS = "REAL NOT NULL";

	 /**
	  * File name of the database.
	  */
	 public static final String DB_NAME = "de.dalnovan.sisframework.sfl.messaging.db";

	/* CHANGE THIS NUMBER WHENEVER THE MODEL IS MODIFIED! */
	public static final int DB_VERSION = 7;

	/**
	 * SQL statements to drop the tables.
	 */
	public static final String CHANNELS_DROP = "DROP TABLE IF EXISTS " + CHANNELS;
	/**
	 * IF EXISTS lets these statements run without error when the table is missing. onUpgrade runs
	 * CHANNELS_DROP and then CHANNELS_CREATE, which empties the channels table.
	 */
	public static final String BROADCAST_MESSAGES_DROP = "DROP TABLE IF EXISTS " + BROADCAST_MESSAGES;
	public static final String LOCATION_MESSAGES_DROP = "DROP TABLE IF EXISTS " + LOCATION_MESSAGES;
	public static final String ZONES_DROP = "DROP TABLE IF EXISTS " + ZONES;

	/**
	 * Create the data table for channels.
	 */
	public static final String CHANNELS_CREATE = "CREATE TABLE " + CHANNELS + 
			"(" + 
	    	CHANNELS_ID 			+ " " + CHANNELS_ID_OPTIONS 		+ "," + 
	    	CHANNELS_EXTERNAL_ID 	+ " " + CHANNELS_EXTERNAL_ID_OPTIONS+ "," + 
	    	CHANNELS_NAME 			+ " " + CHANNELS_NAME_OPTIONS 		+ "," + 
	    	CHANNELS_ICON 			+ " " + CHANNELS_ICON_OPTIONS 		+ "," +
	    	 " UNIQUE(" + CHANNELS_EXTERNAL_ID + ")" + " );";
	
	/**
	 * Create the data table for broadcast messages.
	 */
	public static final String BROADCAST_MESSAGES_CREATE = "CREATE TABLE " + BROADCAST_MESSAGES + 
			"(" + 
	    	BROADCAST_MESSAGES_ID 				+ " " + BROADCAST_MESSAGES_ID_OPTIONS 			+ "," + 
	    	BROADCAST_MESSAGES_EXTERNAL_ID 		+ " " + BROADCAST_MESSAGES_EXTERNAL_ID_OPTIONS  + "," + 
	    	BROADCAST_MESSAGES_CHANNEL 			+ " " + BROADCAST_MESSAGES_CHANNEL_OPTIONS  		+ "," + 
	    	BROADCAST_MESSAGES_READ 			+ " " + BROADCAST_MESSAGES_READ_OPTIONS 			+ "," +
	    	BROADCAST_MESSAGES_OBJECT 			+ " " + BROADCAST_MESSAGES_OBJECT_OPTIONS 		+ "," +
	    	 " UNIQUE(" + BROADCAST_MESSAGES_EXTERNAL_ID + ")" + " );";
	
	/**
	 * Create the data table for location messages.
	 */
	public static final String LOCATION_MESSAGES_CREATE = "CREATE TABLE " + LOCATION_MESSAGES + 
			"(" + 
	    	LOCATION_MESSAGES_ID 			+ " " + LOCATION_MESSAGES_ID_OPTIONS 		+ "," + 
	    	LOCATION_MESSAGES_EXTERNAL_ID 	+ " " + LOCATION_MESSAGES_EXTERNAL_ID_OPTIONS  + "," + 
	    	LOCATION_MESSAGES_CHANNEL 		+ " " + LOCATION_MESSAGES_CHANNEL_OPTIONS  		+ "," + 
	    	LOCATION_MESSAGES_READ 			+ " " + LOCATION_MESSAGES_READ_OPTIONS 			+ "," +
	    	LOCATION_MESSAGES_HIT 			+ " " + LOCATION_MESSAGES_HIT_OPTIONS 			+ "," +
	    	LOCATION_MESSAGES_OBJECT 		+ " " + LOCATION_MESSAGES_OBJECT_OPTIONS 		+ "," +
	    	 " UNIQUE(" + LOCATION_MESSAGES_EXTERNAL_ID + ")" + " );";
	
	/**
	 * Create the data table for ZONES.
	 */
	public static final String ZONES_CREATE = "CREATE TABLE " + ZONES + 
			"(" + 
	    	ZONES_ID 		+ " " + ZONES_ID_OPTIONS 			+ "," + 
	    	ZONES_NORTH 	+ " " + ZONES_EXTREMEPOINT_OPTIONS  + "," + 
	    	ZONES_EAST 		+ " " + ZONES_EXTREMEPOINT_OPTIONS  + "," + 
	    	ZONES_SOUTH 	+ " " + ZONES_EXTREMEPOINT_OPTIONS  + "," + 
	    	ZONES_WEST 		+ " " + ZONES_EXTREMEPOINT_OPTIONS  + "," + 
	    	ZONES_LBM_ID 	+ " " + ZONES_LBM_ID_OPTIONS 		+ "," + 
	    	"FOREIGN KEY(" + ZONES_LBM_ID + ")" + " REFERENCES " + LOCATION_MESSAGES + "(" + LOCATION_MESSAGES_ID + ")" + ");";
	
	/**
	 * Create trigger on lbm table to delete foreign keys in table's zones
	 */
	public static final String CREATE_LBM_DELETE_TRIGGER = "CREATE TRIGGER "+LBM_DELETE_TRIGGER+" " +
			"BEFORE DELETE ON "+LOCATION_MESSAGES+" " +
			"BEGIN " +
			"DELETE FROM "+ZONES+" WHERE OLD._id = "+ZONES_LBM_ID+"; END;";
	

}
