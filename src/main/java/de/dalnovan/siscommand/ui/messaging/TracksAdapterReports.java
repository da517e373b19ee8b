/*
 * Binds ReportEntry objects to rows for the report list. Each row shows the title, or a default
 * photo-report label when the title is empty, together with the body, a relative creation date and
 * an attachment icon when the report has images. swapMessages replaces the whole list and rebinds
 * every row. removeItem and restoreItem edit it in place, and a tap hands the row's report uid to
 * the click handler.
 */
package de.dalnovan.siscommand.ui.messaging;

import android.content.Context;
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
import de.dalnovan.siscommand.data.database.ReportEntry;

import java.util.Date;
import java.util.List;

public class TracksAdapterReports extends
        RecyclerView.Adapter<TracksAdapterReports.TracksAdapterViewHolder> {

    private final TrackAdapterOnItemClickHandler mOnItemClickHandler;
    private final Context mContext;
    /**
     * The list passed to swapMessages, shared with the caller rather than copied; it is null
     * before the first call, which gives zero rows.
     */
    private List<ReportEntry> mReportEntries;

    private static final String TAG = "TracksAdapterReports";

    public TracksAdapterReports(Context mContext, TrackAdapterOnItemClickHandler onItemClickHandler) {
        this.mContext = mContext;
        this.mOnItemClickHandler = onItemClickHandler;
    }

    @NonNull
    @Override
    public TracksAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.track_list_item, viewGroup, false);
        view.setFocusable(true);
        return new TracksAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TracksAdapterViewHolder holder, int position) {
        ReportEntry message = mReportEntries.get(position);

        // An empty title falls back to the fab_photo_report string, so a report with no title
        // still has a label.
        if(message.getTitle().equals("")){
            holder.tvTitle.setText(mContext.getString(R.string.fab_photo_report));
        }else{
            holder.tvTitle.setText(message.getTitle());
        }
        holder.tvMessage.setText(message.getBody());
        // getCreated() is epoch milliseconds, shown as a phrase such as "2 hours ago".
        Date date = new Date(message.getCreated());
        holder.tvDate.setText(
                DateUtils.getRelativeTimeSpanString(date.getTime()));

        // The new-message icon is always hidden for reports.
        holder.ivNewMessage.setVisibility(View.GONE);

        // The icon tracks whether the images list is empty, so a report with one image shows it
        // and one with none hides it.
        if(message.getImages().isEmpty()) {
            holder.ivAttachement.setVisibility(View.GONE);
        }else{
            holder.ivAttachement.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (mReportEntries == null) {
            return 0;
        }
        return mReportEntries.size();
    }

    public void removeItem(int position) {

        // This removes from the caller's list as well, because the list is shared.
        mReportEntries.remove(position);
        // notify the item removed by position
        // to perform recycler view delete animations
        notifyItemRemoved(position);
    }

    public void restoreItem(int position, ReportEntry reportEntry) {
        mReportEntries.add(position, reportEntry);
        // notify item added by position
        notifyItemInserted(position);
    }

    /**
     * Rebinds every row; ReportListFragment calls this with each list it receives from the
     * repository.
     */
    public void swapMessages(List<ReportEntry> reportEntries){
        mReportEntries = reportEntries;
        notifyDataSetChanged();
    }


    public interface TrackAdapterOnItemClickHandler {
        /**
         * Receives the uid of the tapped report.
         */
        void onItemClick(String uid);
    }


    class TracksAdapterViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        final TextView  tvTitle;
        final TextView  tvMessage;
        final TextView  tvDate;
        final ImageView ivAttachement;
        final ImageView ivNewMessage;
        final ConstraintLayout viewForeground;
        final ConstraintLayout viewBackground;

        TracksAdapterViewHolder(@NonNull View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tv_track_list_item_title);
            tvMessage = itemView.findViewById(R.id.tv_track_list_item_message);
            tvDate = itemView.findViewById(R.id.tv_track_list_item_date);
            ivAttachement = itemView.findViewById(R.id.iv_track_list_item_attachment);
            ivNewMessage = itemView.findViewById(R.id.iv_new_message);
            viewForeground = itemView.findViewById(R.id.cl_list_item_foreground);
            viewBackground = itemView.findViewById(R.id.cl_list_item_background);


            itemView.setOnClickListener(this);

        }
        @Override
        public void onClick(View v){
            // Reads the uid at the holder's current position, so it stays correct after rows above
            // it were inserted or removed.
            String uid = mReportEntries.get(getAdapterPosition()).getUid();
            mOnItemClickHandler.onItemClick(uid);
        }
    }


}
