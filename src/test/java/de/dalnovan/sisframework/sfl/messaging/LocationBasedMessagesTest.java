package de.dalnovan.sisframework.sfl.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import de.dalnovan.siscommand.helpers.NewDataNotificationHelper;
import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.SISAlarmReceiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A location inside a message's zone, sensed by the foreground location service that the
 * library starts, shows the message and the app notifies of it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationBasedMessagesTest {
    /** The library holds its listeners weakly; the app's SISService keeps its helper in a field. */
    private NewDataNotificationHelper mNotificationHelper;

    @Test
    public void enteringTheZoneOfAMessageShowsItAndNotifies() throws Exception {
        MessagingFixture m = new MessagingFixture("server-messaging");
        Application app = m.framework.app;
        // As the app's SISService does once the libraries are up.
        mNotificationHelper = new NewDataNotificationHelper(app);
        mNotificationHelper.registerInSISFramework();
        m.update();

        // l4 runs all day, every day: its period end is set as an alarm, and its check starts the
        // location service with its id.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm end = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == "l42".hashCode()) {
                end = alarm;
            }
        }
        assertEquals(SISAlarmReceiver.class.getName(), shadowOf(end.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(end.getTriggerAtMs() > System.currentTimeMillis());
        Intent start = startedServiceFor("l4", app);

        Robolectric.buildService(SISMessagingForegroundLocationService.class, start).create().startCommand(0, 1);
        Location square = new Location(LocationManager.GPS_PROVIDER);
        square.setLatitude(52.51);
        square.setLongitude(13.41);
        square.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(square);

        assertEquals("location", FrameworkFixture.next(m.events));
        // l2 lies in the same zone but its time is over, l3 lies elsewhere.
        assertEquals(List.of("l1", "l4"), MessagingLibraryTest.ids(m.library.getAllLocationBasedMessages()));
        assertNull(m.library.getLocationBasedMessage("l2"));
        assertEquals(false, m.library.getLocationBasedMessage("l3").isHit());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(48866);
        assertEquals("4 new messages are available.", shadowOf(notification).getContentText());
    }

    /** The service start intent that the library's check issued for the message, waiting up to 5 s. */
    private static Intent startedServiceFor(String messageId, Application app) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (messageId.equals(intent.getStringExtra(SISMessagingForegroundLocationService.MESSAGE_ID))) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the location service was not started for " + messageId);
    }
}
