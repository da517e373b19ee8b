/*
 * Team session description from the schedule JSON: id, schedule string, recording QoS and zones.
 * Equality and hashing rest on the id alone.
 */
package de.dalnovan.sisframework.sfl.command.data;

import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.gpl.sensormanager.SISZone;
import de.dalnovan.sisframework.utils.SISScheduleUtils;

import java.io.Serializable;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;

@SuppressWarnings("WeakerAccess")
public class SISTeamSession implements Serializable {

    private static final long serialVersionUID = -7249204947470173958L;


    @SerializedName("id")
    private String mId;

    @SerializedName("schedule")
    private String mSchedule;

    @SerializedName("recordingQos")
    private SISRecordingQoS mSISRecordingQoS;

    @SerializedName("zones")
    private List<SISZone> mZones;

    public String getId() { return mId; }

    public SISRecordingQoS getRecordingQoS() { return mSISRecordingQoS; }

    public List<SISZone> getZones() { return mZones; }

    public String getSchedule() { return mSchedule; }

    /**
     * Builds a new Calendar from the schedule string with SISScheduleUtils on each call; nothing
     * is cached.
     */
    public Calendar getCalendar() {
        return SISScheduleUtils.createCalendar(mSchedule);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only mId, matching equals: two sessions with the same id but different zones are
        // equal and hash alike. A null id hashes to 31.
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires the exact same class, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass()) return false;

        SISTeamSession other = (SISTeamSession) obj;
        if (mId == null) {
            if (other.mId != null) return false;
        } else if (!mId.equals(other.mId)) return false;

        return true;
    }

}
