/*
 * Holds the map's display switches: a category list, the zones, routes, POI and dynamic POI
 * layers, all starting true, and an active-session flag starting false. Setters change values
 * without notifying anyone. A caller runs notifyStateChanged after changes, which hands this
 * filter to one weakly held listener.
 */
package de.dalnovan.siscommand.helpers;

import de.dalnovan.sisframework.sfl.mapping.data.SISCategory;

import java.lang.ref.WeakReference;
import java.util.List;

public class MapFilter {

    public interface OnFilterStateChangeListener {
        void onFilterStateChaned(MapFilter filter);
    }

    private List<SISCategory> mCategories;
    /**
     * Weak, so the filter does not keep its listener alive; once the listener is collected,
     * notifications stop without error.
     */
    private WeakReference<OnFilterStateChangeListener> mOnFilterStateChangeListener;
    private boolean displayActiveSessionEnabled = false;

    public List<SISCategory> getCategories() {
        return mCategories;
    }

    public void setCategories(List<SISCategory> mCategories) {
        this.mCategories = mCategories;
    }

    public boolean getDynamicPois() {
        return mDynamicPois;
    }

    public void setDynamicPois(boolean mStatic) {
        mDynamicPois = mStatic;
    }

    public boolean getPois() {
        return mPois;
    }

    public void setPois(boolean mPlaces) {
        this.mPois = mPlaces;
    }

    public boolean getRoutes() {
        return mRoutes;
    }

    public void setRoutes(boolean mRoutes) {
        this.mRoutes = mRoutes;
    }

    private boolean mZones = true;
    private boolean mRoutes = true;
    private boolean mPois = true;
    private boolean mDynamicPois = true;

    public boolean getZones() {
        return mZones;
    }

    public void setZones(boolean mZones) {
        this.mZones = mZones;
    }

    /**
     * Does nothing when no listener is registered or it has been garbage collected.
     */
    public void notifyStateChanged() {
        if (mOnFilterStateChangeListener != null) {
            OnFilterStateChangeListener l = mOnFilterStateChangeListener.get();
            if (l != null) {
                l.onFilterStateChaned(this);
            }
        }
    }

    /**
     * Passing null removes the current listener, and any other value replaces it.
     */
    public void setOnFilterStateChangeListener(OnFilterStateChangeListener l) {
        if (l == null) {
            mOnFilterStateChangeListener = null;
        } else {
            mOnFilterStateChangeListener = new WeakReference<>(l);
        }
    }

    public boolean isDisplayActiveSessionEnabled() {
        return displayActiveSessionEnabled;
    }

    public void setDisplayActiveSessionEnabled(boolean displayActiveSessionEnabled) {
        this.displayActiveSessionEnabled = displayActiveSessionEnabled;
    }
}
