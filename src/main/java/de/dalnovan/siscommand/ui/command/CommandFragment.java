/*
 * Shows the user's active and scheduled team sessions in a list and offers one button that pauses
 * or resumes location tracking for every active session. The view model pushes session lists
 * through LiveData observers into the fragment's fields, and each push rebuilds the adapter's rows
 * through getAllSessionsWrapped. updateLayout picks one of three panels (tracking off, no
 * sessions, session list) from the library's general tracking flag and the stored lists. The
 * tracking flag is shared with the persisted session-paused preference: onCommandButtonClicked
 * writes both, and updateCommandButton re-derives the flag from the preference and from the
 * library's per-session state. onCreateView must build the adapter before the observers set up in
 * onActivityCreated use it.
 */
package de.dalnovan.siscommand.ui.command;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.siscommand.adapter.CommandSessionAdapter;
import de.dalnovan.siscommand.fragments.BaseFragment;
import de.dalnovan.siscommand.helpers.CommandSessionFragmentMapHelper;
import de.dalnovan.siscommand.utilities.InjectorUtils;
import de.dalnovan.siscommand.utilities.Preferences;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CommandFragment extends BaseFragment
{
    /**
     * Log tag passed to every SISLog call in this class.
     */
    private static final String TAG = CommandFragment.class.getSimpleName();
    /**
     * Filled by the first getInstance call; nothing in this class resets it, so later calls return
     * that same fragment.
     */
    public static CommandFragment currentInstance = null;
    /**
     * Renders day.month.year, then a tab, dash and tab, then 24-hour hours:minutes:seconds.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy \t - \t HH:mm:ss");
    /**
     * Set in onCreateView; cast to MainActivity in updateToolbar and passed to the library as its
     * context.
     */
    private Activity mActivity;
    private CommandViewModel mViewModel;
    private CommandSessionFragmentMapHelper activeHelper;

    //ui elements
    private View mView;
    private ImageView ivCommandButton;
    private ImageView ivCommandSendingStatus;
    private TextView tvDataTransmitted;
    private RecyclerView rvCommandSessions;
    private ConstraintLayout clTrackingOff;
    private ConstraintLayout clSessionsEmpty;
    private ConstraintLayout clSessionsHolder;
    /**
     * Created once in onCreateView; its rows are replaced by each active or scheduled session
     * update.
     */
    private CommandSessionAdapter mSessionAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    //session tracking
    private boolean isSessionActive = false; //set true if there are active sessions
    /**
     * Overwritten by updateCommandButton from the persisted paused preference, so a change here
     * only lasts if the preference is written too.
     */
    private boolean tracking = true; //set true if sensor data is sending

    /**
     * Null until the first LiveData emission or setter call; the private getters replace null with
     * an empty list.
     */
    private List<SISScheduledTeamSession> mActiveSessions;
    private List<SISScheduledTeamSession> mScheduledSessions;
    private List<SISTeamSession> mDebugSessions;

    /**
     * Tells the adapter whether a row came from the active list or from the filtered scheduled
     * list.
     */
    public enum SensingType{
        Active,
        Inactive
    }

    /**
     * Pairs a session with its SensingType so active and scheduled sessions can share one adapter
     * list.
     */
    public class CommandSessionWrapper{
        SensingType type;
        SISScheduledTeamSession session;

        CommandSessionWrapper(SensingType type, SISScheduledTeamSession session) {
            this.type = type;
            this.session = session;
        }

        public SensingType getType() {
            return type;
        }

        public SISScheduledTeamSession getSession() {
            return session;
        }
    }

    /**
     * return an instance on this fragment
     * @return {@link CommandFragment} instance
     */
    public static CommandFragment getInstance()
    {
        // Lazy creation: only the first call constructs the fragment.
        if (currentInstance == null)
        {
            currentInstance = new CommandFragment();
        }
        return currentInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Keeps this fragment object across configuration changes, so its fields survive while the
        // view is inflated again.
        setRetainInstance(true);
        mActivity = getActivity();

        mView = inflater.inflate(R.layout.fragment_command, container, false);
        mSwipeRefreshLayout = mView.findViewById(R.id.swipe_refresh_layout_command);

        clTrackingOff = mView.findViewById(R.id.cl_command_tracking_off);
        clSessionsEmpty = mView.findViewById(R.id.cl_command_sessions_empty);
        clSessionsHolder = mView.findViewById(R.id.cl_command_sessions_holder);

        ivCommandButton = mView.findViewById(R.id.iv_command_button);
        ivCommandSendingStatus = mView.findViewById(R.id.iv_command_status);
        tvDataTransmitted = mView.findViewById(R.id.tv_command_data_text);

        // Pull-to-refresh only re-runs updateLayout, which posts its work to the UI thread, so the
        // spinner is stopped straight away.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateLayout();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        ivCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommandButtonClicked();
            }
        });

        rvCommandSessions = mView.findViewById(R.id.rv_command_sessions);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false);
        rvCommandSessions.setLayoutManager(llm);
        rvCommandSessions.setHasFixedSize(true);
        // The lists are usually still null here, so the getters return empty lists and the adapter
        // starts without rows until the observers fire.
        mSessionAdapter = new CommandSessionAdapter(getSISActivity(), getAllSessionsWrapped());
        rvCommandSessions.setAdapter(mSessionAdapter);

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is scoped to this fragment and built by the factory from InjectorUtils
        // with the context and SIS activity.
        mViewModel = ViewModelProviders.of(this,
                InjectorUtils.provideCommandViewModelFactory(getContext(), getSISActivity()))
                .get(CommandViewModel.class);
        // The view model gets a reference back to this fragment before initialize is called.
        mViewModel.setCommandFragment(this);
        mViewModel.initialize();

        // Sets isSessionActive from whether the list has entries, then rebuilds all rows; the
        // visible panel is not switched here, only on refresh or a tracking change callback.
        mViewModel.getLiveActiveSessions().observe(this, activeSessions -> {
            SISLog.d(TAG, "Live active sessions changed");
            if(activeSessions.isEmpty()) {
                isSessionActive = false;
            } else {
                isSessionActive = true;
            }

            mActiveSessions = activeSessions;
            mSessionAdapter.updateSessions(getAllSessionsWrapped());
        });

        mViewModel.getLiveScheduledSessions().observe(this, scheduledSessions -> {
            SISLog.d(TAG, "Live scheduled sessions changed");
            mScheduledSessions = scheduledSessions;
            // Scheduled rows depend on the active list too, so the whole wrapped list is rebuilt
            // rather than only the scheduled part.
            mSessionAdapter.updateSessions(getAllSessionsWrapped());
        });

        mViewModel.getLiveDebugSessions().observe(this, debugSessions -> {
            SISLog.d(TAG, "Live debug sessions changed");
            // Debug sessions are only stored; they are not added to the adapter rows.
            mDebugSessions = debugSessions;
        });
    }

    @Override
    public void setMenuVisibility(boolean visible)
    {
        super.setMenuVisibility(visible);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reflects the most recent active-sessions emission: true when that list had at least one
     * entry.
     */
    public boolean isSessionActive() {
        return isSessionActive;
    }

    /**
     * update toolbar based on crowd sensing status
     */
    public void updateToolbar(boolean isActive) {
        // Any exception, such as a null activity or one that is not a MainActivity, is caught and
        // printed, and the toolbar stays unchanged.
        try {
            ((MainActivity)mActivity).updateCrowdSensingStatus(isActive);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * updates layout to contain all changed information
     */
    void updateLayout() {
        try {
            // If the fragment is detached, getActivity returns null and the resulting exception is
            // caught below, so no panel changes.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //check general location tracking
                    if(SISCommandSFLLibrary.getInstance(mActivity).isGeneralLocationTracked()) {
                        SISLog.d(TAG, "general location tracked");
                        //show layout depending on empty sessions
                        if(getScheduledSessions().isEmpty() && getActiveSessions().isEmpty()) {
                            SISLog.d(TAG, "sessions empty");
                            showCommandSessionsEmptyUI(true);
                        } else {
                            SISLog.d(TAG, "sessions not empty");
                            showCommandSessionsUI(true);
                            //set command button pause or resume depending of app status
                            updateCommandButton();
                            // Uses the tracking flag that updateCommandButton has just re-derived
                            // on the line before.
                            showDataTransmitted(isSessionActive);
                        }
                    } else {
                        SISLog.d(TAG, "general location not tracked");
                        showCommandTrackingOffUI(true);
                    }
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The three panels are mutually exclusive: showing one hides the other two, and the hide
     * branch only sets GONE, so the calls don't recurse.
     */
    private void showCommandTrackingOffUI(boolean show) {
        if(show) {
            clTrackingOff.setVisibility(View.VISIBLE);
            showCommandSessionsEmptyUI(false);
            showCommandSessionsUI(false);
        } else {
            clTrackingOff.setVisibility(View.GONE);
        }
    }

    private void showCommandSessionsEmptyUI(boolean show) {
        if(show) {
            clSessionsEmpty.setVisibility(View.VISIBLE);
            showCommandTrackingOffUI(false);
            showCommandSessionsUI(false);
        } else {
            clSessionsEmpty.setVisibility(View.GONE);
        }
    }

    private void showCommandSessionsUI(boolean show) {
        if(show) {
            clSessionsHolder.setVisibility(View.VISIBLE);
            showCommandTrackingOffUI(false);
            showCommandSessionsEmptyUI(false);
        } else {
            clSessionsHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the sending icon and text only when both show and tracking are true; the other three
     * combinations show the not-sending state.
     */
    private void showDataTransmitted(boolean show) {
        if(show) {
            if(tracking) {
                //display sensor data is being sent
                ivCommandSendingStatus.setImageDrawable(getResources().getDrawable(R.drawable.sending));
                tvDataTransmitted.setText(R.string.command_data_transmitted);
            } else {
                //display sensor data is not being sent
                ivCommandSendingStatus.setImageDrawable(getResources().getDrawable(R.drawable.not_sending));
                tvDataTransmitted.setText(R.string.command_no_data_transmitted);
            }
        } else {
            //display sensor data is not being sent
            ivCommandSendingStatus.setImageDrawable(getResources().getDrawable(R.drawable.not_sending));
            tvDataTransmitted.setText(R.string.command_no_data_transmitted);
        }
    }

    /**
     * With no active sessions nothing is toggled and only the button icon is refreshed.
     */
    private void onCommandButtonClicked() {
        SISLog.d(TAG, "onCommandButtonClicked");
        try {
            if (!getActiveSessions().isEmpty()) {
                if(tracking) {
                    //pause all session trackings
                    SISLog.d(TAG, "onCommandButtonClicked: stopping tracking");
                    tracking = false;
                    // The preference is written before the sessions are updated, so the
                    // updateCommandButton call at the end reads the new paused state.
                    Preferences.setSessionPaused(getContext(), true);
                    for(SISScheduledTeamSession session : getActiveSessions()) {
                        SISLog.d(TAG, "onCommandButtonClicked: "+session.getSISTeamSession().getId() + ", "+tracking);
                        // Applies the new tracking value to each active session's team session
                        // through the library.
                        SISCommandSFLLibrary.getInstance(getContext()).setSessionLocationTracked(session.getSISTeamSession(), tracking);
                    }
                }
                else {
                    //continue all session trackings
                    SISLog.d(TAG, "onCommandButtonClicked: starting tracking");
                    tracking = true;
                    Preferences.setSessionPaused(getContext(), false);
                    for(SISScheduledTeamSession session : getActiveSessions()) {
                        SISLog.d(TAG, "onCommandButtonClicked: "+session.getSISTeamSession().getId() + ", "+tracking);
                        SISCommandSFLLibrary.getInstance(getContext()).setSessionLocationTracked(session.getSISTeamSession(), tracking);
                    }
                }
            }
            // Re-derives tracking from the preference and the library, so if any active session
            // still reports untracked after a resume, the button goes back to the paused state.
            updateCommandButton();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: preference not paused, two active sessions, the library reports the second
     * untracked, so tracking becomes false, the preference is set to paused and the resume icon is
     * shown.
     */
    private void updateCommandButton() {
        try {
            tracking = !Preferences.getSessionPaused(getContext());
            if (!getActiveSessions().isEmpty()) {
                for (SISScheduledTeamSession session : getActiveSessions()) {
                    if (!SISCommandSFLLibrary.getInstance(mActivity).isSessionLocationTracked(session.getSISTeamSession()))
                    {
                        tracking = false;
                        Preferences.setSessionPaused(getContext(), true);
                    }
                }
                if (!tracking)
                    ivCommandButton.setImageDrawable(getResources().getDrawable(R.drawable.resume));
                else
                    ivCommandButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_enabled));
            }
            else if(!mViewModel.getScheduledSessions().isEmpty()) {
                ivCommandButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_disabled));
                Preferences.setSessionPaused(getContext(), false);
            } else {
                // With no sessions at all, only the paused preference is cleared and the icon is
                // left as it was.
                Preferences.setSessionPaused(getContext(), false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The tracked argument is only logged; updateLayout reads the current state from the library
     * itself.
     */
    public void onSISCommandLocationTrackingChanged(boolean tracked) {
        SISLog.d(TAG, "onSISCommandLocationTrackingChanged: "+tracked);
        updateLayout();
    }

    /**
     * The empty list is stored in the field, so later calls return that same object until a setter
     * or observer replaces it.
     */
    private List<SISScheduledTeamSession> getActiveSessions() {
        if(mActiveSessions == null) {
            mActiveSessions = new ArrayList<>();
        }
        return mActiveSessions;
    }

    public void setActiveSessions(List<SISScheduledTeamSession> activeSessions) {
        this.mActiveSessions = activeSessions;
    }

    /**
     * Each active session becomes one Active row, in list order.
     */
    private List<CommandSessionWrapper> getActiveSessionsWrapped() {
        List<CommandSessionWrapper> wrapped = new ArrayList<>();
        for(SISScheduledTeamSession session : getActiveSessions()) {
            wrapped.add(new CommandSessionWrapper(SensingType.Active, session));
        }
        return wrapped;
    }

    private List<SISScheduledTeamSession> getScheduledSessions() {
        if(mScheduledSessions == null) {
            mScheduledSessions = new ArrayList<>();
        }
        return mScheduledSessions;
    }

    public void setScheduledSessions(List<SISScheduledTeamSession> scheduledSessions) {
        this.mScheduledSessions = scheduledSessions;
    }

    /**
     * Keeps a scheduled session only if no active session has the same team session id and its end
     * time is still ahead; with epoch milliseconds, an end time equal to the current time is
     * already dropped.
     */
    private List<CommandSessionWrapper> getScheduledSessionsWrapped() {
        List<CommandSessionWrapper> wrapped = new ArrayList<>();
        for(SISScheduledTeamSession session : getScheduledSessions()) {
            boolean isScheduled = true;
            //check that no already active session is included in scheduled session list
            for(SISScheduledTeamSession active: getActiveSessions()) {
                if(session.getSISTeamSession().getId().equals(active.getSISTeamSession().getId())) {
                    isScheduled = false;
                }
            }
            //skip scheduled sessions whose end time is already over
            if(session.getEndTime() <= System.currentTimeMillis()) {
                isScheduled = false;
            }
            if(isScheduled) {
                wrapped.add(new CommandSessionWrapper(SensingType.Inactive, session));
            }
        }
        return wrapped;
    }

    /**
     * Returns an empty list rather than null before any debug sessions arrive.
     */
    public List<SISTeamSession> getDebugSessions() {
        if(mDebugSessions == null) {
            mDebugSessions = new ArrayList<>();
        }
        return mDebugSessions;
    }

    public void setDebugSessions(List<SISTeamSession> debugSessions) {
        this.mDebugSessions = debugSessions;
    }

    /**
     * Active rows come first, followed by the remaining scheduled rows, and the adapter shows them
     * in that order.
     */
    private List<CommandSessionWrapper> getAllSessionsWrapped() {
        List<CommandSessionWrapper> allWrappedSessions = new ArrayList<>();
        allWrappedSessions.addAll(getActiveSessionsWrapped());
        allWrappedSessions.addAll(getScheduledSessionsWrapped());
        return allWrappedSessions;
    }
}
