package de.dalnovan.sisframework.utils;

import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.filter.Filter;
import net.fortuna.ical4j.filter.PeriodRule;
import net.fortuna.ical4j.filter.Rule;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.component.VEvent;

public class SISScheduleUtils {

	/**
	 * Returns the next period for an event in the calendar.
	 * 
	 * @param calendar the calendar.
	 * @param dt the point of time to look after.
	 * @return the period of the next event or null if no event is scheduled.
	 */
	public static Period getNextPeriod(Calendar calendar, DateTime dt) {
		Period nextMatch = null;
		Period periodToCheck;
		Period nextOccurrence;
		if (calendar != null) {
			Collection<?> components = calendar.getComponents(Component.VEVENT);
			if (components != null) {
				// Dur(52) is 52 weeks, so the window is 364 days from dt.
				periodToCheck = new Period(dt, new Dur(52)); // looking for the next year
				for (Object component : components) {
					nextOccurrence = SISScheduleUtils.getNextOccurrence((VEvent) component, periodToCheck);
					// Keeps the earliest first occurrence across all events.
					if (nextOccurrence != null && (nextMatch == null || nextMatch.getStart().after(nextOccurrence.getStart()))) {
						nextMatch = nextOccurrence;
					}
				}
			}
		}
		return nextMatch;
	}

	/**
	 * Returns the next period for an event
	 * 
	 * @param event the event to test
	 * @param period the period used to calculate the recurrence set
	 * @return the period of the next occurrence or null if no event is scheduled.
	 */
	public static Period getNextOccurrence(VEvent event, Period period) {
		try {
			// The first period of the recurrence set that ends after the start of the given period
			// is used: the set also holds one that ends right at it, as DateTime has whole seconds.
			// An IllegalArgumentException from the calculation is logged and treated as no
			// occurrence.
			PeriodList recurrenceSet = event.calculateRecurrenceSet(period);
			if (recurrenceSet != null) {
				Iterator<?> iterator = recurrenceSet.iterator();
				while (iterator != null && iterator.hasNext()) {
					Period next = (Period) iterator.next();
					if (next.getEnd().after(period.getStart())) {
						return next;
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			SISLog.d("" + SISScheduleUtils.class.getName(), e.getMessage());
		}
		return null;
	}

	/**
	 * Checks whether an event is scheduled on a date.
	 * 
	 * @param calendar the calendar
	 * @param date the date to test
	 * @return true if an event is scheduled on the date, otherwise false
	 */
	public static boolean isScheduledForDate(Calendar calendar, Date date) {
		Filter filter = createFilterForScheduledForDateCheck(date);
		return hasElementsUsingFilter(calendar, filter);
	}

	/**
	 * Checks whether an event is scheduled at a date time.
	 * 
	 * @param calendar the calendar
	 * @param dateTime the date time to test
	 * @return true if an event is scheduled at the date time, otherwise false
	 */
	public static boolean isScheduledForDateTime(Calendar calendar, DateTime dateTime) {
		Filter filter = createFilterForScheduledForDateTimeCheck(dateTime);
		return hasElementsUsingFilter(calendar, filter);
	}

	public static boolean hasElementsUsingFilter(Calendar calendar, Filter filter) {
		// calendar must not be null. An empty match collection yields false.
		Collection<?> elementsMatching = filter.filter(calendar.getComponents(Component.VEVENT));
		return (elementsMatching != null && elementsMatching.size() > 0);
	}

	public static Filter createFilterForScheduledForDateCheck(Date date) {
		DateTime dateTime = new DateTime(date);
		// Dur(1, 0, 0, 0) is one day, so the window is the 24 hours from the date's start.
		Period period = new Period(new DateTime(dateTime), new Dur(1, 0, 0, 0));
		Rule[] rules = { new PeriodRule(period) };
		Filter filter = new Filter(rules, Filter.MATCH_ANY);
		return filter;
	}

	public static Filter createFilterForScheduledForDateTimeCheck(DateTime dateTime) {
		// Dur(0, 0, 0, 1) is one second, so only events overlapping that second match.
		Period period = new Period(new DateTime(dateTime), new Dur(0, 0, 0, 1));
		Rule[] rules = { new PeriodRule(period) };
		Filter filter = new Filter(rules, Filter.MATCH_ANY);
		return filter;
	}

	/**
	 * Creates a calendar instance from given icalendar string.
	 * 
	 * @param iCal the icalendar source string
	 * @return the calendar instance or null if source is null or contain not a valid icalendar data
	 */
	public static Calendar createCalendar(final String iCal) {
		Calendar calendar = null;
		if (iCal != null) {
			final StringReader sin = new StringReader(iCal);
			final CalendarBuilder builder = new CalendarBuilder();
			try {
				// Any parse failure is swallowed and null is returned.
				calendar = builder.build(sin);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return calendar;
	}
	
	/**
	 * True when all events together yield more than one occurrence in the 364 days from
	 * startPoint, so two single events also count. Unlike getNextOccurrence, exceptions from the
	 * calculation propagate.
	 */
	public static boolean isRepeatingSchedule(Calendar calendar, DateTime startPoint) {
		int occurrences = 0;
		Collection<?> components;
		Period dateRange;
		if (calendar != null) {
			components = calendar.getComponents(Component.VEVENT);
			if (components != null) {
				dateRange = new Period(startPoint, new Dur(52)); // check for the maximum occurrences during the next year
				for (Object component : components) {
					occurrences += ((VEvent) component).calculateRecurrenceSet(dateRange).size();
				}
			}
		}
		return (occurrences > 1);
	}
	
	/**
	 * Collects every occurrence of every event within 364 days of startPoint. The list is grouped
	 * by event, not sorted by time, and is empty for a null calendar.
	 */
	public static List<Period> getNextPeriods(Calendar calendar, DateTime startPoint) {
		List<Period> nextPeriods = new ArrayList<Period>();
		Collection<?> components;
		Period dateRange;
		if (calendar != null) {
			components = calendar.getComponents(Component.VEVENT);
			if (components != null) {
				dateRange = new Period(startPoint, new Dur(52)); // check for the maximum occurrences during the next year
				for (Object component : components) {
					PeriodList periodList = ((VEvent) component).calculateRecurrenceSet(dateRange);
					if (periodList != null) {
						for (Object period : periodList) {
							nextPeriods.add((Period) period);
						}
					}
				}
			}
		}
		return nextPeriods;
	}
	
}
