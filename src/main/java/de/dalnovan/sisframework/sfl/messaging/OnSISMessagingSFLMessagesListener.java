package de.dalnovan.sisframework.sfl.messaging;

import java.util.List;

/**
 * <b>OnSISMessagingSFLMessagesListener</b> is an interface which makes it possible to be notified about available messages on different channels.<br>
 *
 */
public interface OnSISMessagingSFLMessagesListener {
	/**
	 * This method is meant to notify the application about available broadcast messages.
	 */
	void onSISBroadcastMessagesAvailable();
	
	/**
	 * This method is meant to notify the application about available location 
	 * based messages.
	 */
	void onSISLocationBasedMessagesAvailable();
	
	/**
	 * This method will be called if channels were deleted.
	 * @param channelIDs A list with the IDs of the deleted channels.
	 */
	public void onSISMessageChannelsDeleted(List<String> channelIDs);
}
