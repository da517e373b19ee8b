package de.dalnovan.siscommand;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import de.dalnovan.siscommand.helpers.MapFilter;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.sisframework.internal.userinputwrapper.SISUserInputWapperImpl;

/**
 * The app's application: starts the framework with the app's service and receives the framework's
 * user input requests.
 */
public class SISApplication extends de.dalnovan.sisframework.SISApplication {

    /**
     * The one filter that the map draws with and that the map options dialog changes.
     */
    private static final MapFilter sMapFilter = new MapFilter();

    private SISUserInputRequestReceiver mUserInputRequestReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The framework broadcasts its requests as "<package>.userfeedbackrequested" without a
        // target, so the receiver is registered here rather than in the manifest.
        mUserInputRequestReceiver = new SISUserInputRequestReceiver();
        IntentFilter filter = new IntentFilter(getPackageName() + "." + SISUserInputWapperImpl.BROADCAST_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mUserInputRequestReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUserInputRequestReceiver, filter);
        }
    }

    public static MapFilter getMapFilter() {
        return sMapFilter;
    }

    @Override
    public void initializeFramework() {
        startAndBindService(SISService.class, null);
    }

    @Override
    public Intent getActivityLaunchIntent() {
        return new Intent(this, MainActivity.class);
    }

    @Override
    public int getStatusBarNotificationIconResource() {
        return R.drawable.ic_notification;
    }
}
