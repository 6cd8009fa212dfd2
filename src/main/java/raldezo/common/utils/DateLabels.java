/*
 * Builds sample labels for the current date in up to three styles, each more abbreviated than the
 * one before. formatDates first asks namesMatch whether the locale's full and short weekday and
 * month names are the same. It then formats the current time with the leading entries of
 * dateFlags, leaving out any style whose abbreviation would change nothing.
 */
package raldezo.common.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormatSymbols;

public abstract class DateLabels {
	
	public static final class DateLabelFormatter extends DateLabels {
		
		/**
		 * Each entry adds one abbreviation to the entry before it: index 0 spells out the weekday
		 * and month, index 1 shortens the weekday, and index 2 also shortens the month.
		 * formatDates relies on this order when it drops trailing entries.
		 */
		public static final int[] dateFlags = { DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY, 
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY, 
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH };
		
		public static String[] formatDates(Context context) {
			String[] formatted;
			DateFormatSymbols symbols = DateFormatSymbols.getInstance();
			boolean monthsMatch = namesMatch(symbols.getMonths(), symbols.getShortMonths());
			boolean daysMatch = namesMatch(symbols.getWeekdays(), symbols.getShortWeekdays());
			
			long now = System.currentTimeMillis();
			// The weekday check comes first, so when weekday names match, only one label is
			// returned even if the month names differ.
			if (daysMatch) {
				// short and long weekday names are the same, so only the first format is offered
				formatted = new String[] { DateUtils.formatDateTime(context, now, dateFlags[0]) };
			} else if (monthsMatch) {
				// short and long month names are the same, so the abbreviated month format is left out
				formatted = new String[] { DateUtils.formatDateTime(context, now, dateFlags[0]), 
										   DateUtils.formatDateTime(context, now, dateFlags[1]) };
			} else {
				formatted = new String[] { DateUtils.formatDateTime(context, now, dateFlags[0]), 
						DateUtils.formatDateTime(context, now, dateFlags[1]), 
						DateUtils.formatDateTime(context, now, dateFlags[2]) };
			}
			return formatted;
		}
		
		/**
		 * Compares the names position by position over the length of longNames, so shortNames must
		 * be at least as long. Returns true only when every pair is equal.
		 */
		private static boolean namesMatch(String[] longNames, String[] shortNames) {
			for (int i = 0; i < longNames.length; i++) {
				if (!longNames[i].equals(shortNames[i]))
					return false;
			}
			return true;
		}
		
	}
	
}
