/*
 * Runs one scheduled team recording session. It finds the next open period in the session calendar
 * and arms an in-process start timer (or, for the service path, system alarms) that launches
 * SISTeamRecordingService. startSessionRecording then registers the main location listener and an
 * end timer whose task stops listening, notifies listeners and schedules the following period.
 * Each fix first passes a bounding-box test on the zone extreme points, which switches between a
 * delayed-GPS (WIFI) registration and GPS, and then a zone hit test, which raises enter and leave
 * events and hands accepted fixes to the OnSessionStateListener. With rapid sessions on, a fix
 * worse than 20 m or a long gap since the last fix starts a short listener at a 1-second interval;
 * it waits for a precise fix or, on timeout, sends the best imprecise one. Location callbacks,
 * Timer threads and a background handler thread all share lastLocationFix, lastBestImpreciseFix,
 * mIsInZone and the log list that saveLog writes out.
 */
package de.dalnovan.sisframework.sfl.command;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.OnSISSensorManagerLocationListener;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISSensorManagerBackgroundMode;
import de.dalnovan.sisframework.SISSensorManagerQoSParams;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.gpl.sensormanager.SISExtremePoints;
import de.dalnovan.sisframework.gpl.sensormanager.SISLocationUtils;
import de.dalnovan.sisframework.gpl.sensormanager.SISZone;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.data.SISDataPacketType;
import de.dalnovan.sisframework.sfl.command.data.SISRecordingQoS;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;
import de.dalnovan.sisframework.utils.FileLoggerUtils;
import de.dalnovan.sisframework.utils.SISAlarmManagerUtils;
import de.dalnovan.sisframework.utils.SISScheduleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;

class SISRecordingSessionHandler
{
    /**
     * Set true by startSessionRecording and pauseSession, and false by stopSession and the end
     * task; exposed through isActive().
     */
    private boolean mIsActive;
    /**
     * Checked with the library's general tracking flag before any fix is processed; the
     * constructor argument replaces this default.
     */
    private boolean mIsSessionLocationTracked = true;
    /**
     * Holds whether the last evaluated fix hit a zone, so enter and leave events fire only on a
     * change; startRapidRequest also requires it to be true.
     */
    private boolean mIsInZone;
    /**
     * Current or next calendar period, set by scheduleSession or prepSessionForService; while
     * null, getStartTime and getEndTime return -1.
     */
    private Period mPeriod;
    private SISCommandSFLLibraryImpl mCommandSFLLibrary;
    private SISTeamSession mSISTeamSession;
    /**
     * Modality actually registered with the sensor manager: WIFI while a GPS session waits for a
     * fix inside the extreme points, otherwise the same as mSensingModality.
     */
    private SISSensorManagerSensingModality mCurrentSensingModality;
    /**
     * Modality requested by the session QoS, refreshed on every createQoSParams call.
     */
    private SISSensorManagerSensingModality mSensingModality;
    private OnSessionStateListener mOnSessionStateListener;
    /**
     * Holds either the pending start task or the end task, never both; guarded by mTimerLock and
     * replaced only after cancelTimer.
     */
    private Timer mTimer;

    private Object mTimerLock;

    /**
     * Sampling rate from the recording QoS, used as milliseconds against System.currentTimeMillis
     * and as Timer delays; stays -1 until createQoSParams runs.
     */
    private long interval =-1;
    private boolean rapidSessionEnabled = true;

    /**
     * Accuracy threshold in metres, compared with Location.getAccuracy(); a fix at or below it
     * counts as precise.
     */
    private final int MINIMUM_PRECISION = 20;
    private final float PERCENTAGE_TOLERABLE_INTERVAL_SLACK = 1.2f; //if no fix in intervalslack + interval, start rapidmode
    private final float PERCENTAGE_INTERVAL_FOR_RAPID_TIMEOUT = 0.8f; //x% duration to wait for before sending best fix to server, for the duration of the rapid sensing

    private final int PRECISION_LEVEL_FOR_RAPID_DELAY = 60; // if a fix worse than this many metres is taken, wait before forcing precision again
    private final int DELAY_DURATION_FOR_FORCING_PRECISION = 1000 * 60 * 10; //wait for 10 minutes before discarding on points that are >=PRECISION_LEVEL_FOR_RAPID_DELAY meters.

    /**
     * Timestamp (Location.getTime) of the last fix sent to the session listener. While it is -1
     * the interval checker never starts a rapid request, and an equal timestamp on a new fix marks
     * it as a duplicate.
     */
    private long lastLocationFix=-1;

    private Object locationLock = new Object();

    /**
     * Handler bound to bgThread that runs intervalCheckerRunnable; null until the checker first
     * starts.
     */
    private Handler mLocationIntervalCheckHandler = null;

    /**
     * Non-null only while a rapid request is listening; both startRapidRequest and the interval
     * checker test it so that a second rapid listener is not registered.
     */
    OnSISSensorManagerLocationListener mRapidSensorManagerListener = null;

