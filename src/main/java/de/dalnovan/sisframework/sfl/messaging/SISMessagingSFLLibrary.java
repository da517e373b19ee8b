package de.dalnovan.sisframework.sfl.messaging;

import android.content.Context;

import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.LibraryType;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.messaging.data.SISBroadcastMessage;
import de.dalnovan.sisframework.sfl.messaging.data.SISBroadcastMessageDataType;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;
import de.dalnovan.sisframework.sfl.messaging.data.SISLocationBasedMessage;
import de.dalnovan.sisframework.sfl.messaging.data.SISLocationBasedMessageDataType;
import de.dalnovan.sisframework.sfl.messaging.data.SISMessage;

import java.util.List;

/**
 * Public entry point of the messaging library. Callers get the concrete implementation through
 * getInstance and use only the abstract API declared here. The constructor registers every
 * instance with the library logger, so each subclass instance is logged under this library.
 */
public abstract class SISMessagingSFLLibrary extends LibraryInterface {

	/**
	 * Fixed name returned by getName. Code that looks libraries up by name depends on this exact
	 * value, so changing it changes the library's identity.
	 */
	private static final String NAME = "messaging";
	/**
	 * Every instance reports the SFL library type through getLibraryType.
	 */
	private static final LibraryType LIBRARY_TYPE = LibraryType.SFL;

	
	/**
	 * Created once when the class loads and shared by all callers. The getters hand out this same
	 * object every time, so any state it holds is visible to all users.
	 */
	private static final SISBroadcastMessageDataType mBroadcastMessageDataType = new SISBroadcastMessageDataType();
	/**
	 * Shared like the broadcast data type above. One instance per class load, returned unchanged
	 * by getSISLocationBasedMessageDataType.
	 */
	private static final SISLocationBasedMessageDataType mLocationBasedMessageDataType = new SISLocationBasedMessageDataType();
        
	/**
	 * ALWAYS_OFF stops tracking even when location based messages are enabled. The other two modes
	 * track only while they are enabled. ACTIVE_UPON_PUSH starts tracking only after an incoming
	 * push.
	 */
	public enum BackgroundLocationTrackingMode {
		/**
		 * Reordering these constants changes their ordinal values. Keep the order if ordinals are
		 * ever stored or compared.
		 */
		ALWAYS_ON, ALWAYS_OFF, ACTIVE_UPON_PUSH
	}
	
	
	// -------------------------------------------------------------------------------------------------------------------
	// Static Methods
	// -------------------------------------------------------------------------------------------------------------------
	public static synchronized SISMessagingSFLLibrary getInstance(Context context)
	{
		// Creating or reusing the instance is left to SISMessagingSFLLibraryImpl. The synchronized
		// modifier serializes concurrent callers on this class's lock, so two threads cannot enter
		// the factory at the same time through this method.
		return SISMessagingSFLLibraryImpl.getInstance(context);
	}

	/**
	 * Always returns the same static instance; no new object is created per call.
	 */
	public static SISBroadcastMessageDataType getSISBroadcastMessageDataType(){
            return mBroadcastMessageDataType;
	}
	
	/**
	 * Always returns the same static instance; no new object is created per call.
	 */
	public static SISLocationBasedMessageDataType getSISLocationBasedMessageDataType(){
            return mLocationBasedMessageDataType;
	}
	
	/**
	 * Protected constructor for this abstract class.
	 */
	protected SISMessagingSFLLibrary()
	{
                // Register this library instance with the logger.
		SISLog.registerLibraryLogger(this);
	}

	/**
	 * Identifies this library to the framework by the constant NAME, the same for every instance
	 * and subclass.
	 */
	@Override
	public String getName()
	{
		return NAME;
	}
	
	
	/**
	 * Returns the library type to which this library belongs to.
	 */
	@Override
	public  LibraryType getLibraryType()
	{
		// Always SFL, whatever the concrete subclass.
		return LIBRARY_TYPE;
	}
	

	// -------------------------------------------------------------------------------------------------------------------
	// Abstract Methods
	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Initializes the current library. This method should be called before any method of the current library is called.
	 * @return the resulting status of the initialization.
	 */
	public abstract SISStatus initialize();
	
