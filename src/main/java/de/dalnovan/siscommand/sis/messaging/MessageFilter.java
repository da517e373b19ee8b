package de.dalnovan.siscommand.sis.messaging;

import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Class for filtering all channels which should be shown in message overview
 */
public class MessageFilter {
    /**
     * Keyed by channel id, so a channel whose id is already present replaces the earlier entry and
     * each id is selected at most once.
     */
    HashMap<String, SISChannel> channels = new HashMap<String, SISChannel>();
    OnFilterChangedListener changedListener;

    /**
     * The listener fires on every add, even when the id was already selected and nothing visibly
     * changed.
     */
    public void addChannel(SISChannel channel) {
        channels.put(channel.getId(), channel);
        if(changedListener!=null) {
            changedListener.optionChanged();
        }
    }

    public void removeChannel(SISChannel channel) {
        channels.remove(channel.getId());
        if(changedListener!=null) {
            changedListener.optionChanged();
        }
    }

    public void clearSelection() {
        channels.clear();
        if(changedListener!=null) {
            changedListener.optionChanged();
        }
    }

    public boolean containsSelection(String channelId) {
        return channels.containsKey(channelId);
    }

    /**
     * Returns a copy of the ids, so callers may change the list without touching the selection.
     */
    public ArrayList<String> getSelectedChannelIDs() {
        return new ArrayList<String>(channels.keySet());
    }

    public Collection<SISChannel> getSelectedChannels() {
        // This is the map's live values view rather than a copy, so later add, remove or clear
        // calls show up in it.
        return channels.values();
    }

    /**
     * sets the listener for handling filter changes
     * @param filterUpdateListener listener
     */
    public void setFilterUpdateListener(OnFilterChangedListener filterUpdateListener) {
        this.changedListener = filterUpdateListener;
    }

    /**
     * interface for getting notified about changes of filter options
     */
    public interface OnFilterChangedListener {
        /**
         * called if a channel has been added or removed or the selection has been cleared
         */
        void optionChanged();
    }
}
