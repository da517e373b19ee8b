/*
 * Handles swipe and drag on the messages list so that only the row's foreground view moves, while
 * the rest of the item view stays in place beneath it. Selection, drawing and clearing all
 * delegate to ItemTouchHelper's default UI util on that foreground view. A completed swipe is
 * forwarded to the listener together with the adapter position. Every view holder passed in must
 * be a TracksAdapterMessages.TracksAdapterViewHolder, since each callback casts to it.
 */
package de.dalnovan.siscommand.ui.messaging;

import android.graphics.Canvas;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchHelperMessages extends ItemTouchHelper.SimpleCallback {

    private RecyclerItemTouchHelperListener listener;

    public RecyclerItemTouchHelperMessages(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper calls this with a null holder when a gesture ends, so the cast is
        // guarded.
        if (viewHolder != null) {
            final ConstraintLayout foregroundView = ((TracksAdapterMessages.TracksAdapterViewHolder) viewHolder).viewForeground;
            getDefaultUIUtil().onSelected(foregroundView);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Draws only the foreground view at the swipe offset, so the rest of the row is revealed
        // as it slides.
        final ConstraintLayout foregroundView = ((TracksAdapterMessages.TracksAdapterViewHolder) viewHolder).viewForeground;
        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final ConstraintLayout foregroundView = ((TracksAdapterMessages.TracksAdapterViewHolder) viewHolder).viewForeground;
        // Resets the foreground view's translation once the gesture is over.
        getDefaultUIUtil().clearView(foregroundView);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final ConstraintLayout foregroundView = ((TracksAdapterMessages.TracksAdapterViewHolder) viewHolder).viewForeground;
        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
        // Reports every drag as accepted without reordering anything here.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Passes the adapter position along, so the listener can locate the swiped item in its
        // data.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
