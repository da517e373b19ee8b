/*
 * Shows the message channels in a list and keeps it current as messaging events arrive. Once the
 * host activity reports that the framework finished initializing with OK status, the fragment
 * loads channels and registers for location-based, broadcast and channel-deletion events, each of
 * which reloads the list. Each reload fetches channels on a worker thread, passes them to the
 * host's channel tab, and posts the adapter update back to the UI thread. The host must be a
 * MainActivity, since several methods cast to it.
 */
package de.dalnovan.siscommand.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.siscommand.adapter.ChannelAdapter;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.sfl.messaging.OnSISMessagingSFLMessagesListener;
import de.dalnovan.sisframework.sfl.messaging.SISMessagingSFLLibrary;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;

import java.util.List;
import java.util.Stack;

public class ChannelsFragments  extends BaseFragment {

    /**
     * Shared instance returned by getInstance; created on the first call and reused afterwards, so
     * every caller gets the same fragment.
     */
    public static ChannelsFragments currentFrag = null;

    public static ChannelsFragments getInstance() {

        if (currentFrag == null) {
            currentFrag = new ChannelsFragments();
        }

        return currentFrag;
    }

    public String TAG = "LIST_HOME";

    Activity activity;
    RecyclerView recyclerView;
    ChannelAdapter mChannelsAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    Stack<Fragment> backstack;
    Type type;

    public enum Type {
        Normal_List,
        List_Icons
    }

    /**
     * All three messaging events trigger the same full reload; the list of deleted channel ids is
     * not used.
     */
    private OnSISMessagingSFLMessagesListener mSFLMessagingListener = new OnSISMessagingSFLMessagesListener() {
        @Override
        public void onSISLocationBasedMessagesAvailable() {
            updateData();
        }

        @Override
        public void onSISBroadcastMessagesAvailable() {
            updateData();
        }

        @Override
        public void onSISMessageChannelsDeleted(List<String> channels) {
            updateData();

        }
    };
    private OnInitializationDoneListener mOnInitializationDoneListener = new OnInitializationDoneListener() {
        @Override
        public void onInitializationDone(SISStatus status) {
            // Registration with the messaging library happens only on OK status, so a failed
            // initialization leaves the list empty and no later events arrive.
            if (status== SISStatus.OK) {
                updateData();
                SISMessagingSFLLibrary.getInstance(getSISActivity()).registerOnSISMessagingSFLMessagesListener(mSFLMessagingListener);
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Retains the fragment across configuration changes; each onCreateView still builds a new
        // recycler view and adapter and registers the init listener again.
        setRetainInstance(true);
        {
            // Inflate the layout for this fragment
            activity = getActivity();
            ((MainActivity) (activity)).updateActionBar(false, getResources().getString(R.string.fragment_channel_subtitle));
            View view = inflater.inflate(R.layout.fragment_listrecyclers, container, false);


            recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
            recyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);

            mChannelsAdapter = new ChannelAdapter(activity);

            recyclerView.setAdapter(mChannelsAdapter);

            // Registering here rather than loading directly defers the first load until the
            // framework reports that it is ready.
            getSISActivity().addSISFrameworkInitializationListener(mOnInitializationDoneListener);

            return view;
        }
    }

    protected void updateData()
    {
        // The attachment check runs on the UI thread, so getActivity is read there. The fetch runs
        // on a new thread, and the tab update is called from that worker thread; only the adapter
        // update is posted back to the UI thread.
        getSISActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity context = ChannelsFragments.this.getActivity();
                if (context != null) {
                    // Only runs while the fragment is still attached to an activity.
                    new Thread( new Runnable(){
                        @Override
                        public void run() {
                            List<SISChannel> channels = SISMessagingSFLLibrary.getInstance(getSISActivity()).getSISChannels();
                            ((MainActivity) context).upDateChannelTabItem(channels);
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mChannelsAdapter.updateChannels(channels);
                                }
                            });
                        }
                    }).start();
                }
            }
        });



    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        inflater.inflate(R.menu.menu_list, menu);
    }

    /**
     * Assumes the fragment is attached to a MainActivity with an action bar; it clears the up
     * arrow and sets the channel subtitle.
     */
    public void updateActionBar() {
        MainActivity homeActivity = (MainActivity) getActivity();
        ActionBar actionBar = homeActivity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setSubtitle(getResources().getString(R.string.fragment_channel_subtitle));

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // When the fragment's menu becomes visible and the fragment is attached, the action bar
        // subtitle is reset to the channel subtitle without the up arrow.
        if (menuVisible && getActivity() != null) {
            MainActivity homeActivity = (MainActivity) getActivity();
            homeActivity.updateActionBar(false, getResources().getString(R.string.fragment_channel_subtitle));
        }
    }

    /**
     * Overrides the base default of false so the back button is shown for this fragment.
     */
    @Override
    public boolean isBackButtonVisible() {
        return true;
    }
}
