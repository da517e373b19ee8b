package de.dalnovan.sisframework.sfl.messaging.data;

import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.gpl.sensormanager.SISZone;
import de.dalnovan.sisframework.utils.SISScheduleUtils;

import java.io.Serializable;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;

/**
 * 
 * A SISLocationBasedMessage instance models a Location-Based Message.
 *
 */
public class SISLocationBasedMessage extends SISMessage implements Serializable {

	private static final long serialVersionUID = 7334350843366599709L;
	
	@SerializedName("zones")
	private List<SISZone> mZones;		//zones valid for this message 
	
	@SerializedName("schedule")
	private String mSchedule;			//iCalendar string valid for this message
	
	private Boolean mIsHit; 			


	/**
	 * @return The list of {@link SISZone} objects associated with this message. This list may be <tt>null</tt>.
	 */
	public List<SISZone> getZones() {
		return mZones;
	}

	/**
	 * @return The iCalendar string describing when this message is valid. This value may be <tt>null</tt>.
	 */
	public String getSchedule() {
		return mSchedule; 
	}
	
	/**
	 * Builds a new Calendar from the schedule string on every call. Nothing is cached.
	 */
	public Calendar getCalendar() {
        return SISScheduleUtils.createCalendar(mSchedule);
	}

	/**
	 * @param isHit The new status
	 */
	public void setHitStatus(Boolean isHit) {
		mIsHit = isHit;
	}	

	/**
	 * @return A boolean value which indicates whether this LBM was hit. This value may be <tt>null</tt>.
	 */
	public Boolean isHit() {
		return mIsHit;
	}

}
