/*
 * Gson root of a team schedule message; the list is null when the JSON lacks the sessions key.
 */
package de.dalnovan.sisframework.sfl.command.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SISTeamScheduleData {

    @SerializedName("sessions")
    private List<SISTeamSession> mSessions;

    public List<SISTeamSession> getSessions() {
        return mSessions;
    }
}
