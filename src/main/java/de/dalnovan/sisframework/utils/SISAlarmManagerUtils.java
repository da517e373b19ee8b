/*
 * Schedules a one-shot broadcast that wakes the device at an absolute wall-clock time in epoch
 * milliseconds, using the system AlarmManager. Each overload funnels into scheduleAlarmWithIntent:
 * a DateTime becomes milliseconds, the default receiver is SISAlarmReceiver with flags 0, and a
 * receiver class becomes an explicit Intent. The request code, which generateRequestCode can
 * derive from a string key, identifies the PendingIntent.
 */
package de.dalnovan.sisframework.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.dalnovan.sisframework.SISAlarmReceiver;

import net.fortuna.ical4j.model.DateTime;

public class SISAlarmManagerUtils {

	public static void scheduleAlarm(Context context, DateTime dateTime, int requestCode) {
		scheduleAlarm(context, dateTime.getTime(), requestCode);
	}

	public static void scheduleAlarm(Context context, long alarmTime, int requestCode) {
		scheduleAlarmForSpecificReceiver(context, alarmTime, SISAlarmReceiver.class, requestCode, 0);
	}

	public static void scheduleAlarmForSpecificReceiver(Context context, long alarmTime,
			Class<? extends BroadcastReceiver> receiverClass, int requestCode, int flags) {
		Intent alarmIntent = new Intent(context, receiverClass);
		scheduleAlarmWithIntent(context, alarmTime, alarmIntent, requestCode, flags);
		return;
	}

	public static void scheduleAlarmWithIntent(Context context, long alarmTime, Intent alarmIntent, int requestCode,
			int flags) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An equal request code with a matching intent yields the same PendingIntent, so
		// scheduling again replaces the earlier alarm instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, flags);
		// From API 23 the alarm is exact and also fires in Doze; older versions fall back to set,
		// which may be delivered inexactly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
		}
		return;
	}

	/**
	 * Distinct keys can share a hash and so a request code; a null key throws
	 * NullPointerException.
	 */
	public static int generateRequestCode(String key) {
		return key.hashCode();
	}

}
