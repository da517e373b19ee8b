package de.dalnovan.sisframework.sfl.messaging.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * A SISLocationBasedMessageData instance models the content of a data object containing Location-Based Messages.
 *
 */
public class SISLocationBasedMessageData extends SISMessageData implements Serializable {

	private static final long serialVersionUID = 6742508478602175086L;

	@SerializedName("messages")
	private List<SISLocationBasedMessage> mMessages;

	/**
	 * Unlike broadcast data, deletions come as a nested object holding message and channel ID
	 * lists. The object itself may be null.
	 */
	@SerializedName("deletions")
	private SISDeletionsInfo mDeletionsInfo;

	/**
	 * @return A list of {@link SISLocationBasedMessage} instances. This list may be <tt>null</tt>.
	 */
	public List<SISLocationBasedMessage> getMessages() {
		return mMessages;
	}

	/**
	 * @return Deletions Information.
	 * 			See {@link SISDeletionsInfo}.
	 */
	public SISDeletionsInfo getDeletions() {
		return mDeletionsInfo;
	}
	
}
