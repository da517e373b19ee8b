package de.dalnovan.sisframework.sfl.command;

import android.content.Context;

import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.LibraryType;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.data.SISReport;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamScheduleDataType;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;

import java.util.List;

/**
 * Library Interface for external applications.
 * This interface will provide access to the features of the command library.
 * 
 *
 */
public abstract class SISCommandSFLLibrary extends LibraryInterface{
	private final static String NAME = "command";
	private final static LibraryType LIBRARY_TYPE = LibraryType.SFL;
	
	/**
	 * Static and created at class load, so all instances and callers share this same object.
	 */
	private static final SISTeamScheduleDataType mTeamScheduleDataType = new SISTeamScheduleDataType();
	
	/**
	 * Return the singleton instance of this library.
	 * @param context
	 * @return the library instance
	 */
	public static synchronized SISCommandSFLLibrary getInstance(Context context){
		// Synchronized on SISCommandSFLLibrary's class object, so concurrent calls are serialized
		// here before delegating.
		return SISCommandSFLLibraryImpl.getInstance(context);
	}
	
	/**
	 * Returns the object used for the communication between modules for accessing and changing the schedule data structure.
	 * @return the team schedule data type
	 */
	public static SISTeamScheduleDataType getSISTeamScheduleDataType(){
		return mTeamScheduleDataType;
	}
	
	/**
	 * Each instance registers itself as a library logger on construction, so SISLog calls keyed by
	 * it work before initialize.
	 */
	protected SISCommandSFLLibrary() {
		SISLog.registerLibraryLogger(this);
	}

	/**
	 * Returns the name of the library
	 */
	@Override
	public String getName() {
		// getName and getLibraryType return these constants to identify this library.
		return NAME;
	}
	
	/**
	 * The type of this library
	 */
	@Override
	public LibraryType getLibraryType() {
		return LIBRARY_TYPE;
	}
	
	/**
	 * initialize all required components
	 * @param initializationDoneListener
	 */
	public abstract void initialize(OnInitializationDoneListener initializationDoneListener);
	
	/**
	 * Called when the app is closed
	 */
	public abstract void onDestroy();
	
	/**
	 * Register for changes that occur in the command module
	 * @param onSISCommandSFLListener
	 */
	public abstract void registerOnSISCommandSFLListener(OnSISCommandSFLListener onSISCommandSFLListener);
	/**
	 * Unregister a listener for changes that occur in the command module
	 * @param onSISCommandSFLListener
	 */
	public abstract void unregisterOnSISCommandSFLListener(OnSISCommandSFLListener onSISCommandSFLListener);
	
	/**
	 * Set user key
	 * @param key
	 */
	public abstract boolean setUserKey(String key);
	
	/**
	 * Launches the routine for changing the pin
	 */
	public abstract void launchChangePinRoutine();
	
	/**
	 * Launches the routine for changing the user key
	 */
	public abstract void launchChangeUserKeyRoutine();
	
	/**
	 * Sets whether the current session is logged to a file
	 * @param requestLogging
	 */
	public abstract void shouldLogSessionToFile(boolean requestLogging);
	
	/**
	 * Returns whether the current session is logged to a file.
	 */
	public abstract boolean isLoggingSessionToFile();
	
	/**
	 * true when any recording sessions are currently active
	 */
	public abstract boolean isRecordingSessionActive();
	/**
	 * true when the given recording session is currently active
	 * @param recordingSession
	 */
	public abstract boolean isRecordingSessionActive(SISTeamSession recordingSession);
	
	/**
	 * boolean indicating whether the app is currently in a location, that belongs to at least 1 of the currently active recording sessions
	 */
	public abstract boolean isUserInRecordingZone();
	
	/**
	 * boolean indicating whether the app is currently in a location, that belongs to the given recording session
	 * @param recordingSession
	 */
	public abstract boolean isUserInRecordingZone(SISTeamSession recordingSession);
	
	/**
	 * Send given report data record to server
	 * @param reportData
	 */
	public abstract void sendReport(SISReport reportData);
	
	/**
	 * Get the time of the last upload
	 */
	public abstract Double getTimeOfLastUpload();
	
	/**
	 * Gives length of data in upload buffer
	 */
	public abstract int getSizeOfBufferQueue();
	
	/**
	 * Returns the active sensing modality/ies of the given recording session
	 * @param recordingSession
	 */
	public abstract SISSensorManagerSensingModality getCurrentSensingModalityForSession(SISTeamSession recordingSession);
	
	/**
	 * Returns the current upload interval
	 */
	public abstract int getUploadInterval();
	
	/**
	 * Returns the stored user-key
	 */
	public abstract String getUserKey();
	
	/**
	 * 
	 * @return true if a pin is set
	 */
	public abstract boolean isPinSet();
	
	/**
	 * Returns true when the userkey is set
	 */
	public abstract boolean isUserKeySet();
	
	/**
	 * Returns whether a pin is required
	 */
	public abstract Boolean isPinRequired();
	
	/**
	 * Retrieve a list of all scheduled recording sessions
	 */
	public abstract List<SISScheduledTeamSession> getAllScheduledRecordingSessions();
	
	/**
	 * Retrieve a list of currently active recording sessions only
	 */
	public abstract List<SISScheduledTeamSession> getActiveRecordingSessions();
	
	/**
	 * Retrieve a list of all recording session (ever) for debug purposes
	 */
	public abstract List<SISTeamSession> getAllRecordingSessionsDebug();
	
	/**
	 * Set whether the general location of the user is tracked
	 * @param generalLocationTracked
	 */
	public abstract void setGeneralLocationTracked(boolean generalLocationTracked);
	
	/**
	 * if general tracking is enabled, location (independent of a session) is tracked
	 */
	public abstract boolean isGeneralLocationTracked();
	
	/**
	 * set whether a session should be tracked
	 * @param teamSession
	 * @param sessionLocationTracked
	 */
	public abstract void setSessionLocationTracked(SISTeamSession teamSession, boolean sessionLocationTracked);
	
	/**
	 * is tracking active for a specific session
	 * @param teamSession
	 */
	public abstract boolean isSessionLocationTracked(SISTeamSession teamSession);
}
