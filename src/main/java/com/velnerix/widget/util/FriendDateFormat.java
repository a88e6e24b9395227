package com.velnerix.widget.util;

import android.content.Context;

import com.velnerix.application.VelnerixApp;
import com.velnerix.huangfeng.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FriendDateFormat {

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormater2 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	/**
	 * yyyy-MM-dd string to friendly string
	 * 
	 * @param sdate
	 * @return
	 */
	public static String friendlyTime(String sdate) {
		Date time = toDate(sdate);
		return friendlyTime(time);
	}

	/**
	 * long time to string
	 * 
	 * @param timeInMillis
	 * @return
	 */
	public static String friendlyTime(long timeInMillis) {
		Date time = new Date(timeInMillis);
		return friendlyTime(time);
	}

	/**
	 * 
	 * @param time
	 * @return
	 */
	public static String friendlyTime(Date time) {
		// A null date, such as an unparseable string passed through toDate, yields "Unknown".
		if (null == time) {
			return "Unknown";
		}
		Context ctx = VelnerixApp.getAppContext();
		String ftime = "";
		Calendar cal = Calendar.getInstance();

		String curDate = dateFormater2.get().format(cal.getTime());
		String paramDate = dateFormater2.get().format(time);

		// On the same local calendar day, the text shows minutes or hours elapsed.
		if (curDate.equals(paramDate)) {
			// Integer division truncates, so 90 minutes gives 1 hour. Under an hour shows at least
			// 1 minute, so 30 seconds gives 1.
			int hour = (int) ((cal.getTimeInMillis() - time.getTime()) / 3600000);
			if (hour == 0){
				long minute = Math.max(
						(cal.getTimeInMillis() - time.getTime()) / 60000, 1);
				ftime = ctx.getString(R.string._date_format_minute_before, minute);
			}else{
				ftime = ctx.getString(R.string._date_format_hour_fefore, hour);
			}
			return ftime;
		}

		// Days are counted in local calendar days, like the local-date check above. One day gives
		// yesterday, 3 to 10 give the days-before text, and over 10 give yyyy-MM-dd. A negative
		// count returns an empty string.
		long paramDay = (time.getTime() + cal.getTimeZone().getOffset(time.getTime())) / 86400000;
		long curDay = (cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis())) / 86400000;
		int days = (int) (curDay - paramDay);
		if (days == 0) {
			int hour = (int) ((cal.getTimeInMillis() - time.getTime()) / 3600000);
			if (hour == 0){
				long minute = Math.max(
						(cal.getTimeInMillis() - time.getTime()) / 60000, 1);
				ftime = ctx.getString(R.string._date_format_minute_before, minute);
			}else{
				ftime = ctx.getString(R.string._date_format_hour_fefore, hour);
			}
		} else if (days == 1) {
			ftime = ctx.getString(R.string._date_format_yesterday);
		} else if (days == 2) {
			ftime = ctx.getString(R.string._date_format_before_yesterday);
		}else if (days > 2 && days <= 10) {
			ftime = ctx.getString(R.string._date_format_day_before, days);
		} else if (days > 10) {
			ftime = dateFormater2.get().format(time);
		}
		return ftime;
	}

	/**
	 * Parses a yyyy-MM-dd string, null if it cannot be parsed
	 * 
	 * @param sdate
	 * @return
	 */
	public static Date toDate(String sdate) {
		try {
			return dateFormater2.get().parse(sdate);
		} catch (ParseException e) {
			return null;
		}
	}
}
