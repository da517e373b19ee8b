package de.dalnovan.sisframework.sfl.messaging.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * A SISDeletionsInfo instance models the content of a data object used for identifying messages and/or channels that are marked as 
 * deleted or are to be discarded.
 *
 */
public class SISDeletionsInfo implements Serializable {

	private static final long serialVersionUID = -2416548967238109164L;
	
	/**
	 * SISLocationBasedMessageDataType does not read these message IDs. Only a non-empty channels
	 * list leads to a trigger there.
	 */
	@SerializedName("messages")
	private List<String> mMessages;	//message identifiers
	
	@SerializedName("channels")
	private List<String> mChannels;	//channel identifiers

	/**
	 * @return A list of message IDs. This list may be <tt>null</tt>.
	 */
	public List<String> getMessages() {
		return mMessages;
	}

	/**
	 * @return A list of channel IDs. This list may be <tt>null</tt>.
	 */
	public List<String> getChannels() {
		return mChannels;
	}
	
}
