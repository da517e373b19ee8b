/*
 * Shows messaging channels as cards in a RecyclerView, each with its name, icon and an
 * unread-count badge. Every bind counts the unread messages by fetching all of that channel's
 * messages from SISMessagingSFLLibrary and checking isRead. Tapping a card passes the channel to
 * MainActivity.onMessagesShowRequested, so the activity given to the constructor must be a
 * MainActivity. updateChannels swaps in a new list, and cards slide in from the left the first
 * time a position further down than any earlier one is bound.
 */
package de.dalnovan.siscommand.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.siscommand.helpers.SISImageView;
import de.dalnovan.sisframework.sfl.messaging.SISMessagingSFLLibrary;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;
import de.dalnovan.sisframework.sfl.messaging.data.SISMessage;
import de.dalnovan.sisframework.utils.SISTextUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    private List<SISChannel> mChannels = new ArrayList<>();
    Activity activity;
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private int lastPosition = -1;


    public ChannelAdapter(Activity activity) {
        this.activity = activity;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public CardView mCardView;

        public ViewHolder(CardView v) {
            super(v);
            mCardView = v;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        CardView v = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_channel, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        CardView v = holder.mCardView;
        TextView channelName = (TextView) v.findViewById(R.id.channelName);
        SISImageView channelIcon = (SISImageView) v.findViewById(R.id.channelIcon);
        TextView textunread = (TextView) v.findViewById(R.id.textunread);
        LinearLayout unreadBadgeLayout = (LinearLayout) v.findViewById(R.id.unreadBadgeLayout);

        final SISChannel channel = mChannels.get(position);
        SISMessagingSFLLibrary messagingSFLLibrary = SISMessagingSFLLibrary.getInstance(activity);

        // The count is rebuilt on every bind, so its cost grows with the number of messages in the
        // channel.
        int count = 0;
        for(SISMessage m : messagingSFLLibrary.getAllMessagesForMessageChannel(channel)){
            if (!m.isRead()) {
                count++;
            }
        }

        if (count == 0) {
            unreadBadgeLayout.setVisibility(View.GONE);
        } else {
            unreadBadgeLayout.setVisibility(View.VISIBLE);
            // The badge shows at most "999": 1500 unread messages display as "999", and 0 hides
            // the badge entirely.
            if (count > 999) {
                textunread.setText("999");
            } else {
                textunread.setText("" + count);
            }
        }

        channelName.setText(SISTextUtils.getText(channel.getName()));
        channelIcon.assignImage(channel.getIcon());

        // The listener looks up the channel by its bound position in whatever list the adapter
        // holds when the tap happens, then casts the activity to MainActivity.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).onMessagesShowRequested(mChannels.get(position));
            }
        });
        setAnimation(holder.mCardView, position);
    }


    @Override
    public int getItemCount() {
        return mChannels.size();
    }


    @UiThread
    public void updateChannels(List<SISChannel> updatedList) {
        // A null list becomes an empty one; otherwise the given list itself is kept, not a copy.
        mChannels = (updatedList == null) ? new ArrayList<SISChannel>() : updatedList;
        notifyDataSetChanged();
    }


    private void setAnimation(View viewToAnimate, int position) {
        // Only positions past the furthest one seen animate, so scrolling back up does not replay
        // the slide. lastPosition is not reset by updateChannels, so after an update only
        // positions beyond the old maximum animate.
        if (position > lastPosition) {
            Animation slideInLeft = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(slideInLeft);
            lastPosition = position;
        }
    }
}
