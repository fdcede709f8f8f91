/*
 * Converts between the backend's UTC timestamp strings, epoch milliseconds and Date objects, and
 * renders them for display as relative "ago" text, chat times or local-zone strings. Every parser
 * builds a fresh SimpleDateFormat on the backend pattern pinned to UTC, so parsed instants do not
 * depend on the device zone; only getLocalTimeString moves a time into the device zone for
 * display. Each public method catches its own exceptions and returns a default (0, null, false or
 * an empty string) instead of throwing.
 */
package com.melmevel.utils;

import android.content.Context;

import com.melmevel.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
	/**
	 * The 'T' and 'Z' are literal text in this pattern, so the formatter's zone must be set to UTC
	 * explicitly for the trailing Z to hold.
	 */
	public static final String ATTIC_TV_BACKEND_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public static final String COVER_TIME_FORMAT = "dd MMM, EEEE";

	/** Number of minutes in a minute */
	private static long minute = 1;

	/** Number of minutes in an hour */
	private static long hour = 60;

	/** Number of minutes in a day */
	private static long day = 1440;

	/** Number of minutes in a week */
	private static long week = 10080;

	/** Number of minutes in a month */
	private static long month = 43200;

	/** Number of minutes in a year */
	private static long year = 518400;

	/**
	 * 
	 * @return Current UTC time as String
	 */
	public static String getCurrentDate() {
		SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		return df.format(new Date());
	}

	/**
	 * 
	 * @return time in UTC
	 */
	public static long dateStringToMilliseconds(String datetime) {
		// Stays 0 when parsing fails or the input is null, so 0 is also the failure value.
		long ret = 0;

		try {
			SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date input = df.parse(datetime);
			ret = input.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static String millisecondsToDateString(long milliSeconds) {
		// Create a DateFormatter object for displaying date in specified format.
		DateFormat formatter = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Create a calendar object that will convert the date and time value in milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		// The Calendar only carries the instant; formatting happens in the formatter's UTC zone,
		// so the device zone does not change the output.
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

	public static String getRelativeTimeFormat(String datetime, Context context) {
		String s = null;

		try {
			SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));

			// Null or empty input skips parsing and returns null rather than an empty string.
			if (datetime != null && datetime.length() > 0) {
				Date input = df.parse(datetime);
				Date now = new Date();
				// Positive when the input is in the past; a future time gives a negative diff,
				// which getTimeStr reports as "just now".
				long diff = now.getTime() - input.getTime();

				s = getTimeStr(diff, context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	private static String getTimeStr(long millis, Context context) {

		// Whole minutes elapsed, truncated, so 119,999 ms gives 1. The buckets below treat a month
		// as 30 days and a year as 12 such months.
		int t = (int) (millis / (60 * 1000));
		String result = "";
		if (t < minute) {
			result = context.getString(R.string.just_now);
		} else {
			int num = 0;
			String unit;

			// Each bucket divides by the largest unit not above t. For 7,200,000 ms, t = 120,
			// which is at least an hour but under a day, so num = 120 / 60 = 2 with the hour unit.
			if (t < hour) {
				num = (int) (t / minute);
				unit = context.getString(R.string.minute);
			} else if (t < day) {
				num = (int) (t / hour);
				unit = context.getString(R.string.hour);
			} else if (t < week) {
				num = (int) (t / day);
				unit = context.getString(R.string.day);
			} else if (t < month) {
				num = (int) (t / week);
				unit = context.getString(R.string.week);
			} else if (t < year) {
				num = (int) (t / month);
				unit = context.getString(R.string.month);
			} else {
				num = (int) (t / year);
				unit = context.getString(R.string.year);
			}

			// An "s" is appended only when num exceeds 1 and the content language is "en"; other
			// languages keep the unit string unchanged.
			if (num > 1 && SettingsUtils.getInstance().getCurrentContentLanguage().equals("en")) {
				unit += "s";
			}

			// Number and unit are joined with no space and ago_prefix goes in front, so any
			// spacing must come from the string resources.
			result = num + unit;
			result = context.getString(R.string.ago_prefix) + result;
		}

		return result;
	}

	public static String getChatMessageTimeFormat(String datetime) {
		String ret = "";

		try {
			SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date input = df.parse(datetime);

			String format = "MM/dd/yyyy HH:mm";
			String nowLocal = getLocalTimeString(new Date(), format);
			String inputLocal = getLocalTimeString(input, format);

			// In "MM/dd/yyyy HH:mm" the first ten characters are the local date and everything
			// from index 11 is HH:mm. A message on today's local date shows only its time, while
			// any other day shows the full date and time.
			if (nowLocal.substring(0, 10).equals(inputLocal.substring(0, 10))) {
				ret = inputLocal.substring(11);
			} else {
				ret = inputLocal;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static String getLocalTimeString(Date date, String format) {
		String ret = "";

		try {
			// Uses the device's default locale and zone, unlike the UTC parsers, so this is where
			// a backend instant becomes local time.
			SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
			df.setTimeZone(TimeZone.getDefault());
			ret = df.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static String getLocalTimeString(String date, String format) {
		String time = "";

		try {
			Date d = stringToDate(date);
			time = getLocalTimeString(d, format);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return time;
	}

	public static boolean getIsTimeFuture(String datetime) {
		boolean future = false;

		try {
			SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date input = df.parse(datetime);
			Date now = new Date();

			// An input equal to now counts as not in the future, and parse failures also give
			// false.
			if (now.getTime() - input.getTime() < 0) {
				future = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return future;
	}

	public static Date stringToDate(String ds) {
		Date date = null;

		try {
			SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = df.parse(ds);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return date;
	}

	public static String getDateCurrentTimeZone(long timestamp) {
		String s = "";

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			s = sdf.format(new Date(timestamp));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	public static String getDateFormat(long timestamp, String format) {
		String s = "";

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			s = sdf.format(new Date(timestamp));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	public static String facebookDateToISOdate(String input) {
		String output = null;

		try {
			// Both formatters use the device default zone, so the calendar day read as MM/dd/yyyy
			// is written back unchanged as yyyy-MM-dd. Parsing is lenient by default, so an
			// out-of-range month or day rolls over instead of failing; other failures return null.
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
			Date date;
			date = format.parse(input);
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
			output = format1.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return output;
	}
	
}
