package de.dalnovan.siscommand.ui.main;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.SISActivity;
import de.dalnovan.siscommand.fragments.BaseFragment;
import de.dalnovan.siscommand.fragments.MapFragment;
import de.dalnovan.siscommand.fragments.SettingsFragment;
import de.dalnovan.siscommand.ui.command.CommandFragment;
import de.dalnovan.siscommand.ui.messaging.MessageReportHolderFragment;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;

/**
 * Hosts the bottom navigation and shows exactly one tab fragment at a time in content_main. Each
 * tab's fragment is built on first use and then reused for later selections.
 */
public class MainActivity extends SISActivity implements BaseFragment.ViewsHelperManager {
    private BottomNavigationView mBottomNavigationView;

    private SettingsFragment mSettingsFragment;
    private CommandFragment mCommandFragment;
    private MapFragment mMapFragment;
    private MessageReportHolderFragment mMessageReportHolderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

    }

    @Override
    public void onSessionsMapShowRequsted(SISScheduledTeamSession schedule) {

    }

    @Override
    public void onMessagesShowRequested(SISChannel selectedChannel) {

    }

    @Override
    public void onViewURLRequested(String url) {

    }
}