	/**
	 * Changes the location tracking mode of background location tracking for this library.
	 * The optional sensing strength will be used a default. Otherwise NETWORK will be used.<br/>
	 * <br/>
	 * ALWAYS_ON 		tracks location in background, according to optional parameters or defaults, if an only if location based messages are enabled<br/>
	 * ALWAYS_OFF 		stops location tracking, even if location based messages are enabled<br/>
	 * ACTIVE_UPON_PUSH starts location tracking only after an incoming push, according to optional parameters or defaults, if an only if location based messages are enabled<br/>
	 *   
	 * @param mode
	 */
	public abstract void setBackgroundLocationTracking(BackgroundLocationTrackingMode mode);
	
	/**
	 * Changes the location tracking mode of background location tracking for this library.
	 *  The optional sensing strength will be used a default. Otherwise NETWORK will be used.<br/>
	 * <br/>
	 * ALWAYS_ON 		tracks location in background, according to optional parameters or defaults, if an only if location based messages are enabled<br/>
	 * ALWAYS_OFF 		stops location tracking, even if location based messages are enabled<br/>
	 * ACTIVE_UPON_PUSH starts location tracking only after an incoming push, according to optional parameters or defaults, if an only if location based messages are enabled<br/>
	 * 
	 * @param mode
	 */
	public abstract void setBackgroundLocationTracking(BackgroundLocationTrackingMode mode, SISSensorManagerSensingModality sensingStrength);
	
	/**
	 * Changes the location tracking mode of background location tracking for this library.
	 * The optional sensing strength will be used a default. Otherwise NETWORK will be used.<br/>
	 * <br/>
	 * ALWAYS_ON 		tracks location in background, according to optional parameters or defaults, if an only if location based messages are enabled<br/>
	 * ALWAYS_OFF 		stops location tracking, even if location based messages are enabled<br/>
	 * ACTIVE_UPON_PUSH starts location tracking only after an incoming push, according to optional parameters or defaults, if an only if location based messages are enabled<br/>
	 * 
	 * @param mode
	 */
	public abstract void setBackgroundLocationTracking(BackgroundLocationTrackingMode mode, SISSensorManagerSensingModality sensingStrength, int timerIntervalInSeconds);

	/**
	 * Returns the status of location-based messages
	 * @return
	 */
	public abstract boolean areLocationBasedMessagesEnabled();
	
	/**
	 * Returns all {@link SISChannel} from device.
	 * 
	 * @return
	 */
	public abstract List<SISChannel> getSISChannels();


	/**
	 * Returns every message of the specified channels 
	 * 
	 * @return
	 */
	public abstract List<SISMessage> getAllMessagesForMessageChannel(SISChannel channel);
	
	/**
	 * Returns all broadcast messages. This also includes deleted and hidden ones (if any)
	 * 
	 * @return
	 */
	public abstract List<SISBroadcastMessage> getAllBroadcastMessages();
	
	/************************************************************************************************************
	 **************************************************DEBUG METHODS*********************************************
	 ************************************************************************************************************/	
	
	/**
	 * Returns all debug {@link SISChannel} from device.
	 * 
	 * @return
	 */
	public abstract List<SISChannel> getSISChannelsDebug();

	/**
	 *  
	 *  Debug method
	 *  
	 * @return
	 */
	public abstract List<SISBroadcastMessage> getAllBroadcastMessagesDebug();
	
	
	/************************************************************************************************************
	 ********************************************END DEBUG METHODS***********************************************
	 ************************************************************************************************************/	
	
	/**
	 * Returns the total unread count
	 * 
	 * @return
	 */
	public abstract int getTotalUnreadCount();
	
	/**
	 * Returns the total unread count  for specified channel
	 * 
	 * @return
	 */
	public abstract int getTotalUnreadCountForMessageChannel(SISChannel channel);
	
	/**
	 * Returns the global broadcast unread count
	 * 
	 * @return
	 */
	public abstract int getBroadcastUnreadCount();
	
