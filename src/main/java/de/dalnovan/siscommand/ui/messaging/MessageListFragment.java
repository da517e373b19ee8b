/*
 * Lists inbox messages from a MessageViewModel in a RecyclerView. It supports pull-to-refresh,
 * swipe-left deletion, tap to open the detail screen, two floating buttons that start report
 * screens, and a popup channel filter. The view model is created in onActivityCreated, and its
 * messages LiveData feeds the adapter together with channel names; refreshes come from the swipe
 * gesture and from every onResume. The filter popup is rebuilt on each open from the view model's
 * channels. Its click listener updates a lazily created MessageFilter, whose update callback
 * pushes the selected channels back into the view model.
 */
package de.dalnovan.siscommand.ui.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.activities.ReportActivity;
import de.dalnovan.siscommand.fragments.BaseFragment;
import de.dalnovan.siscommand.sis.messaging.MessageFilter;
import de.dalnovan.siscommand.utilities.InjectorUtils;
import de.dalnovan.sisframework.sfl.messaging.SISMessagingSFLLibrary;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;
import de.dalnovan.sisframework.utils.SISTextUtils;

import java.util.HashMap;
import java.util.Objects;

public class MessageListFragment extends BaseFragment implements
        TracksAdapterMessages.TrackAdapterOnItemClickHandler,
        RecyclerItemTouchHelperMessages.RecyclerItemTouchHelperListener {
    private static final String TAG = MessageListFragment.class.getSimpleName();
    /**
     * Bundle key for the layout manager's saved scroll state; the class-name prefix keeps it apart
     * from other keys in the same bundle.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = MessageListFragment.class.getSimpleName() + ".recycler.layout";

    private RecyclerView mRecyclerView;
    private TracksAdapterMessages mTracksAdapterMessages;
    private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener;
    private MenuItem mSelectedAllMessagesItem;
    /**
     * Maps "All" and each channel id to its popup item; rebuilt on every filter open and searched
     * by the click listener to find which entry was tapped.
     */
    private HashMap<String, MenuItem> mMenuChannels;
    /**
     * Channel id to channel, also rebuilt on every open; channels sharing an id collapse into one
     * entry.
     */
    private HashMap<String, SISChannel> mChannels;

    private MessageFilter mMessageFilter;
    /**
     * Position of the last tapped message, -1 until the first tap; the filter listener sets it to
     * 0 after a channel toggle.
     */
    private int mPosition = -1;

    private MessageViewModel mViewModel;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public MessageListFragment() {

    }

    public static MessageListFragment getInstance() {
        return new MessageListFragment();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets this fragment receive onOptionsItemSelected for the filter action, whose menu item
        // is inflated by the holder fragment.
        setHasOptionsMenu(true);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_messages);

        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The refresh gesture can fire before onActivityCreated has created the
                        // view model, hence the null check.
                        if (mViewModel != null) {
                            mViewModel.refreshMessages();
                        }
                    }
                }
        );

        /// recycler view
        mRecyclerView = view.findViewById(R.id.rv_reports);
        final FloatingActionsMenu fabMenu = view.findViewById(R.id.fab_reports_main);
        fabMenu.setVisibility(View.VISIBLE);
        final FloatingActionButton completeReportFab = view.findViewById(R.id.fab_complete_report);
        final FloatingActionButton photoReportFab = view.findViewById(R.id.fab_photo_report);

        completeReportFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getSISActivity(), ReportActivity.class);
                // Request code 123 identifies the complete-report screen's result; the photo
                // report uses its own constant.
                startActivityForResult(intent, 123);
                fabMenu.collapse();
            }
        });

        photoReportFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getSISActivity(), PhotoReportActivity.class);
                startActivityForResult(intent, PhotoReportActivity.REQUEST_CODE_REPORT);
                fabMenu.collapse();
            }
        });


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), linearLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mTracksAdapterMessages = new TracksAdapterMessages(view.getContext(), this);
        mRecyclerView.setAdapter(mTracksAdapterMessages);
        // Drag flags of 0 disable dragging, so only a left swipe reaches onSwiped.
        new ItemTouchHelper(new RecyclerItemTouchHelperMessages(0, ItemTouchHelper.LEFT, this)).attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to this fragment, so it and its LiveData outlive configuration
        // changes.
        mViewModel = ViewModelProviders.of(this,
                InjectorUtils.provideMessageViewModelFactory(getContext(), getSISActivity()))
                .get(MessageViewModel.class);
        // Observers are bound to this fragment's lifecycle; each emission swaps the whole list and
        // channel names into the adapter and stops the refresh spinner.
        mViewModel.getMessages().observe(this, resources -> {
            Log.d(TAG, "Messages changed");
            mTracksAdapterMessages.swapMessages(resources, mViewModel.getChannelNames());
            try {
                mSwipeRefreshLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        mViewModel.getReportString().observe(this, report -> {
            try {
                Log.d(TAG, report);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {

            mMenuChannels = new HashMap<>();

            // The popup is anchored to the filter item's view, found through the activity;
            // requireNonNull fails if the fragment is detached.
            PopupMenu popupMenu = new PopupMenu(
                    getActivity(), Objects.requireNonNull(getActivity()).findViewById(R.id.action_filter)
            );

            // Menu.add(title) gives "All" item id 0 (Menu.NONE), while channels get ids 1, 2, 3
            // from counter, so every id is distinct and the click listener can match by id alone.
            mSelectedAllMessagesItem = popupMenu.getMenu().add("All");
            mSelectedAllMessagesItem.setCheckable(true);

            mMenuChannels.put("All", mSelectedAllMessagesItem);

            mChannels = new HashMap<>();
            for (SISChannel channel : mViewModel.getSISChannels()) {
                mChannels.put(channel.getId(), channel);
            }

            int counter = 1;
            // Iteration follows HashMap order, so channel order in the popup does not follow the
            // view model's order; three channels get ids 1 to 3 in whatever order the map yields.
            for (final SISChannel channel : mChannels.values()) {
                MenuItem menuItem = popupMenu.getMenu().add(
                        Menu.NONE, counter++, Menu.NONE, SISTextUtils.getText(channel.getName())
                );
                menuItem.setCheckable(true);
                mMenuChannels.put(channel.getId(), menuItem);

                // The checked state mirrors the filter, which outlives the popup, so reopening
                // shows the earlier selection.
                if (getMessageFilter().containsSelection(channel.getId()))
                    menuItem.setChecked(true);
                else
                    menuItem.setChecked(false);
            }

            // if nothing is selected then "All" is selected
            if (getMessageFilter().getSelectedChannelIDs().size() < 1)
                mSelectedAllMessagesItem.setChecked(true);

            popupMenu.setOnMenuItemClickListener(getOnMenuItemClickListener());
            popupMenu.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        Log.d(TAG, position + " deleted!");
        // Deletes the message at the swiped position using the view model's current list, so
        // adapter positions must match that list's indices. The row is then removed from the
        // adapter at once instead of waiting for a new emission.
        SISMessagingSFLLibrary.getInstance(getContext()).removeMessage(mViewModel.getMessages().getValue().get(position));
        mTracksAdapterMessages.removeItem(position);
    }


    @Override
    public void onItemClick(String messageId, int position) {
        Log.d(TAG, messageId + " clicked!");
        mPosition = position;

        Intent intent = new Intent(getContext(), MessageDetailActivity.class);
        // Only the id is passed; the detail screen looks the message up itself.
        intent.putExtra(MessageDetailActivity.MESSAGE, messageId);
        startActivity(intent);

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        try {
            // Refreshes on every return to the foreground, for example after the detail screen
            // marked a message read; any exception is printed and ignored.
            mViewModel.refreshMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the scroll position so the list reopens where it was after recreation.
        Parcelable listState = Objects.requireNonNull(mRecyclerView.getLayoutManager()).onSaveInstanceState();
        outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, listState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores only when a bundle exists; this runs after onViewCreated, so the layout manager
        // is already set.
        if (savedInstanceState != null) {
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            Objects.requireNonNull(mRecyclerView.getLayoutManager()).onRestoreInstanceState(savedRecyclerLayoutState);
        }

    }

    private PopupMenu.OnMenuItemClickListener getOnMenuItemClickListener() {
        // Built once and reused; it reads the fields instead of capturing the maps, so it always
        // sees the maps of the latest popup.
        if (mOnMenuItemClickListener == null) {
            mOnMenuItemClickListener = item -> {
                // Finds the key whose menu item has the tapped id, then stops at the first match.
                for (String id : mMenuChannels.keySet()) {
                    if (Objects.requireNonNull(mMenuChannels.get(id)).getItemId() == item.getItemId()) {
                        if (id.compareTo("All") == 0) {

                            // when "All" is single is clicked then unchecked it
                            if (item.isChecked()) {
                                item.setChecked(false);
                            } else {
                                item.setChecked(true);
                                // remove all channels from active param
                                getMessageFilter().clearSelection();

                                // remove all checks bud "All"
                                for (MenuItem _item : mMenuChannels.values()) {
                                    if (_item.getItemId() != item.getItemId())
                                        _item.setChecked(false);
                                }
                            }
                        } else {
                            // Checking a channel adds it to the filter and unchecking removes it;
                            // if no channel is selected afterwards, "All" is set unchecked.
                            if (item.isChecked()) {
                                item.setChecked(false);

                                getMessageFilter().removeChannel(mChannels.get(id));
                            } else {
                                item.setChecked(true);

                                getMessageFilter().addChannel(mChannels.get(id));
                            }

                            if (getMessageFilter().getSelectedChannelIDs().size() < 1)
                                mSelectedAllMessagesItem.setChecked(false);

                            mPosition = 0;

                        }
                        break;
                    }
                }

                // Returning true marks every click as handled, matched or not.
                return true;
            };
        }
        return mOnMenuItemClickListener;
    }


    private MessageFilter getMessageFilter() {
        // Created on first use and kept for the fragment's life; its update listener calls
        // mViewModel, so any filter change must come after onActivityCreated.
        if (mMessageFilter == null) {
            mMessageFilter = new MessageFilter();
            mMessageFilter.setFilterUpdateListener(() ->
                    mViewModel.updateActiveChannels(mMessageFilter.getSelectedChannels())
            );
        }
        return mMessageFilter;
    }

}
