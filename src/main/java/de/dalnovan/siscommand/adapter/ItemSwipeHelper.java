/*
 * Callback that receives the adapter position of a swiped item.
 */
package de.dalnovan.siscommand.adapter;

public interface ItemSwipeHelper {
    void onSwipe(int position);
}
