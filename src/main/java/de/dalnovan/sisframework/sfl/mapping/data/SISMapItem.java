/*
 * Base for the map items Gson reads from JSON, holding the fields that POIs, routes and zones
 * share: id, category id, localized title and description, images, link and a schedule string.
 * Subclasses add their own geometry.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.data.SISImage;
import de.dalnovan.sisframework.data.SISLocatedText;
import de.dalnovan.sisframework.data.SISUri;
import de.dalnovan.sisframework.utils.SISScheduleUtils;

import java.io.Serializable;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;

public class SISMapItem implements Serializable{
	
	private static final long serialVersionUID = -8148192209091423480L;

	@SerializedName("id")
	private String mId;
	
	@SerializedName("category")
	private String mCategory;
	
	@SerializedName("schedule")
	private String mSchedule;
	
	@SerializedName("images")
	private List<SISImage> mImages;
	
	@SerializedName("title")
	private SISLocatedText mTitle;
	
	@SerializedName("description")
	private SISLocatedText mDescription;
	
	@SerializedName("uri")
	private SISUri mUri;
	
	public String getId() {
		return mId;
	}
	
	/**
	 * Returns the category reference as a plain string, not a SISCategory object.
	 */
	public String getCategoryId() {
		return mCategory;
	}
	
	public List<SISImage> getImages() {
		return mImages;
	}
	
	public SISLocatedText getTitle() {
		return mTitle;
	}
	
	public SISLocatedText getDescription() {
		return mDescription;
	}
	
	public SISUri getUri() {
		return mUri;
	}
	
	public String getSchedule() {
		return mSchedule;
	}

	/**
	 * Builds a new Calendar from the schedule string through SISScheduleUtils on every call; the
	 * result is not cached.
	 */
	public Calendar getCalendar() {
		return SISScheduleUtils.createCalendar(mSchedule);
	}
}
