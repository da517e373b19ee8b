package de.dalnovan.siscommand.fragments;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import de.dalnovan.siscommand.SISActivity;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;

/**
 * Base fragment class that handles some fragment specific views tasks
 */

public abstract class BaseFragment extends Fragment {

    /**
     * Interface for handling current view
     */
    public interface ViewsHelperManager{
        void onMessagesShowRequested(SISChannel channel);
        void onSessionsHomeShowRequested();
        void onSessionsMapShowRequsted(SISScheduledTeamSession session);
        void onViewURLRequested(String url);
    }

    private ViewsHelperManager mViewManager;
    private SISActivity mActivity;

    /**
     * Enforces the host contract. The context must be an Activity that implements
     * ViewsHelperManager and extends SISActivity; otherwise an IllegalArgumentException is thrown.
     * The interface check runs first, so a host failing both checks reports the interface message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = (Activity)context;
        if (!(activity instanceof ViewsHelperManager)){
            throw new IllegalArgumentException("Attached activity must implement ViewManager interface");
        }
        mViewManager = (ViewsHelperManager)activity;

        if (!(activity instanceof SISActivity)){
            throw new IllegalArgumentException("Attached activity must extend SISActivity class");
        }
        mActivity = (SISActivity)activity;
    }

    /**
     * Sis activity to which the fragment is attached to.
     * @return {@link SISActivity}
     * @see SISActivity
     */
    protected SISActivity getSISActivity() {
        // Null until onAttach has run.
        return mActivity;
    }

    /**
     * Views helper to show view
     * @return {@link ViewsHelperManager}
     * @see ViewsHelperManager
     */
    public ViewsHelperManager getViewManager() {
        return mViewManager;
    }

    /**
     * Controls if the status bar is visible for the fragment
     * @return boolean is visible
     */
    public boolean isStatusBarVisible() {
        // Default for fragments. Subclasses override it to hide the status bar.
        return true;
    }

    /**
     * Controls if the back button is visible on the status bar.
     * @return boolean is visible
     */
    public boolean isBackButtonVisible() {
        // Default for fragments. Subclasses override it to show the back button.
        return false;
    }

}
