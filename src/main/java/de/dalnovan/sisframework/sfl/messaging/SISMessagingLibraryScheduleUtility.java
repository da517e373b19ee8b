package de.dalnovan.sisframework.sfl.messaging;

import android.location.Location;

import de.dalnovan.sisframework.administrativemanager.SISAdministrativeData;
import de.dalnovan.sisframework.gpl.sensormanager.SISLocationUtils;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.messaging.data.SISLocationBasedMessage;
import de.dalnovan.sisframework.sfl.messaging.utility.IUtilityAction;
import de.dalnovan.sisframework.utils.SISScheduleUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;

/**
 * Class to create a schedule task
 *
 */
public class SISMessagingLibraryScheduleUtility {
	
	/**
	 * Keyed by message id while its timer is pending; a firing timer removes its entry. A message
	 * gets a new timer only if its id has no entry in this map.
	 */
	HashMap<String, Timer> timers = new HashMap<String, Timer>();
	
	/**
	 * Generates a schedule to check this LBM
	 * @param broadcastMessages
	 * @param action
	 */
	public synchronized void scheuduleLBMCheck(List<SISLocationBasedMessage> broadcastMessages, final IUtilityAction action) {

		// One timestamp is shared by every message, so all next periods and delays are measured
		// from the same instant.
		final DateTime now = new DateTime();
		for (final SISLocationBasedMessage message : broadcastMessages) {
			Calendar calendar = message.getCalendar();
			if (calendar != null){

				Period next = SISScheduleUtils.getNextPeriod(calendar, now);

				if (next != null){

					//start date of schedule
					final long startTimeInMillisecs = next.getStart().getTime();
					//expiration date of schedule
					final long endTimeInMillisecs = next.getEnd().getTime();

					//check if start is before end!
					if (startTimeInMillisecs >= endTimeInMillisecs){
						// Empty or inverted periods are skipped and get no timer.
						continue;
					}

					// Negative once the period has started. For example, start 10:00 and now 10:05
					// gives -300000 ms.
					long delayInMs = startTimeInMillisecs - now.getTime();

					//IF there is no timer on this id, we create a new timer!
					if (!timers.containsKey(message.getId()))
					{
						final Timer timer = new Timer();

						TimerTask timerTask =new TimerTask() {
							@Override
							public void run() {
								synchronized (SISMessagingLibraryScheduleUtility.this) {
									timers.remove(message.getId());
								}
								action.action(message.getId());
								timer.cancel();
							}
						};

						// A period that has already begun fires at once, because Timer.schedule
						// rejects a negative delay with IllegalArgumentException.
						timer.schedule(timerTask, (delayInMs > 0) ? delayInMs : 0);
						timers.put(message.getId(), timer);
					}
				}
			}
		}
	}

	/**
	 * Checks whether the location lies within the distance threshold of any of today's location based messages.
	 * Passes if no threshold is configured, fails if no sensing data is available.
	 */
	public static boolean isThreshHoldTestPassed(SISAdministrativeData mAdministrativeData,
			SISMessagingSFLLibraryImpl mFWLibrary,
			Location location) {

		// Without sensing data the test always fails. With sensing data but no threshold it always
		// passes.
		if(mAdministrativeData.getLocBasedMessageSensingData() != null){
			/*
			 * Threshold test
			 */

			if(mAdministrativeData.getLocBasedMessageSensingData().hasThreshold()){
				SISLog.d(SISMessagingForegroundLocationService.class.getSimpleName(), "onNetworkLocationReady() Threshold Test: START");

				//Messages for today
				List<SISLocationBasedMessage> messages = mFWLibrary.getLocationBasedMessagesForToday();

				SISLog.d(SISMessagingForegroundLocationService.class.getSimpleName(), "onNetworkLocationReady() Message SIZE: "+ messages);

				// Passes as soon as one of today's messages has a zone within the threshold. An
				// empty message list fails.
				for (SISLocationBasedMessage message : messages) {

					boolean isInThreshold = SISLocationUtils.isWithinThreshold(
							message.getZones(),
							location, 
							mAdministrativeData.getLocBasedMessageSensingData().getDistanceThreshold());

					if(isInThreshold){
						return true;
					}
				}
				return false;

			}
			else{
				return true;
			}
		}
		else{
			return false;
		}

	}

}
