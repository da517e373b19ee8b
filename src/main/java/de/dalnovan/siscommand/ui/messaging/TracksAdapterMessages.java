/*
 * Binds a list of SISMessage objects to message rows. Each row shows the title, the text, a
 * relative date, an optional channel label looked up by message id, an attachment icon, and an
 * unread badge with a bold title. swapMessages replaces the list and the channel map together and
 * rebinds every row. removeItem and restoreItem edit the same list in place with per-row
 * notifications. A tap reports the message id and position to the handler, marks the message read
 * and redraws. MessagesComparator sorts messages newest first.
 */
package de.dalnovan.siscommand.ui.messaging;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import de.dalnovan.siscommand.R;
import de.dalnovan.sisframework.sfl.messaging.data.SISMessage;
import de.dalnovan.sisframework.utils.SISTextUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TracksAdapterMessages extends
        RecyclerView.Adapter<TracksAdapterMessages.TracksAdapterViewHolder> {

    private final TrackAdapterOnItemClickHandler mOnItemClickHandler;
    private final Context mContext;
    /**
     * Null until swapMessages is first called; getItemCount then reports 0 rows.
     */
    private List<SISMessage> mSISMessages;
    /**
     * Maps a message id to the label shown in tvChannel; it starts empty, so rows hide the channel
     * until a map is supplied.
     */
    private HashMap<String,String> mChannelHashmap;

    private static final String TAG = "TracksAdapterMessages";

    public TracksAdapterMessages(Context mContext, TrackAdapterOnItemClickHandler onItemClickHandler) {
        this.mContext = mContext;
        this.mOnItemClickHandler = onItemClickHandler;
        mChannelHashmap = new HashMap<>();
    }

    @NonNull
    @Override
    public TracksAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.track_list_item_message, viewGroup, false);
        view.setFocusable(true);
        return new TracksAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TracksAdapterViewHolder holder, int position) {
        SISMessage message = mSISMessages.get(position);
        holder.tvTitle.setText(SISTextUtils.getText(message.getTitle()));
        holder.tvMessage.setText(SISTextUtils.getText(message.getText()));
        Date date = message.getCreatedOnAsDate();
        holder.tvDate.setText(
                DateUtils.getRelativeTimeSpanString(date.getTime()));


        // The check covers the whole map, not this message. Once the map has any entry, every row
        // shows tvChannel, and a message id without an entry gets null text.
        if(!mChannelHashmap.values().isEmpty()){
            holder.tvChannel.setText(mChannelHashmap.get(message.getId()));
            holder.tvChannel.setVisibility(View.VISIBLE);
        }else{
            holder.tvChannel.setVisibility(View.GONE);
        }

        // This icon is always hidden; unread state is shown only by ivNewMessageBadge.
        holder.ivNewMessage.setVisibility(View.GONE);

        // Only null is checked, so a message with an empty, non-null image list still shows the
        // attachment icon.
        if(message.getImages() != null || message.getUri() != null) {
            holder.ivAttachement.setVisibility(View.VISIBLE);
        }else{
            holder.ivAttachement.setVisibility(View.GONE);
        }

        // Both branches set the badge and the typeface because holders are recycled; without the
        // reset, a bold title from an unread row would carry over to a read one.
        if(message.isRead()){
            holder.ivNewMessageBadge.setVisibility(View.GONE);
            holder.tvTitle.setTypeface(null, Typeface.NORMAL);
        }else{
            holder.ivNewMessageBadge.setVisibility(View.VISIBLE);
            holder.tvTitle.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public int getItemCount() {
        if (mSISMessages == null) {
            return 0;
        }
        return mSISMessages.size();
    }

    public void removeItem(int position) {

        // mSISMessages is the list given to swapMessages, not a copy, so the caller's list loses
        // the item too.
        mSISMessages.remove(position);
        // notify the item removed by position
        // to perform recycler view delete animations
        notifyItemRemoved(position);
    }

    public void restoreItem(int position, SISMessage message) {
        // Inserting at the position an item was removed from puts it back in its old slot.
        mSISMessages.add(position, message);
        // notify item added by position
        notifyItemInserted(position);
    }

    public void swapMessages(List<SISMessage> sisMessages, HashMap<String,String> channelHashMap){
        mSISMessages = sisMessages;
        mChannelHashmap = channelHashMap;
        // A full rebind, because the new list and the new map can differ from the old ones
        // anywhere.
        notifyDataSetChanged();
    }


    public interface TrackAdapterOnItemClickHandler {
        void onItemClick(String uid, int adapterPosition);
    }

    /**
     * Reversing the arguments sorts newest first: for A created at 10:00 and B at 11:00,
     * compare(A, B) returns a positive value, so B comes before A.
     */
    public static class MessagesComparator implements Comparator<SISMessage> {
        public MessagesComparator() {
        }

        @Override
        public int compare(SISMessage object1, SISMessage object2) {
            Date date1 = object1.getCreatedOnAsDate();
            Date date2 = object2.getCreatedOnAsDate();
            return date2.compareTo(date1);
        }
    }


    class TracksAdapterViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        final TextView  tvTitle;
        final TextView  tvMessage;
        final TextView  tvDate;
        final TextView  tvChannel;
        final ImageView ivAttachement;
        final ImageView ivNewMessage;
        final ImageView ivNewMessageBadge;
        final ConstraintLayout viewForeground;
        final ConstraintLayout viewBackground;

        TracksAdapterViewHolder(@NonNull View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tv_track_list_item_title);
            tvMessage = itemView.findViewById(R.id.tv_track_list_item_message);
            tvDate = itemView.findViewById(R.id.tv_track_list_item_date);
            tvChannel = itemView.findViewById(R.id.tv_track_list_item_channel);
            ivAttachement = itemView.findViewById(R.id.iv_track_list_item_attachment);
            ivNewMessage = itemView.findViewById(R.id.iv_new_message);
            ivNewMessageBadge = itemView.findViewById(R.id.iv_new_message_badge);
            viewForeground = itemView.findViewById(R.id.cl_list_item_foreground);
            viewBackground = itemView.findViewById(R.id.cl_list_item_background);

            itemView.setOnClickListener(this);

        }
        @Override
        public void onClick(View v){
            try {
                // getAdapterPosition can be NO_POSITION (-1) while the layout is changing; get(-1)
                // then throws and the catch only prints it, so no click is delivered.
                mOnItemClickHandler.onItemClick(mSISMessages.get(getAdapterPosition()).getId(), getAdapterPosition());
                // The handler runs before the message is marked read, so it sees the old read
                // state.
                mSISMessages.get(getAdapterPosition()).setReadStatus(true);
                // Rebinding all rows clears this row's badge and makes its title regular.
                notifyDataSetChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
