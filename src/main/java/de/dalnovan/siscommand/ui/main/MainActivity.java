package de.dalnovan.siscommand.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.SISActivity;
import de.dalnovan.siscommand.SISApplication;
import de.dalnovan.siscommand.activities.LicenceKeyActivity;
import de.dalnovan.siscommand.fragments.BaseFragment;
import de.dalnovan.siscommand.fragments.CommandMapFragment;
import de.dalnovan.siscommand.fragments.MapFragment;
import de.dalnovan.siscommand.fragments.SettingsFragment;
import de.dalnovan.siscommand.ui.command.CommandFragment;
import de.dalnovan.siscommand.ui.messaging.MessageReportHolderFragment;
import de.dalnovan.siscommand.utilities.Preferences;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;
import de.dalnovan.sisframework.sfl.messaging.SISMessagingSFLLibrary;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the bottom navigation and shows exactly one tab fragment at a time in content_main. Each
 * tab's fragment is built on first use and then reused for later selections.
 */
public class MainActivity extends SISActivity implements BaseFragment.ViewsHelperManager {
    /**
     * LicenceKeyActivity answers this request with the boolean extra "result".
     */
    public static final int REQUEST_CODE_LICENCE = 1;

    /**
     * The main screen while it exists, null otherwise.
     */
    public static Activity currentInstance = null;

    private BottomNavigationView mBottomNavigationView;

    private SettingsFragment mSettingsFragment;
    private CommandFragment mCommandFragment;
    private MapFragment mMapFragment;
    private MessageReportHolderFragment mMessageReportHolderFragment;

    private OnInitializationDoneListener mOnInitializationDoneListener = new OnInitializationDoneListener() {
        @Override
        public void onInitializationDone(SISStatus status) {
            if (status == SISStatus.OK) {
                hideLoadingLayout();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;

        // Nothing but the licence screen opens until the app is activated.
        if (!Preferences.isSISAppActivated(this)) {
            startActivityForResult(new Intent(this, LicenceKeyActivity.class), REQUEST_CODE_LICENCE);
            return;
        }

        setContentView(R.layout.activity_main2);

        // remove shadow bellow toolbar
        getSupportActionBar().setElevation(0);

        // The messages tab is shown first, before the navigation listener exists, so no selection
        // event fires for this initial load.
        loadFragment(getReportMessageHolderFragment());

        mBottomNavigationView = findViewById(R.id.bottom_navigation);

        mBottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // An unknown item id leaves this null, so loadFragment changes nothing,
                        // yet the item is still reported as selected.
                        Fragment fragment = null;
                        switch (item.getItemId()) {
                            case R.id.action_messages:
                                fragment = getReportMessageHolderFragment();
                                break;
                            case R.id.action_map:
                                fragment = getMapFragment();
                                break;
                            case R.id.action_command:
                                fragment = getCommandFragment();
                                break;
                            case R.id.action_settings:
                                fragment = getSettingsFragment();
                                break;
                        }
                        loadFragment(fragment);
                        return true;
                    }
                }
        );

        ((SISApplication) getApplication()).initializeFramework();
        addSISFrameworkInitializationListener(mOnInitializationDoneListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LICENCE) {
            if (Preferences.isSISAppActivated(this)) {
                // Builds the screen again, now activated.
                recreate();
            } else if (resultCode == RESULT_OK) {
                // A refused licence from a QR code: the key is typed in next.
                startActivityForResult(new Intent(this, LicenceKeyActivity.class), REQUEST_CODE_LICENCE);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentInstance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentInstance == this) {
            currentInstance = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The back arrow that updateActionBar shows.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the loading view once the framework is initialized or the user key is given. May be
     * called from any thread.
     */
    public void hideLoadingLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View loadingLayout = findViewById(R.id.loadingLayout);
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows or hides the back arrow and sets the subtitle of the action bar.
     */
    public void updateActionBar(boolean showBackButton, String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBackButton);
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * Shows the number of unread messages of the given channels on the messages tab. Called from
     * a background thread.
     */
    public void upDateChannelTabItem(List<SISChannel> channels) {
        int unread = 0;
        SISMessagingSFLLibrary library = SISMessagingSFLLibrary.getInstance(this);
        for (SISChannel channel : channels) {
            unread += library.getTotalUnreadCountForMessageChannel(channel);
        }
        final String title = getString(R.string.nav_messages) + (unread > 0 ? " (" + unread + ")" : "");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBottomNavigationView.getMenu().findItem(R.id.action_messages).setTitle(title);
            }
        });
    }

    /**
     * Tells in the action bar whether crowd sensing is running.
     */
    public void updateCrowdSensingStatus(boolean isActive) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setSubtitle(isActive ? getString(R.string.crowd_sensing_ongoing) : null);
                }
            }
        });
    }

    /**
     * replace() drops whatever fragment content_main held. Returns false, and commits nothing, for
     * a null fragment.
     */
    private boolean loadFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    /**
     * Returns the same instance on every call, so going back to a tab reattaches the existing
     * object instead of building a new one.
     */
    private Fragment getReportMessageHolderFragment() {
        if (mMessageReportHolderFragment == null){
            mMessageReportHolderFragment = new MessageReportHolderFragment();
        }
        return mMessageReportHolderFragment;
    }

    private Fragment getMapFragment() {
        if (mMapFragment == null){
            mMapFragment = new MapFragment();
        }
        return mMapFragment;
    }

    private Fragment getCommandFragment() {
        if (mCommandFragment == null){
            mCommandFragment = new CommandFragment();
        }
        return mCommandFragment;
    }

    private Fragment getSettingsFragment(){
        if(mSettingsFragment == null){
            mSettingsFragment = new SettingsFragment();
        }
        return mSettingsFragment;
    }

    @Override
    public void onSessionsHomeShowRequested() {
        mBottomNavigationView.setSelectedItemId(R.id.action_command);
    }

    @Override
    public void onSessionsMapShowRequsted(SISScheduledTeamSession schedule) {
        List<SISTeamSession> sessions = new ArrayList<>();
        sessions.add(schedule.getSISTeamSession());
        // On the back stack, so back returns to the session list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, CommandMapFragment.newInstance(sessions))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onMessagesShowRequested(SISChannel selectedChannel) {
        mBottomNavigationView.setSelectedItemId(R.id.action_messages);
    }

    @Override
    public void onViewURLRequested(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
