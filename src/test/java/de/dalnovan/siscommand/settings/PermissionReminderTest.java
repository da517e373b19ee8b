/*
 * Checks that creating the app's service posts a reminder on the system notification channel when
 * location permission is missing, and posts nothing once it is granted. Each test gets past the
 * licence check by storing a key and the activated flag, then creates the service and runs the
 * main looper. It then reads the notification whose id is the channel code. One test checks the
 * reminder's text and the screen it opens; the other grants both location permissions first and
 * expects no notification.
 */
package de.dalnovan.siscommand.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.SISService;
import de.dalnovan.siscommand.helpers.NewDataNotificationHelper;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.siscommand.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The framework service's start reminds of a missing location permission. */
@RunWith(RobolectricTestRunner.class)
public class PermissionReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Notification startService() {
        // Behind the licence check, as after an accepted licence.
        UtilsHelpers.StoreLicenceKey(app, "TEST-LICENCE-KEY");
        UtilsHelpers.setActivated(app, true);
        // Only create() runs, so any reminder must come from the service's creation; idling the
        // looper afterwards lets work posted from there run before the notification manager is
        // read.
        Robolectric.buildService(SISService.class).create();
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel code is used as the notification id; getNotification gives null when nothing
        // was posted under that id, which the granted case relies on.
        return shadowOf(manager).getNotification(NewDataNotificationHelper.CHANNEL_SYSTEM_CODE);
    }

    @Test
    public void missingLocationPermissionIsReminded() {
        Notification reminder = startService();
        assertEquals(app.getString(R.string.permission_reminder_notification_text),
                shadowOf(reminder).getContentText().toString());
        // The content intent's saved intent names MainActivity, so tapping the reminder opens the
        // main screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void grantedLocationPermissionPostsNoReminder() {
        // Both fine and coarse location are granted before the service exists, so its creation
        // already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(startService());
    }
}
