/*
 * Collects messages from the messaging library and publishes them as LiveData for the messaging
 * screen, together with a text about the result of report uploads. Construction registers an
 * initialization listener on the activity. Once the framework reports OK, the messages and command
 * listeners are registered, the channel list is loaded and a first refresh runs. Every messaging
 * callback, refresh call or change of active channels goes through updateMessages, which gathers
 * the messages of the selected channels, or of all channels when none are selected, sorts them and
 * posts the list. The channel-name map is rebuilt on each pass, so getChannelNames reflects only
 * the latest update.
 */
package de.dalnovan.siscommand.ui.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.dalnovan.siscommand.SISActivity;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.sfl.command.OnSISCommandSFLListener;
import de.dalnovan.sisframework.sfl.command.SISCommandExponentialBackoffAction;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;
import de.dalnovan.sisframework.sfl.messaging.OnSISMessagingSFLMessagesListener;
import de.dalnovan.sisframework.sfl.messaging.SISMessagingSFLLibrary;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;
import de.dalnovan.sisframework.sfl.messaging.data.SISMessage;
import de.dalnovan.sisframework.utils.SISTextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MessageViewModel extends ViewModel {

    private static String TAG = "MessageViewModel";

    private Context mContext;
    private SISActivity mSISActivity;

    private OnInitializationDoneListener mOnInitializationDoneListener;

    /**
     * Created lazily by getMessages and holds the sorted list posted by the latest update.
     */
    private MutableLiveData<List<SISMessage>> mSISMessageList;
    /**
     * Null until the framework initializes, then an empty list until updateActiveChannels is
     * called; in both states updateMessages shows all channels.
     */
    private List<SISChannel> mActiveChannels;
    /**
     * Maps a message id to the display name of its channel; filled only when specific channels are
     * active, and left empty when all channels are shown.
     */
    private HashMap<String, String> mChannelNames;
    private List<SISChannel> mSISChannels;
    /**
     * Carries a line of text about the last report upload result.
     */
    private MutableLiveData<String> mReportString;

    private OnSISMessagingSFLMessagesListener mOnSISMessagingSFLMessagesListener;
    private OnSISCommandSFLListener mOnSISCommandSFLListener;

    private BroadcastReceiver mReportBroadcastReceiver;

    public MessageViewModel(Context context, SISActivity activity) {
        // Only the application context is kept, since the view model can outlive the activity that
        // created it.
        mContext = context.getApplicationContext();
        mSISActivity = activity;
        initialize();
    }

    public void initialize() {
        mOnInitializationDoneListener = new OnInitializationDoneListener() {
            @Override
            public void onInitializationDone(SISStatus status) {
                Log.d(TAG, "Init status: " + status);
                // Nothing is registered or loaded unless initialization succeeds; in that case
                // mActiveChannels stays null and later updates fall back to all channels.
                if (status == SISStatus.OK) {
                    // The listeners are registered before the first refresh, so messages that
                    // arrive afterwards trigger another update.
                    SISMessagingSFLLibrary.getInstance(mContext).registerOnSISMessagingSFLMessagesListener(getOnSISMessagingSFLMessagesListener());
                    SISCommandSFLLibrary.getInstance(mContext).registerOnSISCommandSFLListener(getOnSISCommandSFLListener());
                    mSISChannels = getSISChannels();
                    // Starts with no selection, so the refresh below lists the messages of every
                    // channel.
                    mActiveChannels = new ArrayList<>();
                    refreshMessages();
                }
            }
        };
        mSISActivity.addSISFrameworkInitializationListener(mOnInitializationDoneListener);
        // The activity reference is dropped right after registering, so the view model keeps the
        // listener but not the activity.
        mSISActivity = null;
    }

    private OnSISMessagingSFLMessagesListener getOnSISMessagingSFLMessagesListener() {
        // Created once and cached, so repeated calls hand the library the same listener instance.
        if (mOnSISMessagingSFLMessagesListener == null) {
            mOnSISMessagingSFLMessagesListener = new OnSISMessagingSFLMessagesListener() {
                @Override
                public void onSISLocationBasedMessagesAvailable() {
                    updateMessages(mActiveChannels);
                }

                @Override
                public void onSISBroadcastMessagesAvailable() {
                    updateMessages(mActiveChannels);
                }

                @Override
                public void onSISMessageChannelsDeleted(List<String> list) {
                    // The deleted ids are not read; the whole list is rebuilt with the current
                    // selection, as for the two callbacks above.
                    updateMessages(mActiveChannels);
                }
            };
        }
        return mOnSISMessagingSFLMessagesListener;
    }

    private OnSISCommandSFLListener getOnSISCommandSFLListener() {
        if (mOnSISCommandSFLListener == null) {
            // Only the two report-upload callbacks act, and each posts a status text for the UI.
            mOnSISCommandSFLListener = new OnSISCommandSFLListener() {
                @Override
                public void onNewTeamScheduleData() {

                }

                @Override
                public void onSISTeamRecordingSessionBegan(SISScheduledTeamSession sisScheduledTeamSession) {

                }

                @Override
                public void onSISTeamRecordingSessionEnded(SISScheduledTeamSession sisScheduledTeamSession) {

                }

                @Override
                public void onSISLeftTeamRecordingZone(SISScheduledTeamSession sisScheduledTeamSession) {

                }

                @Override
                public void onSISReachedTeamRecordingZone(SISScheduledTeamSession sisScheduledTeamSession) {

                }

                @Override
                public void onSISCommandUploadSuccess() {

                }

                @Override
                public void onSISCommandUploadFailed() {

                }

                @Override
                public void onSISCommandReportUploadSuccess() {
                    Log.d(TAG, "report upload successful!");
                    try {
                        // postValue works from any thread, and observers receive the value on the
                        // main thread; if several posts arrive in quick succession, only the
                        // latest is delivered.
                        getReportString().postValue("report upload successful!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSISCommandReportUploadFailed(String message) {
                    try {
                        getReportString().postValue("report upload unsuccessful: " + message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSISCommandInfoChanged(Double value, int type) {

                }

                @Override
                public void onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction exponentialBackoffAction) {

                }

                @Override
                public void onSISRecordingSessionSensingModalityChanged(SISScheduledTeamSession sisScheduledTeamSession, SISSensorManagerSensingModality sisSensorManagerSensingModality) {

                }

                @Override
                public void onSISCommandLocationTrackingChanged(boolean b) {

                }

                @Override
                public void onSISCommandSessionLocationTrackingChanged(SISTeamSession sisTeamSession, boolean b) {

                }
            };
        }
        return mOnSISCommandSFLListener;
    }

    void updateActiveChannels(Collection<SISChannel> activeChannels) {
        // Copied into a new list, so later changes to the caller's collection do not alter the
        // selection; an empty collection means all channels.
        mActiveChannels = new ArrayList<>(activeChannels);
        updateMessages(mActiveChannels);
    }

    void refreshMessages() {
        updateMessages(mActiveChannels);
    }

    private void updateMessages(List<SISChannel> channels) {
        // Replaced on every pass, so names from an earlier selection never linger.
        mChannelNames = new HashMap<>();

        // A null or empty selection shows all channels, and in that branch no channel names are
        // recorded.
        if (channels == null || channels.isEmpty()) {
            List<SISMessage> messages = new ArrayList<>();
            // Re-fetches the channel list from the library, which also overwrites mSISChannels.
            List<SISChannel> allChannels = getSISChannels();
            for (SISChannel channel : allChannels) {
                List<SISMessage> channelMessages = SISMessagingSFLLibrary.getInstance(mContext).getAllMessagesForMessageChannel(channel);
                messages.addAll(channelMessages);
            }
            Collections.sort(messages, new TracksAdapterMessages.MessagesComparator());
            try {
                getMessages().postValue(messages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Updating messages for: " + channels.toString());
            List<SISMessage> messages = new ArrayList<>();
            for (SISChannel channel : channels) {
                List<SISMessage> channelMessages = SISMessagingSFLLibrary.getInstance(mContext).getAllMessagesForMessageChannel(channel);
                for (SISMessage message : channelMessages) {
                    // If one message id shows up in two active channels, the name of the channel
                    // processed last wins.
                    mChannelNames.put(message.getId(), SISTextUtils.getText(channel.getName()));
                }
                messages.addAll(channelMessages);
            }
            // Both branches sort the merged list with the adapter's comparator before posting it.
            Collections.sort(messages, new TracksAdapterMessages.MessagesComparator());
            try {
                getMessages().postValue(messages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //getters
    MutableLiveData<List<SISMessage>> getMessages(){
        if (mSISMessageList == null) {
            mSISMessageList = new MutableLiveData<List<SISMessage>>();
        }
        return mSISMessageList;
    }

    /**
     * Returns the map built by the latest update; before any update it returns an empty map, which
     * the next update replaces.
     */
    HashMap<String, String> getChannelNames() {
        if (mChannelNames == null) {
            mChannelNames = new HashMap<>();
        }
        return mChannelNames;
    }

    /**
     * Not a cached getter: every call queries the library and overwrites mSISChannels.
     */
    List<SISChannel> getSISChannels() {
        mSISChannels = SISMessagingSFLLibrary.getInstance(mContext).getSISChannels();
        return mSISChannels;
    }

    MutableLiveData<String> getReportString(){
        if (mReportString == null) {
            mReportString = new MutableLiveData<>();
        }
        return mReportString;
    }
}
