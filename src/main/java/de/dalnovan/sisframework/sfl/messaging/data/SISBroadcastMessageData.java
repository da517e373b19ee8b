package de.dalnovan.sisframework.sfl.messaging.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * A SISBroadcastMessageData instance models the content of a data object containing Broadcast Messages.
 *
 */
public class SISBroadcastMessageData extends SISMessageData implements Serializable {

	private static final long serialVersionUID = 2708625322562137920L;

	@SerializedName("messages")
	private List<SISBroadcastMessage> mMessages;

	/**
	 * The parser only checks whether this list is empty. A non-empty list adds one
	 * channel-deletion trigger, however many IDs it holds.
	 */
	@SerializedName("channelDeletions")
	private List<String> mChannelDeletions;

	/**
	 * @return A list of {@link SISBroadcastMessage} instances. This list may be <tt>null</tt>.
	 */
	public List<SISBroadcastMessage> getMessages() {
		return mMessages;
	}

	/**
	 * @return A list of the IDs of channels that have been deleted. This list may be <tt>null</tt>.
	 */
	public List<String> getChannelDeletions() {
		return mChannelDeletions;
	}
	
}
