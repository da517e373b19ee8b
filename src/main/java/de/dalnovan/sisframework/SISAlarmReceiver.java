package de.dalnovan.sisframework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.dalnovan.sisframework.internal.log.SISLog;

/**
 * BroadcastReceiver that receives messages from AlarmManager in order to inform {@link SISApplicationInterface}.
 */
public class SISAlarmReceiver extends BroadcastReceiver {

    /**
     * An alarm re-runs the application's framework initialization.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SISLog.d(getClass().getSimpleName(), "onReceive");
        // The casts are tried in turn; the second only runs when the first does not succeed.
        // A failing cast is logged and swallowed, so either kind of application works.
        try {
            ((SISApplication) context.getApplicationContext()).initializeFramework();
            return;
        } catch (Exception e) {
            SISLog.d(SISAlarmReceiver.class.getSimpleName(), "Context not of type SISApplication");
            e.printStackTrace();
        }
        try {
            ((SISApplicationInterface) context.getApplicationContext()).initializeFramework();
        }
        catch (Exception e)
        {
            SISLog.d(SISAlarmReceiver.class.getSimpleName(), "Context not of type SISApplicationInterface");
            e.printStackTrace();
        }
    }
}
