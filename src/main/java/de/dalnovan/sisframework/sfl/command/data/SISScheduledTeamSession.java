/*
 * Pairs a team session with one start and end time. The recording service compares the end against
 * System.currentTimeMillis to schedule its stop, so both times are in epoch milliseconds.
 */
package de.dalnovan.sisframework.sfl.command.data;

import java.io.Serializable;

public class SISScheduledTeamSession implements Serializable {

    private static final long serialVersionUID = -6832577600501087340L;

    private SISTeamSession mSISTeamSession;

    private long mStartTime;

    private long mEndTime;

    public SISScheduledTeamSession(SISTeamSession session, long startTime, long endTime) {
        mSISTeamSession = session;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public SISTeamSession getSISTeamSession() {
        return mSISTeamSession;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }
}
