package de.dalnovan.sisframework.sfl.messaging.data;

import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.data.SISImage;
import de.dalnovan.sisframework.data.SISLocatedText;
import de.dalnovan.sisframework.data.SISUri;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * A SISMessage represents a message/info. It can be Broadcast or Location Based. 
 */
public class SISMessage implements Serializable {
	
	private static final long serialVersionUID = 9123220730378017088L;

	@SerializedName("channel")
	private String mChannelId;
	
	@SerializedName("createdOn")
	private String mCreatedOn;
	
	@SerializedName("id")
	private String mId;
	
	@SerializedName("images")
	private List<SISImage> mImages;
	
	private Boolean mRead; 
	
	@SerializedName("sentOn")
	private String mSentOn;
	
	@SerializedName("text")
	private SISLocatedText mText;
	
	@SerializedName("title")
	private SISLocatedText mTitle;
	
	@SerializedName("uri")
	private SISUri mUri;
	
	/**
	 * @return The illustrating picture(s) of the message. This list may be <tt>null</tt>.
	 */
	public List<SISImage> getImages() {
		return mImages;
	}
	
	/**
	 * @return The message ID.
	 */
	public String getId() {
		return mId;
	}
	
	/**
	 * @return The message title.
	 */
	public SISLocatedText getTitle() {
		return mTitle;
	}
	
	/**
	 * @return The message creation time, given in ISO8601 format.
	 */
	public String getCreatedOn() {
		return mCreatedOn;
	}
	
	/**
	 * @return The message sent time, given in ISO8601 format.
	 */
	public String getSentOn() {
		return mSentOn;
	}
	
	/**
	 * @return The message text.
	 */
	public SISLocatedText getText() {
		return mText;
	}

	/**
	 * @return The support content URI.
	 */
	public SISUri getUri() {
		return mUri;
	}
	
	/**
	 * @return The ID of the channel on which this message is transmitted.
	 */
	public String getChannelId() {
		return mChannelId;
	}

	/**
	 * @param read The new status
	 */
	public void setReadStatus(Boolean read) {
		mRead = read;
	}	

	/**
	 * @return A boolean value which indicates whether this message was read. This value may be <tt>null</tt>.
	 */
	public Boolean isRead() {
		return mRead;
	}
	
	/**
	 * Hashes only mId to match equals. Messages with the same ID fall into one set or map entry
	 * even if their text differs, and a null ID hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used rather than instanceof, so a broadcast and a location-based message
		// with the same ID are never equal.
		if (getClass() != obj.getClass())
			return false;
		
		SISMessage other = (SISMessage) obj;
		
		// Two messages that both have a null ID compare as equal.
		if (mId == null) {
			if (other.mId != null)
				return false;
		} else if (!mId.equals(other.mId)) {
			return false;
		}
		return true;
	}

	/**
	 * @return The creation date as <tt>Date</tt> object, or <tt>null</tt> if missing or not parsable.
	 */
	public Date getCreatedOnAsDate() {
		if (mCreatedOn != null) {
			// A new formatter is made on each call, so no SimpleDateFormat state is shared between
			// threads. Seconds are required, and fractional seconds make parsing fail. For
			// example, 12:30:00+0100 parses to 11:30 UTC. A parse failure prints the stack trace
			// and returns null.
			SimpleDateFormat dfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
			try {
				return dfSource.parse(mCreatedOn);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * @return The sending date as <tt>Date</tt> object, or <tt>null</tt> if missing or not parsable.
	 */
	public Date getSentOnAsDate() {
		if (mSentOn != null) {
			// Same pattern and failure handling as getCreatedOnAsDate.
			SimpleDateFormat dfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
			try {
				return dfSource.parse(mSentOn);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
