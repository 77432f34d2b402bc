package org.telvolor.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for writing and parsing ISO 8601 date formatted strings with thread local instance caching
 * and pre-compiled pattern caching.
 * <p>
 * There are additional methods to ensure Coordinated Universal Time (UTC) timezone output formats.
 * </p>
 */
public class ISO8601Util
{

	/**
	 * Retrieves a thread local instance of ISO8601Util for ISO 8601 string parsing.
	 * @return A ISO8601Util instance.
	 */
	public static ISO8601Util getInstance() {
		// Each thread gets its own instance because SimpleDateFormat is not thread-safe.
		ISO8601Util inst = (ISO8601Util)instances.get();
		if (inst == null) {
			inst = new ISO8601Util();
			instances.set(inst);
		}
		return inst;
	}
	
	private static final ThreadLocal<ISO8601Util> instances = new ThreadLocal<ISO8601Util>();
	
	/**
	 * Uses the default time zone, unlike utcDateFormat.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private DateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private DateFormat offsetFormat = new SimpleDateFormat("Z");
	private DateFormat offsetParseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private Pattern offsetPattern = Pattern.compile("^([+-])(\\d\\d)(\\d\\d)$");
	private Pattern isoPattern = Pattern.compile("^(\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(Z|(?:([+-])(\\d\\d):(\\d\\d)))$");
	private Pattern digitsPattern = Pattern.compile("^\\d+$");
	
	protected ISO8601Util() {
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Outputs the date in ISO 8601 format with seconds precision using the current time
	 * zone offset (GMT-8 will output -08:00 for instance)  
	 * @param date The date object to format.
	 * @return An ISO 8601 formatted string.
	 */
	public String format(Date date) {
		String iso = dateFormat.format(date);
		String offset = offsetFormat.format(date);
		// The "Z" pattern yields e.g. "-0800", which is rewritten as "-08:00". A zero offset
		// becomes "Z".
		if (offset.equals("+0000"))
			iso += "Z";
		else {
			Matcher m = offsetPattern.matcher(offset);
			if (m.matches())
				iso += m.group(1) + m.group(2) + ":" + m.group(3);
		}
		return iso;
	}
	
	/**
	 * Outputs the date in ISO 8601 format with seconds precision using the Coordinated Universal Time (UTC)
	 * timezone offset (Z).  
	 * @param date The date object to format.
	 * @return An ISO 8601 formatted string.
	 */
	public String formatUTC(Date date) {
		String iso = utcDateFormat.format(date);
		iso += "Z";
		return iso;
	}
	
	/**
	 * Parses a date string formated as ISO 8601.
	 * 
	 * @param str The ISO 8601 formatted date string.
	 * @return A Date instance.
	 */
	public Date parse(String str) {	
		// Fractional seconds are not matched, so such strings fall through to Date(0).
		Matcher m = isoPattern.matcher(str);
		if (m.matches()) {
			String iso = m.group(1);
			// The offset colon is dropped so the "Z" pattern can parse it: "+05:30" becomes
			// "+0530", and "Z" becomes "+0000".
			if (m.group(2).equals("Z"))
				iso += "+0000";
			else
				iso += m.group(3) + m.group(4) + m.group(5);
			try {
				return offsetParseFormat.parse(iso);
			}
			catch (ParseException ex) {
				// OK
			}
		}
		else if (digitsPattern.matcher(str).matches()) {
			try {
				long ms = Long.parseLong(str);
				return new Date(ms);
			}
			catch (Exception ex) {
				// OK
			}
		}
		// Unparseable input yields the epoch rather than null.
		return new Date(0);
	}
}
