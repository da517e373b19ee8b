/*
 * Callback contract through which the command library tells registered listeners about team
 * session and recording zone changes, upload state, schedule data and location tracking. The
 * report upload handler calls the report upload and back-off methods from its request result
 * handling.
 */
package de.dalnovan.sisframework.sfl.command;

import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;

/**
 * Listener interface to receive changes from the command library
 * 
 */
public interface OnSISCommandSFLListener {
	
	void onSISTeamRecordingSessionBegan(SISScheduledTeamSession session);
	void onSISTeamRecordingSessionEnded(SISScheduledTeamSession session);
	void onSISReachedTeamRecordingZone(SISScheduledTeamSession session); 
	void onSISLeftTeamRecordingZone(SISScheduledTeamSession session); 
	
	void onSISCommandInfoChanged(Double lastUpload, int bufferSize);
	void onSISCommandUploadSuccess();
	void onSISCommandUploadFailed(); 
	
	void onSISRecordingSessionSensingModalityChanged(SISScheduledTeamSession session, SISSensorManagerSensingModality modality);
	void onNewTeamScheduleData();
	
	void onSISCommandReportUploadSuccess();
	/**
	 * Receives the server response code and reason phrase joined by one space. It is sent when the
	 * report upload response carries an exception.
	 */
	void onSISCommandReportUploadFailed(String errorDescription);
	
	void onSISCommandSessionLocationTrackingChanged(SISTeamSession teamSession, boolean locationTracked);
	void onSISCommandLocationTrackingChanged(boolean locationTracked);
	
	/**
	 * On a failure this is called only once the failure count exceeds the allowed maximum, with
	 * LIMIT or SLOWDOWN. After every success it is called with NORMAL or SPEEDUP, depending on
	 * whether the halved interval falls to the base interval.
	 */
	void onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction action);
}
