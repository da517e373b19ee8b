package de.dalnovan.sisframework.sfl.messaging.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * A SISMessageData instance models the content of a data object containing Location-Based Messages or Broadcast Messages.
 *
 */
public class SISMessageData implements Serializable {

	private static final long serialVersionUID = -5493740251621562085L;
	
	/**
	 * Both message data kinds share this list. Each parser adds every non-null channel icon from
	 * it to the download list.
	 */
	@SerializedName("channels")
	private List<SISChannel> mChannels;

	/**
	 * @return The list of {@link SISChannel} objects transmitted. This list may be <tt>null</tt>.
	 */
	public List<SISChannel> getChannels() {
		return mChannels;
	}
	
}
