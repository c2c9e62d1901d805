package net.zalsarix.app.util;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HTime {

	// one shared Calendar instance, created lazily
	private static Calendar calendar;

	public static Calendar calendar() {
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		return calendar;
	}
	
	public static int currentSeconds() {
		// milliseconds divided by 1000 gives seconds
		return (int) (System.currentTimeMillis() / 1000);
	}
	
	/**
	 * converts milliseconds to:
	 * "today | tomorrow | yesterday | somethingElse" + " " + formatTime + " HH:MM"
	 * 
	 * "{x}" in somethingElse will be replaced by the difference in days between ms and now
	 * "ms" can be in the future
	 * 
	 * @param ms
	 * @param today
	 * @param tomorrow
	 * @param yesterday
	 * @param somethingElse
	 * @param formatTime
	 * @return the text, or "-" if ms is not positive
	 */
	public static String ms2when(long ms,
						String today, 
						String tomorrow,
						String yesterday,
						String somethingElse,
						String formatTime) {

		String r = "";

		if (ms > 0) {
			long now = System.currentTimeMillis();

			int dateToday = HTime.ms2Ymd(now);
			calendar();
			HTime.calendar.setTimeInMillis(ms);
			int hour = HTime.calendar.get(HTime.calendar.HOUR_OF_DAY);
			int minute = HTime.calendar.get(HTime.calendar.MINUTE);

			if (dateToday == HTime.ms2Ymd(ms)) {
				r += today;
			}
			else if (dateToday == HTime.ms2Ymd(ms + (1000 * 60 * 60 * 24))) {
				r += yesterday;
			}
			else if (dateToday == HTime.ms2Ymd(ms - (1000 * 60 * 60 * 24))) {
				r += tomorrow;
			}
			else {
				r += somethingElse.replace("{x}", "" + ((ms - now)/(1000 * 60 * 60 * 24) + 1));
			}

			r += " " + formatTime + " " + (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute);
		}
		else {
			r = "-";
		}

		return r;
	}

	public static long hhmm2ms(int hhmm) {
		int hh = hhmm/100;
		int mm = hhmm - hh * 100;

		long ms = (hh * 60 * 60 + mm * 60) * 1000;

		return ms;
	}

	public static String hhmm2Text(int hhmm) {
		int hh = hhmm/100;
		int mm = hhmm - hh * 100;

		String time = "" + (hh > 9 ? hh : ("0" + hh)) + ":" + (mm > 9 ? mm : ("0" + mm));

		return time;
	}

	// month is zero-based here, as expected by ymd2ms and ymd2text
	public static int ms2Ymd(long ms) {
		int r = 0;
		calendar();
		HTime.calendar.setTimeInMillis(ms);
		int month = HTime.calendar.get(HTime.calendar.MONTH);
		int day = HTime.calendar.get(HTime.calendar.DAY_OF_MONTH);

		String d = HTime.calendar.get(HTime.calendar.YEAR) + "" +
				(month > 9 ? month : ("0" + month)) + "" +
				(day > 9 ? day : ("0" + day));

		r = Integer.parseInt(d);

		return r;
	}

	public static int ms2Ymd() {
		return HTime.ms2Ymd(System.currentTimeMillis());
	}
	
	/**
	 * @return Year Month Day Hour Minute Second as long: 20200903171700
	 */
	public static long ms2YmdHis(long ms) {
		long r = 0;

		calendar();
		HTime.calendar.setTimeInMillis(ms);
		int month = HTime.calendar.get(HTime.calendar.MONTH) + 1;
		int day = HTime.calendar.get(HTime.calendar.DAY_OF_MONTH);
		int hour = HTime.calendar.get(HTime.calendar.HOUR_OF_DAY);
		int minute = HTime.calendar.get(HTime.calendar.MINUTE);
		int second = HTime.calendar.get(HTime.calendar.SECOND);

		String d = HTime.calendar.get(HTime.calendar.YEAR) + "" +
				(month > 9 ? month : ("0" + month)) + "" +
				(day > 9 ? day : ("0" + day)) + "" +
				(hour > 9 ? hour : ("0" + hour)) + "" +
				(minute > 9 ? minute : ("0" + minute)) + "" +
				(second > 9 ? second : ("0" + second));

		r = Long.parseLong(d);

		return r;
	}

	/**
	 * @return Year Month Day Hour Minute Second as long: 20200903171700
	 */
	public static long ms2YmdHis() {
		return HTime.ms2YmdHis(System.currentTimeMillis());
	}
	
	/**
	 * @return Year Month Day Hour Minute Second as String: 2020.09.03 17:17:00
	 */
	public static String ms2YmdHisText(long ms) {
		String r = "";

		calendar();
		HTime.calendar.setTimeInMillis(ms);
		int month = HTime.calendar.get(HTime.calendar.MONTH) + 1;
		int day = HTime.calendar.get(HTime.calendar.DAY_OF_MONTH);
		int hour = HTime.calendar.get(HTime.calendar.HOUR_OF_DAY);
		int minute = HTime.calendar.get(HTime.calendar.MINUTE);
		int second = HTime.calendar.get(HTime.calendar.SECOND);

		r = HTime.calendar.get(HTime.calendar.YEAR) + "." +
				(month > 9 ? month : ("0" + month)) + "." +
				(day > 9 ? day : ("0" + day))
				+ " " +
				(hour > 9 ? hour : ("0" + hour)) + ":" +
				(minute > 9 ? minute : ("0" + minute)) + ":" +
				(second > 9 ? second : ("0" + second));

		return r;
	}

	/**
	 * @return Year Month Day Hour Minute Second as String: 2020.09.03 17:17:00
	 */
	public static String ms2YmdHisText() {
		return HTime.ms2YmdHisText(System.currentTimeMillis());
	}

	public static long ymd2ms(int ymd) {
		long r = 0;

		calendar();
		int y = ymd/10000;
		int md = ymd - y * 10000;
		int m = md/100;
		int d = md - m * 100;

		HTime.calendar.set(y, m, d, 0, 0, 0);
		HTime.calendar.set(HTime.calendar.MILLISECOND, 0);

		r = HTime.calendar.getTimeInMillis();

		return r;
	}

	/**
	 * converts milliseconds to date text
	 * @param ms
	 * @return
	 */
	public static String ms2text(long ms) {
		String r = "";

		calendar();
		HTime.calendar.setTimeInMillis(ms);
		java.text.DateFormat formatter = DateFormat.getLongDateFormat(AppBase.getAppContext());
		r = formatter.format(new Date(HTime.calendar.getTimeInMillis()));

		return r;
	}

	/**
	 * converts seconds to date text
	 * @param seconds
	 * @return
	 */
	public static String s2text(int seconds) {
		return HTime.ms2text(seconds * 1000L);
	}

	/**
	 * converts seconds to Year Month Day Hour Minute Second as long
	 * @param seconds
	 * @return
	 */
	public static long s2YmdHis(int seconds) {
		return HTime.ms2YmdHis(seconds * 1000L);
	}

	/**
	 * converts milliseconds to text:
	 * e.g.: "13:57"
	 *
	 * @param ms  milliseconds
	 * @return text
	 */
	public static String ms2textHm(long ms) {
		String r = "";

		calendar();
		HTime.calendar.setTimeInMillis(ms);
		int hour = HTime.calendar.get(HTime.calendar.HOUR_OF_DAY);
		int minute = HTime.calendar.get(HTime.calendar.MINUTE);

		r = "" + (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute);

		return r;
	}

	public static String s2textHm(int seconds) {
		return HTime.ms2textHm(seconds * 1000L);
	}

	public static String s2text(int seconds, String today, String yesterday) {
		String r = "";

		int dateToday = HTime.ms2Ymd();

		long ms = seconds * 1000L;

		if (dateToday == HTime.ms2Ymd(ms)) {
			r += today;
		}
		else if (dateToday == HTime.ms2Ymd(ms + (1000 * 60 * 60 * 24))) {
			r += yesterday;
		}
		else {
			r += HTime.s2text(seconds);
		}

		return r;
	}
	
	public static String ms2gmt(long ms) {
		Date date = new Date();
		date.setTime(ms);
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}

	public static String ymd2text(int ymd) {
		String r = "";

		if (ymd > 0) {
			int yearOrg = ymd/10000;
			int monthDayOrg = ymd - yearOrg * 10000;
			int monthOrg = monthDayOrg/100;
			int dayOrg = monthDayOrg - monthOrg * 100;

			calendar();
			HTime.calendar.set(yearOrg, monthOrg, dayOrg);
			java.text.DateFormat formatter = DateFormat.getLongDateFormat(AppBase.getAppContext());
			r = formatter.format(new Date(HTime.calendar.getTimeInMillis()));
		}
		else {
			r = "-";
		}

		return r;
	}

    public static int ymd2ymd(int year, int month, int day) {
		return year * 10000 + month * 100 + day;
	}

}