    /**
     * Created here but not started; startLocationFixIntervalChecker replaces it with a started
     * thread whenever it is not alive.
     */
    HandlerThread bgThread = new HandlerThread("");

    /**
     * Fires after interval * 0.8 to send the best imprecise fix and end the rapid request.
     */
    Timer rapidSensingEndTimer=null;
    /**
     * Most accurate fix seen during the current rapid request among those worse than
     * MINIMUM_PRECISION; cleared by stopRapidRequest.
     */
    Location lastBestImpreciseFix = null;
    long lastTimmeFromImpreciseFix = -1;//when a recording was made for a location that did not meet the precision threshold

    /**
     * Filled by logData, replaced with an empty list at each startSessionRecording when file
     * logging is on, and written by saveLog.
     */
    List<SISLogData> logDataList = new ArrayList<>();
    /**
     * Appends come from location callbacks, Timer threads and the handler thread, so logData
     * serializes them on this lock.
     */
    Object locationLogLock = new Object();

    /**
     * All three collaborators are required. The session starts inactive and outside any zone, and
     * nothing is scheduled until scheduleSession or prepSessionForService runs.
     */
    SISRecordingSessionHandler(final SISCommandSFLLibraryImpl pCommandSFLLibrary,
                               final SISTeamSession pSISTeamSession,
                               final OnSessionStateListener pOnSessionStateListener,
                               final boolean pRapidSessionEnabled,
                               final boolean pIsSessionLocationTracked)
    {
        if(pCommandSFLLibrary == null || pSISTeamSession == null || pOnSessionStateListener == null)
        {
            throw new IllegalArgumentException("All arguments are mandatory");
        }

        mCommandSFLLibrary = pCommandSFLLibrary;
        mOnSessionStateListener = pOnSessionStateListener;

        mSISTeamSession = pSISTeamSession;
        mTimerLock = new Object();
        mIsInZone = false;
        rapidSessionEnabled = pRapidSessionEnabled;
        mIsSessionLocationTracked = pIsSessionLocationTracked;
    }

    public SISTeamSession getSISTeamSession()
    {
        return mSISTeamSession;
    }

    public SISScheduledTeamSession getSISScheduledTeamSession()
    {
        // Builds a new snapshot on each call from the current period bounds, so it carries -1
        // times if no period is set yet.
        return new SISScheduledTeamSession(mSISTeamSession, getStartTime(), getEndTime());
    }

    public SISSensorManagerSensingModality getCurrentSensingModality()
    {
        return mCurrentSensingModality;
    }

    private void cancelTimer()
    {
        // Monitors are reentrant, so callers that already hold mTimerLock can call this. A
        // cancelled Timer cannot take new tasks, which is why the field is nulled and a fresh
        // Timer is created for every schedule.
        synchronized(mTimerLock)
        {
            if (mTimer != null)
            {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }
    }
    public void stopSession()
    {
        // Unregisters the main listener, stops the checker thread together with any rapid request,
        // and drops the pending timer before notifying. Unlike the end task, this neither
        // schedules another period nor saves the log.
        mIsActive = false;
        SISManager.GetSISSensorManager().unregisterLocationListener(mOnSISSensorManagerLocationListener);
        stopLocationFixIntervalChecker();
        cancelTimer();
        mOnSessionStateListener.onSessionFinished(this);

        mCommandSFLLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler()
        {
            @Override
            public void run(OnSISCommandSFLListener pOnSISCommandSFLListener)
            {
                pOnSISCommandSFLListener.onSISTeamRecordingSessionEnded(getSISScheduledTeamSession());
            }
        });
    }

    public void pauseSession()
    {
        mIsActive = true;
        // Clearing the tracking flag first makes any callback still in flight log and return
        // without processing the fix.
        setSessionLocationTracked(false);
        SISManager.GetSISSensorManager().unregisterLocationListener(mOnSISSensorManagerLocationListener);
        cancelTimer();
        // Only queued checker runs are removed; bgThread keeps running, so a later
        // startLocationFixIntervalChecker reuses it.
        if (mLocationIntervalCheckHandler != null) {
            mLocationIntervalCheckHandler.removeCallbacks(intervalCheckerRunnable);
        }
        stopRapidRequest();
    }

    public long getStartTime()
    {
        if(mPeriod != null)
        {
            // ical4j dates extend java.util.Date, so this is epoch milliseconds.
            return mPeriod.getStart().getTime();
        }

        return -1;
    }

    public long getEndTime()
    {
        if(mPeriod != null)
        {
            return mPeriod.getEnd().getTime();
        }

        return -1;
    }