	/**
	 * Returns the global broadcast unread count for selected channel
	 * 
	 * @return
	 */
	public abstract int getBroadcastUnreadCountForMessageChannel(SISChannel channel);
	
        
	/**
	 * Returns all non read broadcast messages. This also includes deleted and hidden ones (if any)
	 * 
	 * @return
	 */
	public abstract List<SISBroadcastMessage> getAllUnreadBroadcastMessages();
	
	/**
	 * Returns broadcast messages for selected channel. This also includes deleted and hidden ones (if any)
	 * 
	 * @param channel
	 * @return
	 */
	public abstract List<SISBroadcastMessage> getAllBroadcastMessagesForMessageChannel(SISChannel channel);
	
	/************************************************************************************************************
	 **************************************************DEBUG METHODS*********************************************
	 ************************************************************************************************************/

	/**
	 *  Debug method
	 * 
	 * @param channel
	 * @return
	 */
	public abstract List<SISBroadcastMessage> getAllBroadcastMessagesForMessageChannelDebug(SISChannel channel);
	
	/************************************************************************************************************
	 ********************************************END DEBUG METHODS***********************************************
	 ************************************************************************************************************/
	
	/**
	 * Get a single {@link SISBroadcastMessage} message without filtering for hit/read/delete. 
	 * 
	 * @param externalId
	 * @return
	 */
	public abstract SISBroadcastMessage getBroadcastMessage(String externalId);
	
	
	/**
	 * Marks a message as read
	 * 
	 * @param message
	 * @return
	 */
	public abstract boolean markMessageAsRead(SISMessage message);
	
	
	/**
	 * Marks a message as deleted (aka hidden)
	 * 
	 * @param message
	 * @return
	 */
	public abstract boolean removeMessage(SISMessage message);
	
	/**
	 * Get a list of all {@link SISLocationBasedMessage} which are active at current date.
	 * it will also be used in background geofencing to check if there are any messages in current area.
	 * 
	 */
	public abstract List<SISLocationBasedMessage> getAllLocationBasedMessages();
        
        /**
	 * Get a list of all unread {@link SISLocationBasedMessage} which are active at current date.
	 * 
	 */
	public abstract List<SISLocationBasedMessage> getAllUnreadLocationBasedMessages();
	
	/**
	 * Get a location based message from the list without filtering for hit/read/delete
	 * 
	 * @return
	 */
	public abstract SISLocationBasedMessage getLocationBasedMessage(String externalId);
	
	/**
	 * Returns the location based unread count for selected channel
	 * 
	 * @return
	 */
	public abstract int getLocationBasedUnreadCountForMessageChannel(SISChannel channel);
	
	/**
	 * Returns the global location based unread count
	 * 
	 * @return
	 */
	public abstract int getLocationBasedUnreadCount();
	
	/**
	 * Returns all location based messages for selected channel. This also includes deleted and hidden ones (if any)
	 * 
	 * @param channel
	 * @return
	 */
	public abstract List<SISLocationBasedMessage> getAllLocationBasedMessagesForMessageChannel(SISChannel channel);
/**
	 * Returns all location based messages. This also includes deleted and hidden ones (if any)
	 * 
	 * @return
	 */
	public abstract List<SISLocationBasedMessage> getAllLocationBasedMessagesDebug();
        
        	/**
	 * Returns location based messages for selected channel. This also includes deleted and hidden ones (if any)
	 * 
	 * @param channel
	 * @return
	 */
	public abstract List<SISLocationBasedMessage> getAllLocationBasedMessagesForMessageChannelDebug(SISChannel channel);
	
	

	/**
	 * Get updates on the messages available on the server remotely. This method will get notified on message notification or when the user returns to the app. 
	 * It will try to connect to the server asynchronously.
	 */
	public abstract void registerOnSISMessagingSFLMessagesListener(OnSISMessagingSFLMessagesListener observer);

	/**
	 * Removes the instance of the listener. The caller should do this when the context is no longer available. 
	 */
	public abstract void unregisterOnSISMessagingSFLMessagesListener(OnSISMessagingSFLMessagesListener observer);

}
