/*
 * Shows the stored reports in a vertical RecyclerView, where swiping left deletes a report and
 * tapping one opens it. onCreateView builds the list, its adapter and the swipe helper.
 * onActivityCreated then observes all report entries and hands each emitted list both to the
 * adapter and to mReportEntries, so adapter positions index that field directly. Deletes go only
 * to the repository, and the visible list changes when the observed data emits again. The layout
 * manager's scroll state is saved and restored across recreation. A lazily built SIS command
 * listener reacts to a failed report upload by deleting the first stored entry.
 */
package de.dalnovan.siscommand.ui.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.data.Repository;
import de.dalnovan.siscommand.data.database.ReportEntry;
import de.dalnovan.siscommand.utilities.InjectorUtils;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.sfl.command.OnSISCommandSFLListener;
import de.dalnovan.sisframework.sfl.command.SISCommandExponentialBackoffAction;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored reports and opens ReportDetailActivity for a tapped row. A row swiped to the
 * left deletes its report.
 */
public class ReportListFragment extends Fragment implements
        TracksAdapterReports.TrackAdapterOnItemClickHandler,
        RecyclerItemTouchHelperReports.RecyclerItemTouchHelperListener {
    /**
     * Bundle key that resolves to "ReportListFragment.recycler.layout"; the same key must be used
     * in onSaveInstanceState and onViewStateRestored.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = ReportListFragment.class.getSimpleName() + ".recycler.layout";
    private static final String TAG = "ReportListFragment";
    private TracksAdapterReports mReportTracksAdapter;
    private RecyclerView mRecyclerView;
    private Repository mRepository;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private int mPosition = RecyclerView.NO_POSITION;
    private View mView;
    private OnSISCommandSFLListener mOnSISCommandSFLListener;
    /**
     * The list last emitted by the repository, the same instance the adapter displays; it is empty
     * until the first emission.
     */
    private List<ReportEntry> mReportEntries = new ArrayList<>();
    public static ReportListFragment getInstance() {
        return new ReportListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_report_list, container, false);
        mSwipeRefreshLayout = mView.findViewById(R.id.swipe_refresh_layout_messages);
        // Pull-to-refresh is switched off; the layout only wraps the list.
        mSwipeRefreshLayout.setEnabled(false);
        mRecyclerView = mView.findViewById(R.id.rv_reports);
        // A vertical layout manager is set on every API level.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // The RecyclerView's own size does not depend on its contents, so changes to the adapter
        // do not force a re-layout of the view itself.
        mRecyclerView.setHasFixedSize(true);

        if(layoutManager != null){
            // The divider follows the layout manager's vertical orientation, drawing a line
            // between rows.
            DividerItemDecoration itemDecoration = new DividerItemDecoration(mRecyclerView.getContext(),
                    layoutManager.getOrientation());
            mRecyclerView.addItemDecoration(itemDecoration);
        }

        mReportTracksAdapter = new TracksAdapterReports(mView.getContext(), this);
        mRecyclerView.setAdapter(mReportTracksAdapter);
        // Only leftward swipes are passed to the helper, and this fragment is its listener, so
        // onSwiped below receives them.
        new ItemTouchHelper(new RecyclerItemTouchHelperReports(0, ItemTouchHelper.LEFT, this)).attachToRecyclerView(mRecyclerView);

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Goes through getRepository, which also sets mRepository for the listener built at the
        // end of this method.
        LiveData<List<ReportEntry>> mMessagesEntries = getRepository().getAllReportEntries();

        // Observed with the fragment as lifecycle owner; every emission replaces mReportEntries
        // and triggers a full rebind in the adapter.
        mMessagesEntries.observe(this, (reportEntries) -> {
            this.mReportEntries = reportEntries;
            mReportTracksAdapter.swapMessages(reportEntries);
        });

        // Creates and caches the listener; mRepository is already set at this point.
        getOnSISCommandSFLListener();

    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // The adapter position indexes mReportEntries because both hold the same list. The adapter
        // itself is not changed here; the row disappears when the repository emits the list
        // without it.
        getRepository().deleteReportEntry(mReportEntries.get(position).getUid());
    }

    @Override
    public void onItemClick(String uid) {
        Log.d(TAG,"Clicked " + uid);
        Intent intent = new Intent(getContext(), ReportDetailActivity.class);
        // The key must match the one ReportDetailActivity reads, or that activity gets a null uid.
        intent.putExtra("REPORT_UID",uid);
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // save RecyclerView state
        outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, mRecyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The bundle is null on first creation, when there is nothing to restore.
        if (savedInstanceState != null) {
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            mRecyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
        }
    }


    /**
     * Built on the first call and returned unchanged on later calls.
     */
    private OnSISCommandSFLListener getOnSISCommandSFLListener() {
        if(mOnSISCommandSFLListener == null){
            mOnSISCommandSFLListener = new OnSISCommandSFLListener() {
                // Only onSISCommandReportUploadFailed has a body; every other callback is empty.
                @Override
                public void onNewTeamScheduleData() {

                }

                @Override
                public void onSISCommandInfoChanged(Double batteryLevel, int affiliationId) {

                }

                @Override
                public void onSISCommandLocationTrackingChanged(boolean started) {

                }

                @Override
                public void onSISCommandSessionLocationTrackingChanged(SISTeamSession teamSession, boolean started) {

                }

                @Override
                public void onSISCommandUploadFailed() {

                }

                @Override
                public void onSISCommandUploadSuccess() {

                }

                @Override
                public void onSISCommandReportUploadFailed(String id) {
                    try {
                            // The id argument is not read; the entry at index 0 of the latest
                            // observed list is deleted. With an empty list get(0) throws, and the
                            // catch only prints the stack trace.
                            mRepository.deleteReportEntry(mReportEntries.get(0).getUid());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSISCommandReportUploadSuccess() {

                }

                @Override
                public void onSISTeamRecordingSessionBegan(SISScheduledTeamSession scheduledTeamSession) {

                }

                @Override
                public void onSISTeamRecordingSessionEnded(SISScheduledTeamSession scheduledTeamSession) {

                }

                @Override
                public void onSISReachedTeamRecordingZone(SISScheduledTeamSession scheduledTeamSession) {

                }

                @Override
                public void onSISLeftTeamRecordingZone(SISScheduledTeamSession scheduledTeamSession) {

                }

                @Override
                public void onSISRecordingSessionSensingModalityChanged(SISScheduledTeamSession scheduledTeamSession, SISSensorManagerSensingModality sisSensorManagerSensingModality) {

                }

                @Override
                public void onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction action) {

                }
            };
        }
        return mOnSISCommandSFLListener;
    }

    /**
     * Created lazily from the fragment's context on first use, so onActivityCreated and onSwiped
     * share one instance.
     */
    private Repository getRepository() {
        if (mRepository == null) {
            mRepository = InjectorUtils.provideRepository(getContext());
        }
        return mRepository;
    }


}
