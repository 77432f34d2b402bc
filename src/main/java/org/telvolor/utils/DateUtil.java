/*
 * Formats a Date as empty, "Yesterday", a time of day for today, or month/day/year otherwise,
 * comparing calendar fields in the default time zone.
 */
package org.telvolor.utils;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	private static DateFormat fmt = new SimpleDateFormat("M/d/yyyy");
	private static DateFormat fmtToday = new SimpleDateFormat("h:mm aa");

	public static String format(Date d) {
		// Times 0 and -1 are treated as unset.
		if (d.getTime() == 0 || d.getTime() == -1) {
			return "";
		}
		Date now = new Date();
		Date yesterday = new Date(now.getTime() - DateUtils.DAY_IN_MILLIS);
		if (d.getYear() == yesterday.getYear()
				&& d.getMonth() == yesterday.getMonth()
				&& d.getDate() == yesterday.getDate()) {
			return "Yesterday";
		} else if (d.getYear() == now.getYear()
				&& d.getMonth() == now.getMonth() && d.getDate() == now.getDate()) {
			return fmtToday.format(d);
		} else {
			return fmt.format(d);
		}
	}
}
