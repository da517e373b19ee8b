/*
 * Configures ItemTouchHelper so list items can be swiped toward the end edge. Dragging never takes
 * effect: up and down are declared as drag directions, but long-press drag is off and onMove
 * always refuses. Each completed swipe reports the holder's adapter position to the
 * ItemSwipeHelper.
 */
package de.dalnovan.siscommand.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards swipes on items of a {@link RecyclerView} to an {@link ItemSwipeHelper}.
 */
public class RecyclerViewItemTouchedHelperCallback extends ItemTouchHelper.Callback {

    ItemSwipeHelper mAdapter;

    public RecyclerViewItemTouchedHelperCallback(ItemSwipeHelper adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The first argument holds the drag directions and the second the swipe directions; END
        // means right in left-to-right layouts and left in right-to-left ones.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) when the holder's position
        // is not yet known after a data change.
        mAdapter.onSwipe(viewHolder.getAdapterPosition());
    }
}
