/*
 * Lists scheduled command sessions as cards, earliest start time first, each with a title, start
 * and end dates and a static map image. The constructor and updateSessions both sort the list they
 * are given in place with SessionsComparator and keep that list itself. Binding formats times with
 * the shared CommandFragment.dateFormat, picks the title from the wrapper's sensing type, and
 * builds a map URL sized to the card width. Tapping a card passes the session to the activity,
 * which must implement BaseFragment.ViewsHelperManager.
 */
package de.dalnovan.siscommand.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.fragments.BaseFragment;
import de.dalnovan.siscommand.helpers.SISImageView;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.siscommand.ui.command.CommandFragment;
import de.dalnovan.siscommand.ui.command.CommandFragment.CommandSessionWrapper;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CommandSessionAdapter extends RecyclerView.Adapter<CommandSessionAdapter.ViewHolder> {


    private List<CommandSessionWrapper> mSessionsList = new ArrayList<>();
    Activity activity;

    public CommandSessionAdapter(Activity activity, List<CommandSessionWrapper> sessions) {
        this.activity = activity;


        // A null list becomes an empty one; otherwise the caller's list is sorted in place, so the
        // caller sees the new order too.
        if(sessions == null) {
            mSessionsList = new ArrayList<>();
        } else {
            mSessionsList = sessions;
        }

        Collections.sort(mSessionsList, new SessionsComparator());
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView cardTitle;
        TextView nextFromDateText;
        TextView nextToDateText;
        SISImageView nextSessionMapView;

        CardView cardview;


        public ViewHolder(CardView v, Activity activity) {
            super(v);
            this.cardview = v;

            cardTitle = v.findViewById(R.id.cardTitle);
            nextFromDateText = v.findViewById(R.id.nextFromDataText);
            nextToDateText = v.findViewById(R.id.nextToDataText);
            nextSessionMapView = v.findViewById(R.id.nextSessionMapView);

            // The placeholder resources are set once per holder, so each bind only has to assign
            // the map URL.
            nextSessionMapView.setResources(R.drawable.image_loading,
                    R.drawable.image_failed,android.R.color.transparent);

        }
    }


    @Override
    public CommandSessionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        CardView v = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sensing_session, parent, false);

        ViewHolder vh = new ViewHolder(v, activity);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        CommandSessionWrapper commandSessionWrapper = mSessionsList.get(position);
        SISScheduledTeamSession session = commandSessionWrapper.getSession();

        TextView cardTitle = holder.cardTitle;
        TextView nextFromDate = holder.nextFromDateText;
        TextView nextToDate = holder.nextToDateText;
        SISImageView nextMapView = holder.nextSessionMapView;

        // Start and end times are passed to Date as epoch milliseconds and formatted with the one
        // SimpleDateFormat shared through CommandFragment.
        SimpleDateFormat dateFormat = CommandFragment.dateFormat;
        nextFromDate.setText(dateFormat.format(new Date(session.getStartTime())));
        nextToDate.setText(dateFormat.format(new Date(session.getEndTime())));

        // Only the Active type gets the active-session title; every other type is shown as
        // upcoming.
        if(commandSessionWrapper.getType() == CommandFragment.SensingType.Active) {
            cardTitle.setText(activity.getText(R.string.crowd_sensing_active_session));
        } else {
            cardTitle.setText(activity.getText(R.string.command_upcoming_session));
        }

        Resources r = activity.getResources();
        // The map is requested at the card's pixel size: the height comes from a dimension
        // resource, and the width is the full screen width minus a 9 dp margin on each side. If
        // dpToPx(9.0f) gives 27, a 1080 px screen yields 1080 − 54 = 1026.
        float height = r.getDimensionPixelSize(R.dimen.upcoming_map_height);
        float screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels - (UtilsHelpers.dpToPx(9.0f) * 2);

        // A failure while building or assigning the map URL is only printed, so the card still
        // binds without a map.
        try {
            String googleMapURl = UtilsHelpers.getGoogleMapUrl(session.getSISTeamSession(), screenWidth , height);
            nextMapView.assignImage(googleMapURl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The session captured at bind time is the one passed on, and the cast requires the
        // activity to implement ViewsHelperManager.
        holder.cardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseFragment.ViewsHelperManager) activity).onSessionsMapShowRequsted(session);
            }
        });

    }


    @Override
    public int getItemCount() {
        return mSessionsList.size();
    }

    @UiThread
    public void updateSessions(List<CommandSessionWrapper> sessions) {

        // Same rule as the constructor: null becomes empty, and the given list is sorted in place
        // before the views refresh.
        mSessionsList = (sessions == null) ? new ArrayList<CommandSessionWrapper>() : sessions;
        Collections.sort(mSessionsList, new SessionsComparator());
        notifyDataSetChanged();
    }

    private class SessionsComparator implements Comparator<CommandSessionWrapper> {

        @Override
        public int compare(CommandSessionWrapper commandSessionWrapper1, CommandSessionWrapper commandSessionWrapper2) {
            // Orders ascending by start time through Long.compareTo, which avoids the overflow
            // that subtracting two longs could cause. A session starting at 1000 sorts before one
            // starting at 2000.
            return Long.valueOf(commandSessionWrapper1.getSession().getStartTime()).
                    compareTo(commandSessionWrapper2.getSession().getStartTime());
        }

    }
}
