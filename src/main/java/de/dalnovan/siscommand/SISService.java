package de.dalnovan.siscommand;

import android.content.Intent;

import de.dalnovan.siscommand.helpers.NewDataNotificationHelper;
import de.dalnovan.siscommand.helpers.PermissionCheckBroadcastReceiver;
import de.dalnovan.siscommand.utilities.Preferences;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.mapping.SISMappingSFLLibrary;
import de.dalnovan.sisframework.sfl.messaging.SISMessagingSFLLibrary;

/**
 * The app's framework service: initializes the framework with the activated licence key, then the
 * messaging, mapping and command libraries.
 */
public class SISService extends de.dalnovan.sisframework.SISService {

    private static final String TAG = SISService.class.getSimpleName();

    /**
     * One per process: the libraries it listens to are process wide too.
     */
    private static NewDataNotificationHelper sNewDataNotificationHelper;

    /**
     * The command library holds its listeners weakly, so this one is kept here while the PIN and
     * user key prompts are open.
     */
    private final OnInitializationDoneListener mCommandInitializationDoneListener = new OnInitializationDoneListener() {
        @Override
        public void onInitializationDone(SISStatus status) {
            SISLog.d(TAG, "command library initialized: " + status);
            if (status == SISStatus.OK && sNewDataNotificationHelper == null) {
                sNewDataNotificationHelper = new NewDataNotificationHelper(getApplication());
                sNewDataNotificationHelper.registerInSISFramework();
            }
            notifyInitializationFinish(status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The same key and certificate passwords that LicenceKeyActivity activated with.
        setLicenceKey(Preferences.getSISAppLicenseKey(this));
        setTruststoreCertPassword("TRUSTSTORE_PASSWORD");
        setKeystoreCertPassword("KEYSTORE_PASSWORD");
        // Data is collected from here on: reminds of a missing location permission. The receiver
        // is declared without an intent filter, so the broadcast names it.
        sendBroadcast(new Intent(this, PermissionCheckBroadcastReceiver.class));
    }

    @Override
    protected boolean useWakeLock() {
        return true;
    }

    /**
     * The command library answers last: it asks for the PIN and the user key first.
     */
    @Override
    protected void startSflInitialization() {
        SISLog.d(TAG, "messaging library: " + SISMessagingSFLLibrary.getInstance(this).initialize());
        SISLog.d(TAG, "mapping library: " + SISMappingSFLLibrary.getInstance(this).initialize());
        SISCommandSFLLibrary.getInstance(this).initialize(mCommandInitializationDoneListener);
    }
}
