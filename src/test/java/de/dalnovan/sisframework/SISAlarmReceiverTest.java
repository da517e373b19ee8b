/*
 * Drives one alarm through the framework under Robolectric, with App set as the application so the
 * test can count framework initialisations. It schedules an alarm through SISAlarmManagerUtils,
 * reads back the intent the shadow AlarmManager holds, checks that it targets SISAlarmReceiver and
 * delivers it by hand. It then posts the sensing notification from NotificationCreator and checks
 * its title, icon, channel and tap target against App's answers.
 */
package de.dalnovan.sisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import de.dalnovan.sisframework.utils.NotificationCreator;
import de.dalnovan.sisframework.utils.SISAlarmManagerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An alarm makes the application initialise the framework again; the status notification shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SISAlarmReceiverTest.App.class)
public class SISAlarmReceiverTest {

    /** An application as the framework knows it: through SISApplicationInterface. */
    public static class App extends Application implements SISApplicationInterface {
        /**
         * Counts calls to initializeFramework; the test expects exactly one after the receiver
         * runs.
         */
        int initializations;

        @Override public void initializeFramework() { initializations++; }
        /**
         * Names the platform Activity class, so the last assertion can recognise it inside the
         * notification's content intent.
         */
        @Override public Intent getActivityLaunchIntent() { return new Intent(this, Activity.class); }
        /**
         * Checked below against the posted notification's small icon.
         */
        @Override public int getStatusBarNotificationIconResource() { return R.drawable.ic_notification; }
        /**
         * The listener methods do nothing, since the test needs no initialisation callbacks.
         */
        @Override public void registerSISFrameworkInitializationListener(OnInitializationDoneListener listener) { }
        @Override public void unRegisterInitializationListener(OnInitializationDoneListener listener) { }
    }

    @Test
    public void anAlarmReinitialisesTheFrameworkAndTheStatusNotificationShows() {
        App app = (App) RuntimeEnvironment.getApplication();
        SISAlarmManagerUtils.scheduleAlarm(app, System.currentTimeMillis() + 60000, 1);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The recorded alarm's operation is a PendingIntent; its saved Intent is what would be
        // delivered when the alarm fires.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SISAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
        // Calling onReceive directly runs the receiver at once, so the next assertion already sees
        // its effect.
        new SISAlarmReceiver().onReceive(app, alarm);
        assertEquals(1, app.initializations);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Posted under the foreground service's ID, so the same ID finds it again below.
        notifications.notify(NotificationCreator.FOREGROUND_SERVICE_NOTIFICATION_ID,
                NotificationCreator.getInstance(app).getSensingNotification(true, true));
        Notification shown = shadowOf(notifications).getNotification(NotificationCreator.FOREGROUND_SERVICE_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.sis_notification_title_active_command), shadowOf(shown).getContentTitle());
        assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
        // The channel the notification names must exist; App creates none, so the framework code
        // run above must have created it.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        // Tapping the notification opens the Activity that App's getActivityLaunchIntent names.
        assertEquals(Activity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
