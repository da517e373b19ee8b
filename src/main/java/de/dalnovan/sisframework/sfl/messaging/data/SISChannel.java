package de.dalnovan.sisframework.sfl.messaging.data;

import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.data.SISLocatedText;

import java.io.Serializable;

/**
 * 
 * A SISChannel instance represents a channel on which messages are transmitted.
 * It has an ID, a name and an optional icon.
 *
 */
public class SISChannel implements Serializable {

	private static final long serialVersionUID = 8531634346896713474L;

	@SerializedName("id")
	private String mId;

	@SerializedName("name")
	private SISLocatedText mName;
	
	@SerializedName("icon")
	private String mIcon; 	//URI pointing to an icon (i.e. image)
	
	/**
	 * No-argument constructor used when Gson builds instances. Other code creates channels through
	 * createSISChannel.
	 */
	protected SISChannel() {
		
	}
	
	/**
	 * Stores the arguments as given, and any of them may be null. The parsers skip a channel whose
	 * icon is null.
	 */
	public static SISChannel createSISChannel(String id, SISLocatedText name, String icon) {
		SISChannel sisChannel = new SISChannel();
		sisChannel.mId = id;
		sisChannel.mName = name;
		sisChannel.mIcon = icon;
		return sisChannel;
	}
	
	/**
	 * @return The channel ID.
	 */
	public String getId() {
		return mId;
	}
	
	/**
	 * @return The channel name.
	 */
	public SISLocatedText getName() {
		return mName;
	}
	
	/**
	 * @return The URI of the channel's icon.
	 */
	public String getIcon() {
		return mIcon;
	}
}