    public boolean scheduleSession(boolean isActive)
    {
        // Looks up the next period from now. For example, for a period of 10:00 to 11:00, a call
        // at 09:30 schedules the start task 30 minutes ahead, a call at 10:20 uses delay 0 and
        // starts at once, and a call at 11:05 finds no open period and returns false.
        SISLog.d(mCommandSFLLibrary, "RSH: scheduleSession(), id[%s]", mSISTeamSession.getId());
        // The flag set here stays until startSessionRecording forces it to true.
        this.setSessionLocationTracked(isActive);
        if(mSISTeamSession.getCalendar() != null)
        {
            final DateTime currentTime = new DateTime();
            mPeriod = SISScheduleUtils.getNextPeriod(mSISTeamSession.getCalendar(), currentTime);
            if(mPeriod != null)
            {
                final long endTime = mPeriod.getEnd().getTime();
                if(endTime > currentTime.getTime())
                {
                    long delay = 0;
                    final long startTime = mPeriod.getStart().getTime();
                    if(startTime > currentTime.getTime())
                    {
                        delay = startTime - currentTime.getTime();
                    }

                    SISLog.d(mCommandSFLLibrary, "RSH: scheduleSession(), id[%s], delay[%d]", mSISTeamSession.getId(), delay);
                    // Cancelling before the new Timer is created keeps at most one pending start
                    // task per handler.
                    synchronized(mTimerLock)
                    {
                        cancelTimer();

                        mTimer = new Timer();
                        mTimer.schedule(createStartTimerTask(endTime - currentTime.getTime()), delay);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    public boolean prepSessionForService()
    {
        // Same period lookup as scheduleSession, but it arms system alarms through
        // SISAlarmManagerUtils instead of an in-process Timer, and it never changes the tracking
        // flag.
        SISLog.d(mCommandSFLLibrary, "RSH: scheduleSession(), id[%s]", mSISTeamSession.getId());
        if(mSISTeamSession.getCalendar() != null)
        {
            final DateTime currentTime = new DateTime();
            mPeriod = SISScheduleUtils.getNextPeriod(mSISTeamSession.getCalendar(), currentTime);
            if(mPeriod != null)
            {
                final long endTime = mPeriod.getEnd().getTime();

                if(endTime > currentTime.getTime())
                {
                    long delay = 0;
                    final long startTime = mPeriod.getStart().getTime();
                    if (startTime > currentTime.getTime())
                    {
                        delay = startTime - currentTime.getTime();
                    }

                    SISLog.d(mCommandSFLLibrary, "RSH: scheduleSession(), id[%s], delay[%d]", mSISTeamSession.getId(), delay);

                    // Start and midpoint alarms are set only for a period still in the future; the
                    // end alarm is set whenever the period is still open.
                    if (delay > 0)
                    {
                        SISAlarmManagerUtils.scheduleAlarm(mCommandSFLLibrary.getApplicationContext(), mPeriod.getStart(), 0);
                        long totalForMidPoint = startTime + endTime;
                        // For start 1000 and end 4001 the sum 5001 is divided as a long to 2500
                        // before Math.ceil sees it, so the alarm lands at 2500.
                        long midPoint = (long) Math.ceil((totalForMidPoint) / 2);
                        SISAlarmManagerUtils.scheduleAlarm(mCommandSFLLibrary.getApplicationContext(), midPoint, 0);
                    }

                    SISAlarmManagerUtils.scheduleAlarm(mCommandSFLLibrary.getApplicationContext(), mPeriod.getEnd(), 0);
                    return true;
                }
            }
        }

        return false;
    }

    private TimerTask createStartTimerTask(final long duration)
    {
        SISLog.d(mCommandSFLLibrary, "RSH: createStartTimerTask(): id[%s]", mSISTeamSession.getId());
        // The task runs on the Timer thread and only hands over to preStartSessionRecording.
        return new TimerTask()
        {
            @Override
            public void run()
            {
                preStartSessionRecording();
            }
        };
    }

    /**
     * Starts the team recording service in the foreground for this session.
     */
    public void preStartSessionRecording()
    {
        // The "schedule_id" extra carries this session's id. ContextCompat.startForegroundService
        // uses startForegroundService on API 26 and later, and startService below that.
        Intent serviceIntent = new Intent(this.mCommandSFLLibrary.getApplicationContext(), SISTeamRecordingService.class);
        serviceIntent.putExtra("schedule_id", this.getSISTeamSession().getId());
        ContextCompat.startForegroundService(this.mCommandSFLLibrary.getApplicationContext(), serviceIntent);
    }

    public void startSessionRecording()
    {
        // Relies on mPeriod being set. With no period, getEndTime returns -1, and Timer.schedule
        // rejects the resulting negative delay with IllegalArgumentException; the same happens if
        // the period has already ended.
        final long currentTime = System.currentTimeMillis();
        final long endTime = this.getEndTime();
        SISLog.d(mCommandSFLLibrary, "RSH: createStartTimerTask(): id[%s]", mSISTeamSession.getId());

        mIsActive = true;
        this.setSessionLocationTracked(true);
        synchronized(mTimerLock)
        {
            cancelTimer();

            mTimer = new Timer();
            // The end task is scheduled for the time left in the period and replaces any pending
            // start task.
            mTimer.schedule(createEndTimerTask(), endTime - currentTime);
        }

        // Passing true starts GPS sessions on WIFI until a fix falls inside the extreme points.
        // The call also sets interval, which the interval checker started below needs.
        final SISSensorManagerQoSParams sisSensorManagerQoSParams = createQoSParams(true);
        SISManager.GetSISSensorManager().registerLocationListener(sisSensorManagerQoSParams, mOnSISSensorManagerLocationListener);

        if (rapidSessionEnabled) {
            startLocationFixIntervalChecker();
        }


        mCommandSFLLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler()
        {
            @Override
            public void run(final OnSISCommandSFLListener pOnSISCommandSFLListener)
            {
                pOnSISCommandSFLListener.onSISTeamRecordingSessionBegan(getSISScheduledTeamSession());
            }
        });


        // A fresh list keeps entries from an earlier period out of this period's file.
        if(mCommandSFLLibrary.isLoggingSessionToFile())
        {
            logDataList = new ArrayList<>();
        }
    }

    private TimerTask createEndTimerTask()
    {
        SISLog.d(mCommandSFLLibrary, "RSH: createEndTimerTask(): id[%s]", mSISTeamSession.getId());
        // Runs at period end on the Timer thread. It stops listening, notifies that the session
        // ended, then tries the next period; the log is saved last, after any rescheduling.
        return new TimerTask()
        {
            @Override
            public void run()
            {
                SISLog.d(
                    mCommandSFLLibrary, "Team recording session ended, id[%s]", mSISTeamSession.getId());

                mIsActive = false;

                SISManager.GetSISSensorManager().unregisterLocationListener(mOnSISSensorManagerLocationListener);

                stopLocationFixIntervalChecker();

                // Calling cancel from inside this Timer's own task is allowed, and the running
                // task still completes.
                synchronized(mTimerLock) {
                    cancelTimer();
                }

                mCommandSFLLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler()
                {
                    @Override
                    public void run(final OnSISCommandSFLListener pOnSISCommandSFLListener)
                    {
                        pOnSISCommandSFLListener.onSISTeamRecordingSessionEnded(getSISScheduledTeamSession());
                    }
                });

                // scheduleSession installs a new Timer for the next period. Only when no further
                // period exists is the session reported finished.
                if(scheduleSession(isSessionLocationTracked()) == false)
                {
                    mOnSessionStateListener.onSessionFinished(SISRecordingSessionHandler.this);
                }

                if(mCommandSFLLibrary.isLoggingSessionToFile())
                {
                    saveLog();
                }
            }
        };
    }

    protected void switchToGpsProvider()
    {
        // Check if need fo removing the first condition
        if((mCurrentSensingModality != SISSensorManagerSensingModality.GPS) && (mSensingModality == SISSensorManagerSensingModality.GPS))
        {
            SISLog.d(mCommandSFLLibrary, "RSH: switchToGpsProvider(): id[%s]", mSISTeamSession.getId());
            // Switch providers
            SISManager.GetSISSensorManager().unregisterLocationListener(mOnSISSensorManagerLocationListener);

            final SISSensorManagerQoSParams sisSensorManagerQoSParams = createQoSParams(false);
            SISManager.GetSISSensorManager().registerLocationListener(sisSensorManagerQoSParams, mOnSISSensorManagerLocationListener);
            mCommandSFLLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler()
            {
                @Override
                public void run(final OnSISCommandSFLListener pOnSISCommandSFLListener)
                {
                    pOnSISCommandSFLListener.onSISRecordingSessionSensingModalityChanged(getSISScheduledTeamSession(), sisSensorManagerQoSParams.getSensingModality());
                }
            });
        }
    }

    protected void switchToNetworkProvider()
    {
        // Nothing happens unless GPS is registered. For a GPS session, createQoSParams(true)
        // registers WIFI again, so repeated fixes outside the box cost nothing once WIFI is in
        // place.
        if(mCurrentSensingModality == SISSensorManagerSensingModality.GPS)
        {
            SISLog.d(mCommandSFLLibrary, "RSH: switchToNetworkProvider(): id[%s]", mSISTeamSession.getId());
            // Switch providers
            SISManager.GetSISSensorManager().unregisterLocationListener(mOnSISSensorManagerLocationListener);

            final SISSensorManagerQoSParams sisSensorManagerQoSParams = createQoSParams(true);
            SISManager.GetSISSensorManager().registerLocationListener(sisSensorManagerQoSParams, mOnSISSensorManagerLocationListener);
            mCommandSFLLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler()
            {
                @Override
                public void run(final OnSISCommandSFLListener pOnSISCommandSFLListener)
                {
                    pOnSISCommandSFLListener.onSISRecordingSessionSensingModalityChanged(getSISScheduledTeamSession(), sisSensorManagerQoSParams.getSensingModality());
                }
            });
        }
    }

    private SISSensorManagerQoSParams createQoSParams(boolean delayGPS)
    {
        // Besides building the parameters, this overwrites mSensingModality,
        // mCurrentSensingModality and interval. For QoS GPS with sampling rate 30000 and distance
        // 10, delayGPS true builds WIFI/30000/10 and false builds GPS/30000/10.
        final SISRecordingQoS recordingQoS = mSISTeamSession.getRecordingQoS();

        mSensingModality = SISSensorManagerSensingModality.fromValue(recordingQoS.getSensingModality());
        mCurrentSensingModality = mSensingModality;

        if (delayGPS && mSensingModality == SISSensorManagerSensingModality.GPS) {
            mCurrentSensingModality = SISSensorManagerSensingModality.WIFI;
            SISLog.d(mCommandSFLLibrary, "RSH: createQoSParams(): sensingModality[%s], " + "Waiting for precise location fix for switching to GSP", SISSensorManagerSensingModality.WIFI);

        } else {
            SISLog.d(mCommandSFLLibrary, "RSH: createQoSParams(): sensingModality[%s]", mSensingModality);
        }

        SISSensorManagerBackgroundMode backgroundMode = SISSensorManagerBackgroundMode.ACTIVE_IN_BACKGROUND_AND_FOREGROUND;

        SISSensorManagerQoSParams.Builder builder = new SISSensorManagerQoSParams.Builder(mCurrentSensingModality, backgroundMode);
        interval = recordingQoS.getSamplingRate();
        float minDistance = recordingQoS.getDistanceFilter();

        SISLog.d(mCommandSFLLibrary, "RSH: createQoSParams(): backgroundMode[%s]", backgroundMode);

        SISLog.d(mCommandSFLLibrary, "RSH: createQoSParams(): interval[%d]", interval);

        SISLog.d(mCommandSFLLibrary, "RSH: createQoSParams(): minDistance[%f]", minDistance);
        builder.minDistance(minDistance);

        builder.interval(interval);

        return builder.build();
    }

    protected boolean isLocationInsideExtremePoints(final Location pLocation)
    {
        // The bounds are inclusive, so a latitude equal to the north edge still counts as inside.
        // A null zone list, an empty list, or zones with no extreme points give false.
        boolean isLocationInside = false;

        final List<SISZone> zones = mSISTeamSession.getZones();
        if(zones != null)
        {
            // Only the first zone that has extreme points is checked
            for(SISZone zone : zones)
            {
                final SISExtremePoints extremePoints = zone.getExtremePoints();
                if(extremePoints != null)
                {
                    final double latitude = pLocation.getLatitude();
                    final double longitude = pLocation.getLongitude();

                    isLocationInside = (latitude <= extremePoints.getNorth() &&
                        latitude >= extremePoints.getSouth() &&
                        longitude >= extremePoints.getWest() &&
                        longitude <= extremePoints.getEast());

                    break;
                }
            }
        }

        return isLocationInside;
    }

    public interface OnSessionStateListener
    {
        /**
         * onLocationReady receives each fix accepted for the session; onSessionFinished is called
         * from stopSession or when no further period can be scheduled.
         */
        void onLocationReady(final Location pLocation, final SISRecordingSessionHandler pSISRecordingSessionHandler);
        void onSessionFinished(final SISRecordingSessionHandler pSISRecordingSessionHandler);
    }

    public OnSISSensorManagerLocationListener mOnSISSensorManagerLocationListener = new OnSISSensorManagerLocationListener()
    {
        @Override
        public void onLocationReady(final Location pLocation)
        {
            // Both the per-session flag and the library-wide flag must be on; otherwise the fix is
            // logged as untracked and dropped.
            if(isSessionLocationTracked() && mCommandSFLLibrary.isGeneralLocationTracked())
            {
                final String id = mSISTeamSession.getId();
                SISLog.v(mCommandSFLLibrary,
                        "RSH: onLocationReady(): session id[%s], location[%s]",
                        id,
                        pLocation);

                // The null check comes after the verbose log, so a null fix is still logged before
                // it is dropped.
                if (pLocation == null) {
                    return;
                }

                final boolean isLocationInsideExtremePoints = isLocationInsideExtremePoints(pLocation);
                SISLog.v(mCommandSFLLibrary,
                        "RSH: onLocationReady(): session id[%s], isLocationInsideExtremePoints[%b]",
                        id,
                        isLocationInsideExtremePoints);
                // The cheap box test decides the provider, and only fixes inside the box get the
                // exact zone hit test.
                if (isLocationInsideExtremePoints) {
                    switchToGpsProvider();

                    final boolean isLocationHit;
                    isLocationHit = SISLocationUtils.isHit(mSISTeamSession.getZones(), pLocation);

                    SISLog.v(mCommandSFLLibrary,
                            "RSH: onLocationReady(): session id[%s], isLocationHit[%b]",
                            id,
                            isLocationHit);
                    if (isLocationHit) {
                        // The enter event fires on the first hit after being out of zone; later
                        // hits stay silent.
                        if (!mIsInZone) {
                            mIsInZone = true;
                            mCommandSFLLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler()
                            {
                                @Override
                                public void run(final OnSISCommandSFLListener pOnSISCommandSFLListener)
                                {
                                    pOnSISCommandSFLListener.onSISReachedTeamRecordingZone(getSISScheduledTeamSession());
                                }
                            });
                        }

                        //make sure no duplicate data is sent!!
                        if (lastLocationFix == pLocation.getTime()) {
                            SISLog.v(mCommandSFLLibrary,
                                    "onLocationReady(): duplicated data, discarding",
                                    id,
                                    isLocationHit);
                            return;
                        }
                        // With rapid sessions on, only fixes of at most 20 m are sent from here.
                        // For example, accuracy 15 is sent and recorded, while accuracy 35 starts
                        // a rapid request that may later send a better fix or the best imprecise
                        // one.
                        if (rapidSessionEnabled) {
                            /*
                            if precision is >20, which implies it's worse than what is required, begin a rapid sensing routine for x%age ofintervaltime
                             */
                            if (pLocation.getAccuracy() <= MINIMUM_PRECISION) {
                                mOnSessionStateListener.onLocationReady(pLocation, SISRecordingSessionHandler.this);
                                lastLocationFix = pLocation.getTime();
                                logData(pLocation, null);
                            } else {

                                // This can return without listening if a rapid request already
                                // runs, or if a fix worse than 60 m was sent by timeout within the
                                // last 10 minutes.
                                startRapidRequest(false);
                            }
                        } else {
                            mOnSessionStateListener.onLocationReady(pLocation, SISRecordingSessionHandler.this);
                            lastLocationFix = pLocation.getTime();
                            logData(pLocation, null);
                        }
                    } else if (mIsInZone) {
                        // A fix inside the box that misses every zone clears the in-zone state and
                        // fires the leave event once.
                        mIsInZone = false;
                        mCommandSFLLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler()
                        {
                            @Override
                            public void run(final OnSISCommandSFLListener pOnSISCommandSFLListener)
                            {
                                pOnSISCommandSFLListener.onSISLeftTeamRecordingZone(getSISScheduledTeamSession());
                            }
                        });
                    }
                } else {
                    if (mIsInZone) {
                        mIsInZone = false;
                        mCommandSFLLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
                            @Override
                            public void run(final OnSISCommandSFLListener pOnSISCommandSFLListener) {
                                pOnSISCommandSFLListener.onSISLeftTeamRecordingZone(getSISScheduledTeamSession());
                            }
                        });
                    }

                    // Runs after the leave event, so outside the box a GPS registration drops back
                    // to WIFI.
                    switchToNetworkProvider();
                }
            }
            else
            {
                SISLog.d(mCommandSFLLibrary, "Session not trackend");
            }
        }
    };



    private void startLocationFixIntervalChecker() {
        // A thread starts only once: after a pause bgThread still runs, after an ended period it
        // has quit, and then a new one takes its place.
        if (!bgThread.isAlive()) {
            bgThread = new HandlerThread("");
            bgThread.start();
            mLocationIntervalCheckHandler = new Handler(bgThread.getLooper());
        }
        // Removing queued runs before the direct run keeps a single repost chain. The first check
        // runs on the caller's thread, and later ones run on bgThread.
        mLocationIntervalCheckHandler.removeCallbacks(intervalCheckerRunnable);
        intervalCheckerRunnable.run();
    }


    private void stopLocationFixIntervalChecker() {
        // With no handler the checker never started, so no rapid request is stopped either. After
        // quit, the looper ends, and the next start creates a new thread.
        if (mLocationIntervalCheckHandler != null) {
            mLocationIntervalCheckHandler.removeCallbacks(intervalCheckerRunnable);
            bgThread.quit();

            stopRapidRequest();
        }
    }


    /**
     * The maximum tolerated interval between location fixes: the sampling interval increased by a slack percentage.
     */
    long getMaximumInterval() {
        // With interval 60000 ms this returns 72000. While interval is still -1, -1.2 truncates to
        // -1.
        return (long) (interval * PERCENTAGE_TOLERABLE_INTERVAL_SLACK);
    }

    private Runnable intervalCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            // With rapid sessions off the runnable neither checks nor reposts, so the chain ends.
            if (rapidSessionEnabled) {
                long maximumInterval = getMaximumInterval();

                /*
                check if the last location fix is older than expected, and if no rapid polling is in progress at the moment
                 */
                if (lastLocationFix != -1 && ((System.currentTimeMillis() - lastLocationFix) > interval) && mRapidSensorManagerListener == null) {

                    startRapidRequest(true);
                }
                mLocationIntervalCheckHandler.postDelayed(this, maximumInterval);
            }
        }
    };

    /**
     * Invoked when no fix was received within the expected interval, or when
     * a fix from mOnSISSensorManagerLocationListener was not precise enough.
     */
    synchronized void startRapidRequest(boolean fromTimer) {

        // The method is synchronized on this handler, so a precision trigger from a location
        // callback and a timer trigger from bgThread cannot both register a rapid listener.
        logData(null, "Attempting to start rapid request "+(fromTimer ? "From TIMER":" From PRECISION"));
        // Rapid sensing happens only inside a zone and never alongside a running rapid listener.
        if (mRapidSensorManagerListener == null && isInZone()) {
            // In cases where a session is a rapid session and the useris in zone, start rapid sensing

            if (!fromTimer && lastTimmeFromImpreciseFix > -1 && (System.currentTimeMillis()-lastTimmeFromImpreciseFix)<DELAY_DURATION_FOR_FORCING_PRECISION) {
                // Only precision-triggered starts are held back, for 600000 ms after a timeout
                // sent a fix worse than 60 m; timer-triggered starts ignore this. With such a fix
                // at T, a 35 m fix at T+5 min starts nothing, while one at T+11 min starts rapid
                // sensing.
                logData(null, "start stopped due to duration from last precsion check is less than -- phone in a covered position threshold: ");
                return;
            }

            logData(null, "rapid request started");

            mRapidSensorManagerListener = new OnSISSensorManagerLocationListener() {
                @Override
                public void onLocationReady(final Location pLocation) {
                    // Imprecise fixes are not sent now. Only the most accurate one is kept, ready
                    // for the timeout task.
                    if (pLocation.getAccuracy() > MINIMUM_PRECISION) {
                        logData(null, "location dropped due to bad precision");

                        // not precise, save the best and when rapid timer ends, send it
                        if (lastBestImpreciseFix == null) {
                            lastBestImpreciseFix = pLocation;
                        } else {
                            if (pLocation.getAccuracy() < lastBestImpreciseFix.getAccuracy()) {
                                lastBestImpreciseFix = pLocation;
                            }
                        }
                    } else {
                        // The renamed provider is not "fused", so logData records this string as
                        // the entry's debug text. The fix then goes through the main listener,
                        // with its zone and duplicate checks, before it is sent.
                        pLocation.setProvider("rapid: got location during rapid fix");

                        mOnSISSensorManagerLocationListener.onLocationReady(pLocation);
                        // Unregistering and clearing the field before stopRapidRequest lets a new
                        // rapid request start right away. Resetting lastTimmeFromImpreciseFix
                        // lifts the 10-minute hold after a precise fix.
                        SISManager.GetSISSensorManager().unregisterLocationListener(mRapidSensorManagerListener);
                        mRapidSensorManagerListener = null;
                        lastTimmeFromImpreciseFix = -1;
                        stopRapidRequest();
                    }

                }


            };


            // Register a fast-interval listener for rapid sensing
            final SISRecordingQoS recordingQoS = mSISTeamSession.getRecordingQoS();

            // Only mSensingModality is refreshed here. The rapid listener registers with
            // mCurrentSensingModality, so it uses whatever provider is already in place, WIFI or
            // GPS.
            mSensingModality = SISSensorManagerSensingModality.fromValue(recordingQoS.getSensingModality());


            SISSensorManagerBackgroundMode backgroundMode = SISSensorManagerBackgroundMode.ACTIVE_IN_BACKGROUND_AND_FOREGROUND;

            SISSensorManagerQoSParams.Builder builder = new SISSensorManagerQoSParams.Builder(mCurrentSensingModality, backgroundMode);
            builder.minDistance((float)recordingQoS.getDistanceFilter());
            // The 1000 ms interval is fixed regardless of the session sampling rate; only the
            // distance filter comes from the QoS.
            builder.interval(1000);
            SISManager.GetSISSensorManager().registerLocationListener(builder.build(), mRapidSensorManagerListener);

            // Cancels a timeout Timer left from an earlier request so that two timeouts never
            // race.
            if (rapidSensingEndTimer != null) {
                rapidSensingEndTimer.cancel();
            }

            rapidSensingEndTimer = new Timer();
            // Runs interval * 0.8 after the start, for example 48000 ms for interval 60000. If no
            // imprecise fix was collected, nothing is sent, and clearing the listener lets the
            // next checker tick retry.
            rapidSensingEndTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (lastBestImpreciseFix != null) {
                        logData(lastBestImpreciseFix, "rapid: fix taken as a result of not getting a reasonable fix till rapidsensing timedout");
                        // Moving lastLocationFix restarts the interval checker's clock and makes
                        // the main listener drop this same fix if it arrives again.
                        lastLocationFix = lastBestImpreciseFix.getTime();
                        mOnSessionStateListener.onLocationReady(lastBestImpreciseFix, SISRecordingSessionHandler.this);
                        if (lastBestImpreciseFix.getAccuracy() > PRECISION_LEVEL_FOR_RAPID_DELAY) {
                            // The fix time is used because the hold is later measured against
                            // System.currentTimeMillis.
                            lastTimmeFromImpreciseFix = lastBestImpreciseFix.getTime();
                        }


                        if (lastLocationFix < lastBestImpreciseFix.getTime()) {
                            lastLocationFix = lastBestImpreciseFix.getTime();
                        }

                        lastBestImpreciseFix = null;
                    }
                    stopRapidRequest();
                }
            }, (long) (interval * PERCENTAGE_INTERVAL_FOR_RAPID_TIMEOUT));

        }
    }

    private void stopRapidRequest() {
        // Safe to call repeatedly; each call logs a line, unregisters any rapid listener, drops
        // the best imprecise fix and cancels the timeout Timer. When called from inside the
        // timeout task, cancel lets that task finish.
        logData(null, "stopping rapid request");

        if(mRapidSensorManagerListener != null) {
            SISManager.GetSISSensorManager().unregisterLocationListener(mRapidSensorManagerListener);
            mRapidSensorManagerListener = null;


        }
        lastBestImpreciseFix = null;

        if (rapidSensingEndTimer != null)
        {
            rapidSensingEndTimer.purge();
            rapidSensingEndTimer.cancel();
            rapidSensingEndTimer = null;
        }
    }

    public boolean isActive() {
        return this.mIsActive;
    }

    public void setSessionStateListener(OnSessionStateListener listener)
    {
        // Replaces the receiver of accepted fixes and of finish events; the constructor's null
        // check does not apply here.
        this.mOnSessionStateListener = listener;
    }

    public boolean isInZone() {
        return mIsInZone;
    }

    public void setIsInZone(boolean isInZone) {
        // Presetting the state changes whether enter or leave events fire for the next fix and
        // whether rapid requests may start.
        mIsInZone = isInZone;
    }

    // Session log written to file through Gson serialization

    class SISRecordingLog {
        @SerializedName("licenseKey")
        private String mLicenseKey;

        @SerializedName("userKey")
        private String mUserKey;

        @SerializedName("sessionid")
        private String mSessionId;

        @SerializedName("data")
        private List<SISLogData> mData;


    }

    /**
     * One log entry. Location entries fill the fix fields, while "log" entries carry only time,
     * type and debug text, leaving the other boxed fields null.
     */
    class SISLogData {

        @SerializedName("speed")
        private Double mSpeed;

        @SerializedName("precision")
        private Integer mPrecision;

        @SerializedName("type")
        private String mType;

        @SerializedName("device")
        private String mDevice;

        /**
         * Seconds since the epoch with a fractional part, for example 123456 ms becomes 123.456.
         */
        @SerializedName("creationTime")
        private Double mCreationTime;

        @SerializedName("latitude")
        private Double mLatitude;

        @SerializedName("longitude")
        private Double mLongitude;

        @SerializedName("heading")
        private Integer mHeading;

        @SerializedName("debug")
        private String debug;


    }


    void saveLog() {
        // The file name joins the session id and the current millis, so each saved period gets its
        // own name. The list is assigned by reference, not copied.
        SISRecordingLog recordingLog = new SISRecordingLog();

        recordingLog.mSessionId = mSISTeamSession.getId();
        recordingLog.mLicenseKey = SISManager.GetSISAuthenticationManager().getLicenseKey();
        recordingLog.mUserKey = mCommandSFLLibrary.getUserKey();
        recordingLog.mData = logDataList;

        FileLoggerUtils.serializeUploadSessionsDataToFile(mCommandSFLLibrary, "recording", mSISTeamSession.getId()+"-"+System.currentTimeMillis(), recordingLog);




    }




    void logData(final Location pLocation, String message) {

        // Nothing is recorded when file logging is off, but the lock is still taken.
        synchronized (locationLogLock) {

            //log location data
            if (mCommandSFLLibrary.isLoggingSessionToFile()) {
                SISLogData data = new SISLogData();

                if (pLocation != null) {
                    // Missing bearing, accuracy or speed are stored as -1. Accuracy and bearing
                    // are truncated, so 12.7 m is stored as precision 12.
                    data.mCreationTime = (double) pLocation.getTime() / 1000;
                    data.mDevice = "android";
                    data.mHeading = (pLocation.hasBearing() ? (int) pLocation.getBearing() : -1);
                    data.mLatitude = pLocation.getLatitude();
                    data.mLongitude = pLocation.getLongitude();
                    data.mPrecision = pLocation.hasAccuracy() ? (int) pLocation.getAccuracy() : -1;
                    data.mSpeed = (double) ((pLocation.hasSpeed() ? pLocation.getSpeed() : -1));
                    data.mType = SISDataPacketType.LOCATION.toString();

                    // A provider other than "fused", such as the rapid marker, is kept as debug
                    // text; a message passed alongside replaces it.
                    if (pLocation.getProvider() != null) {
                        if (!pLocation.getProvider().equals("fused")) {
                            data.debug = pLocation.getProvider();
                        }
                    }

                } else {
                    data.mCreationTime = (((double) System.currentTimeMillis()) / 1000);
                    data.mType = "log";
                }

                if (message != null) {
                    data.debug = message;
                }


                logDataList.add(data);
            }

        }

    }

    public boolean isSessionLocationTracked() {
        return mIsSessionLocationTracked;
    }

    public void setSessionLocationTracked(boolean sessionLocationTracked) {
        // Gates onLocationReady together with the library-wide tracking flag; scheduleSession,
        // pauseSession and startSessionRecording all set it.
        mIsSessionLocationTracked = sessionLocationTracked;
    }
}
