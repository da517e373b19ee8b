/*
 * Keeps the active, scheduled and debug session lists for the command screen and republishes each
 * through LiveData only when the library returns a changed list. initialize hands a
 * framework-initialization listener to the activity, and when that listener sees SISStatus.OK it
 * registers a command listener with SISCommandSFLLibrary and loads the sessions. Session, zone,
 * schedule, modality, info and location-tracking callbacks all lead to updateAllSessions, which
 * refreshes the active and scheduled lists and then calls updateLayout on the fragment given
 * through setCommandFragment. That fragment must therefore be set before any such callback
 * arrives. Upload and backoff callbacks only log.
 */
package de.dalnovan.siscommand.ui.command;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.dalnovan.siscommand.SISActivity;
import de.dalnovan.siscommand.utilities.Preferences;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.OnSISCommandSFLListener;
import de.dalnovan.sisframework.sfl.command.SISCommandExponentialBackoffAction;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;

import java.util.List;

public class CommandViewModel extends ViewModel {

    private final static String TAG = "CommandViewModel";

    /**
     * Set once by the constructor; the context is what every SISCommandSFLLibrary.getInstance and
     * Preferences call uses.
     */
    private SISActivity mSISActivity;
    private Context mContext;
    /**
     * Null until setCommandFragment is called, and updateAllSessions dereferences it without a
     * check.
     */
    private CommandFragment mCommandFragment;

    /**
     * Both listeners are created lazily and cached, so every registration passes the same
     * instance.
     */
    private OnSISCommandSFLListener mOnSISCommandSFLListener;
    private OnInitializationDoneListener mOnInitializationDoneListener;

    /**
     * Last lists returned by the library, null until the first successful fetch. A changed list
     * replaces the reference rather than being merged in.
     */
    private List<SISScheduledTeamSession> mActiveSessions;
    private List<SISScheduledTeamSession> mScheduledSessions;
    private List<SISTeamSession> mDebugSessions;

    /**
     * Created lazily by their getters and fed with postValue, so a refresh started on any thread
     * reaches observers on the main thread.
     */
    private MutableLiveData<List<SISScheduledTeamSession>> mLiveActiveSessions;
    private MutableLiveData<List<SISScheduledTeamSession>> mLiveScheduledSessions;
    private MutableLiveData<List<SISTeamSession>> mLiveDebugSessions;

    CommandViewModel(SISActivity sisActivity, Context context)
    {
        this.mSISActivity = sisActivity;
        this.mContext = context;
    }

    /**
     * Init on open viewModel
     */
    protected void initialize() {
        SISLog.d(TAG,"initialize");
        // Because the listener is cached, repeated calls to initialize pass the same instance to
        // the activity.
        mOnInitializationDoneListener = getOnInitializationDoneListener();
        mSISActivity.addSISFrameworkInitializationListener(mOnInitializationDoneListener);
    }

    private OnInitializationDoneListener getOnInitializationDoneListener() {
        SISLog.d(TAG,"getOnInitializationDoneListener");
        if (mOnInitializationDoneListener == null) {
            mOnInitializationDoneListener = new OnInitializationDoneListener() {
                @Override
                public void onInitializationDone(SISStatus status) {
                    SISLog.d (TAG, "onInitializationDone: " + status.toString());
                    // Any status other than OK registers nothing and loads nothing, so the lists
                    // stay null and no LiveData value is posted.
                    if (status == SISStatus.OK) {
                        SISCommandSFLLibrary.getInstance(mContext).registerOnSISCommandSFLListener(getOnSISCommandSFLListener());
                        updateAllSessions();
                    }

                }
            };
        }
        return mOnInitializationDoneListener;
    }

    private OnSISCommandSFLListener getOnSISCommandSFLListener() {
        if (mOnSISCommandSFLListener == null) {
            mOnSISCommandSFLListener = new OnSISCommandSFLListener() {
                @Override
                public void onSISReachedTeamRecordingZone(SISScheduledTeamSession sisScheduledTeamSession) {
                    SISLog.d(TAG,"onSISReachedTeamRecordingZone");
                    updateAllSessions();
                }

                @Override
                public void onSISLeftTeamRecordingZone(SISScheduledTeamSession sisScheduledTeamSession) {
                    SISLog.d(TAG,"onSISLeftTeamRecordingZone");
                    updateAllSessions();
                }

                @Override
                public void onSISTeamRecordingSessionBegan(SISScheduledTeamSession sisScheduledTeamSession) {
                    SISLog.d(TAG,"onSISTeamRecordingSessionBegan");
                    // Both the began and ended callbacks reset the stored paused flag to false
                    // before refreshing.
                    Preferences.setSessionPaused(mContext, false);
                    updateAllSessions();
                }

                @Override
                public void onSISTeamRecordingSessionEnded(SISScheduledTeamSession sisScheduledTeamSession) {
                    SISLog.d(TAG,"onSISTeamRecordingSessionEnded");
                    Preferences.setSessionPaused(mContext, false);
                    updateAllSessions();
                }

                @Override
                public void onNewTeamScheduleData() {
                    SISLog.d(TAG,"onNewTeamScheduleData");
                    updateAllSessions();
                }

                @Override
                public void onSISCommandUploadSuccess() {
                    SISLog.d(TAG,"onSISCommandUploadSuccess");
                }

                @Override
                public void onSISCommandReportUploadSuccess() {
                    SISLog.d(TAG,"onSISCommandReportUploadSuccess");
                }

                @Override
                public void onSISCommandUploadFailed() {
                    SISLog.d(TAG,"onSISCommandUploadFailed");
                }

                @Override
                public void onSISCommandReportUploadFailed(String s) {
                    SISLog.d(TAG,"onSISCommandReportUploadFailed");
                }

                @Override
                public void onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction sisCommandExponentialBackoffAction) {
                    SISLog.d(TAG,"onSISCommandExponentialBackoffAction");
                }

                @Override
                public void onSISRecordingSessionSensingModalityChanged(SISScheduledTeamSession sisScheduledTeamSession, SISSensorManagerSensingModality sisSensorManagerSensingModality) {
                    SISLog.d(TAG,"onSISRecordingSessionSensingModalityChanged");
                    updateAllSessions();
                }

                // The numeric arguments are ignored; any info change triggers a full refresh.
                @Override
                public void onSISCommandInfoChanged(Double aDouble, int i) {
                    SISLog.d(TAG,"onSISCommandInfoChanged");
                    updateAllSessions();
                }

                @Override
                public void onSISCommandLocationTrackingChanged(boolean locationTrackingEnabled) {
                    SISLog.d(TAG,"onSISCommandLocationTrackingChanged: " + locationTrackingEnabled);
                    updateAllSessions();
                }

                @Override
                public void onSISCommandSessionLocationTrackingChanged(SISTeamSession sisTeamSession, boolean locationTrackingEnabled) {
                    SISLog.d(TAG,"onSISCommandSessionLocationTrackingChanged: " + locationTrackingEnabled);
                    updateAllSessions();
                }
            };
        }
        return mOnSISCommandSFLListener;
    }

    /**
     * Return values are dropped because each getter posts its own changes. Debug sessions are not
     * refreshed here, only when getDebugSessions is called directly.
     */
    private void updateAllSessions() {
        SISLog.d(TAG,"updateAllSessions: ");
        getActiveSessions();
        getScheduledSessions();

        getCommandFragment().updateLayout();
    }

    /**
     * Fetches from the library, compares with the cache and posts only on a difference. For
     * example, if the cache holds 2 sessions and the library returns 3, the sizes differ, so the
     * cache is replaced and posted. If anything throws, the trace is printed and the previous
     * cache, possibly null, is returned without a post.
     */
    List<SISScheduledTeamSession> getActiveSessions() {
        SISLog.d(TAG,"getActiveSessions: ");
        try {
            List<SISScheduledTeamSession> result = SISCommandSFLLibrary.getInstance(mContext).getActiveRecordingSessions();

            boolean updateLiveActiveSessions = false;

            // The first fetch always posts, even when the list is empty, so observers get an
            // initial value.
            if (mActiveSessions == null) {
                updateLiveActiveSessions = true;
                mActiveSessions = result;  // init session
            } else if(!compareTeamSessions(result, mActiveSessions)){
                updateLiveActiveSessions = true;
                mActiveSessions = result;
            }

            // An unchanged list is not posted again, which avoids redundant observer calls and
            // layout work.
            if (updateLiveActiveSessions) {
                // MutableLiveData -> LiveData
                getLiveActiveSessions().postValue(mActiveSessions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mActiveSessions;
    }


    /**
     * Same fetch-compare-post cycle as getActiveSessions, applied to every scheduled session.
     */
    List<SISScheduledTeamSession> getScheduledSessions() {
        SISLog.d(TAG,"getScheduledSessions: ");
        try {
            List<SISScheduledTeamSession> result = SISCommandSFLLibrary.getInstance(mContext).getAllScheduledRecordingSessions();
            // A null result throws here; the catch below leaves the cache unchanged and posts
            // nothing.
            SISLog.d(TAG,result.toString());

            boolean updateLiveScheduledSessions = false;

            if (mScheduledSessions == null) {
                updateLiveScheduledSessions = true;
                mScheduledSessions = result;  // init session
            } else if(!compareTeamSessions(result, mScheduledSessions)){
                updateLiveScheduledSessions = true;
                mScheduledSessions = result;
            }

            if (updateLiveScheduledSessions) {
                // MutableLiveData -> LiveData
                getLiveScheduledSessions().postValue(mScheduledSessions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mScheduledSessions;
    }

    /**
     * Unlike the other two lists, this one is compared with List.equals, which compares elements
     * pairwise in order using SISTeamSession.equals.
     */
    List<SISTeamSession> getDebugSessions() {
        SISLog.d(TAG,"getDebugSessions: ");
        try {
            List<SISTeamSession> result = SISCommandSFLLibrary.getInstance(mContext).getAllRecordingSessionsDebug();
            SISLog.d(TAG,"getDebugSessions: " + result.size());
            boolean updateLiveDebugSessions = false;

            if (mDebugSessions == null) {
                updateLiveDebugSessions = true;
                mDebugSessions = result;  // init session
            } else if(!mDebugSessions.equals(result)){
                updateLiveDebugSessions = true;
                mDebugSessions = result;
            }

            if (updateLiveDebugSessions) {
                // MutableLiveData -> LiveData
                getLiveDebugSessions().postValue(mDebugSessions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDebugSessions;
    }

    /**
     * An observer attached before the first fetch sees no value until a list is posted.
     */
    MutableLiveData<List<SISScheduledTeamSession>> getLiveActiveSessions() {
        SISLog.d(TAG,"getLiveActiveSessions: ");
        if (mLiveActiveSessions == null) {
            mLiveActiveSessions = new MutableLiveData<>();
        }
        return mLiveActiveSessions;
    }

    MutableLiveData<List<SISScheduledTeamSession>> getLiveScheduledSessions() {
        SISLog.d(TAG,"getLiveScheduledSessions: ");
        if (mLiveScheduledSessions == null) {
            mLiveScheduledSessions = new MutableLiveData<>();
        }
        return mLiveScheduledSessions;
    }

    MutableLiveData<List<SISTeamSession>> getLiveDebugSessions() {
        SISLog.d(TAG,"getLiveDebugSessions: ");
        if (mLiveDebugSessions == null) {
            mLiveDebugSessions = new MutableLiveData<>();
        }
        return mLiveDebugSessions;
    }

    public CommandFragment getCommandFragment() {
        return mCommandFragment;
    }

    /**
     * Must be called before the library can deliver callbacks, because updateAllSessions calls
     * updateLayout on this reference.
     */
    public void setCommandFragment(CommandFragment commandFragment) {
        this.mCommandFragment = commandFragment;
    }

    /**
     * Returns true only when both lists have the same size and each index pairs equal start and
     * end times plus equal team-session id, calendar, recording QoS, schedule and zones. Order
     * matters: [A, B] against [B, A] fails at index 0 on start time or id. A null id or field
     * throws, and the caller's catch then skips the update.
     */
    private boolean compareTeamSessions(List<SISScheduledTeamSession> teamSessionList1, List<SISScheduledTeamSession> teamSessionList2){
        String functionName ="compareTeamSessions: ";
        SISLog.d(TAG,functionName);
        // A size mismatch settles the result without a per-element comparison.
        if(teamSessionList1.size() != teamSessionList2.size()){
            SISLog.d(TAG,functionName + "size different: " + teamSessionList1.size()+ ", " + teamSessionList2.size());
            return false;
        }
        else{
            for(int i = 0; i < teamSessionList1.size(); i++){
                if (teamSessionList1.get(i).getStartTime() != teamSessionList2.get(i).getStartTime()){
                    SISLog.d(TAG,functionName + "getStartTime different: " + teamSessionList1.get(i).getStartTime()  + ", " + teamSessionList2.get(i).getStartTime() );
                    return false;
                }
                if (teamSessionList1.get(i).getEndTime() != teamSessionList2.get(i).getEndTime()){
                    SISLog.d(TAG,functionName + "getEndTime different: " + teamSessionList1.get(i).getEndTime() + ", " + teamSessionList2.get(i).getEndTime());
                    return false;
                }
                // Beyond the time window, the nested team session must match on every listed
                // field, so a changed zone or schedule alone counts as a difference.
                SISTeamSession ts1 = teamSessionList1.get(i).getSISTeamSession();
                SISTeamSession ts2 = teamSessionList2.get(i).getSISTeamSession();
                if(!ts1.getId().equals(ts2.getId())){
                    SISLog.d(TAG,functionName + "id different: " + ts1.getId()  + ", " + ts2.getId() );
                    return false;
                }
                if(!ts1.getCalendar().equals(ts2.getCalendar())){
                    SISLog.d(TAG,functionName + "calendar different: " + ts1.getCalendar()  + ", " + ts2.getCalendar() );
                    return false;
                }
                if(!ts1.getRecordingQoS().equals(ts2.getRecordingQoS())){
                    SISLog.d(TAG,functionName + "recording qos different: " + ts1.getRecordingQoS() + ", " + ts2.getRecordingQoS());
                    return false;
                }
                if(!ts1.getSchedule().equals(ts2.getSchedule())){
                    SISLog.d(TAG,functionName + "schedule different: " + ts1.getSchedule()  + ", " + ts2.getSchedule() );
                    return false;
                }
                if(!ts1.getZones().equals(ts2.getZones())){
                    SISLog.d(TAG,functionName + "zones different: " + ts1.getZones()  + ", " + ts2.getZones() );
                    return false;
                }
            }
        }
            // Reached only when every index matched; two empty lists also return true.
            return true;
    }
}
