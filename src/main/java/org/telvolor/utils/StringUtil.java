/*
 * Collects string helpers used across the app: hex formatting and parsing of 32-bit tile ids, MD5
 * digests as hex, XML entity decoding, length checks, location text, and filling share templates
 * from a Pebble. hexTileId and parseTileId are inverses over the whole unsigned 32-bit range, and
 * both hex writers use the one digit table.
 */
package org.telvolor.utils;

import android.content.Context;

import com.google.android.maps.GeoPoint;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;

public final class StringUtil {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private StringUtil() {
	}

	/**
	 * Always eight lower-case digits, e.g. 0x12345 gives "00012345" and 0x80000001 gives
	 * "80000001".
	 */
	public static String hexTileId(int tileId) {
		return fixHex(tileId & 0xffffffffL, 8);
	}

	/**
	 * Reads unsigned hex, so "80000001" gives 0x80000001. Anything outside 0..ffffffff throws
	 * NumberFormatException.
	 */
	public static int parseTileId(String s) {
		// Long.parseLong accepts a leading minus sign, so "-1" parses and is then rejected by the
		// range check.
		long value = Long.parseLong(s, 16);
		if (value < 0 || value > 0xffffffffL)
			throw new NumberFormatException("tile id out of range: " + s);
		// The cast keeps the low 32 bits, so values above 7fffffff come back as negative ints.
		return (int) value;
	}

	/**
	 * Lower-case hex of exactly width digits: zero padded, or cut to the low digits when longer.
	 * fixHex(255, 4) gives "00ff".
	 */
	public static String fixHex(long value, int width) {
		char[] buf = new char[width];
		for (int i = width - 1; i >= 0; i--) {
			// Fills from the right, taking the lowest nibble each time. For 255 at width 4 it
			// writes f, f, 0, 0 from the end.
			buf[i] = HEX_DIGITS[(int) (value & 0xf)];
			value >>>= 4;
		}
		return new String(buf);
	}

	public static String byteArrayToHexString(byte[] b) {
		char[] buf = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			// Masking after the shift removes the sign extension of negative bytes: the byte 0xab
			// shifted right by 4 is ...fa as an int, and the mask leaves a.
			buf[i * 2] = HEX_DIGITS[(b[i] >> 4) & 0xf];
			buf[i * 2 + 1] = HEX_DIGITS[b[i] & 0xf];
		}
		return new String(buf);
	}

	/**
	 * 32 lower-case hex digits of the MD5 of the UTF-8 bytes of s.
	 */
	public static String MD5Encode(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return byteArrayToHexString(md.digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decodes &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric references such as
	 * &amp;#39; or &amp;#x27;. Unknown or broken entities are kept as they are.
	 */
	public static String xmlUnescape(String s) {
		if (s == null || s.indexOf('&') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char ch = s.charAt(i);
			// end is the next ';' after an '&'. Only a non-empty name between them is tried, so
			// "&;" and an '&' with no later ';' are copied as plain text.
			int end = ch == '&' ? s.indexOf(';', i + 1) : -1;
			// When decoding fails, only the '&' is copied and the scan resumes right after it. In
			// "&foo;&amp;" the second entity is therefore still decoded.
			String decoded = end > i + 1 ? decodeEntity(s.substring(i + 1, end)) : null;
			if (decoded == null) {
				sb.append(ch);
				i++;
			} else {
				sb.append(decoded);
				i = end + 1;
			}
		}
		return sb.toString();
	}

	private static String decodeEntity(String name) {
		if ("amp".equals(name))
			return "&";
		if ("lt".equals(name))
			return "<";
		if ("gt".equals(name))
			return ">";
		if ("quot".equals(name))
			return "\"";
		if ("apos".equals(name))
			return "'";
		if (name.length() > 1 && name.charAt(0) == '#') {
			try {
				// For "&#x41;" the name is "#x41", which is parsed from index 2 in base 16 to 65,
				// giving "A". "&#65;" reaches the same code in base 10. A bare "#x" throws and is
				// kept as text.
				int code = name.charAt(1) == 'x' || name.charAt(1) == 'X'
						? Integer.parseInt(name.substring(2), 16)
						: Integer.parseInt(name.substring(1), 10);
				// Codes outside the Unicode range are kept as text. A code above ffff becomes two
				// chars.
				if (code >= 0 && Character.isValidCodePoint(code))
					return new String(Character.toChars(code));
			} catch (NumberFormatException e) {
				// not a number: left as it is
			}
		}
		return null;
	}

	/**
	 * True when s is null, empty or at most max characters long.
	 */
	public static boolean validateLength(String s, int max) {
		return s == null || s.length() <= max;
	}

	/**
	 * True when the length of s (0 for null) is within min..max.
	 */
	public static boolean validateLength(String s, int min, int max) {
		int length = s == null ? 0 : s.length();
		return length >= min && length <= max;
	}

	/**
	 * Decimal degrees with six decimals, e.g. "37.422006, -122.084095"; "" for null.
	 */
	public static String formatLocation(GeoPoint p) {
		if (p == null)
			return "";
		// The E6 fields are millionths of a degree, so dividing by 1E6 and printing six decimals
		// shows them in full. Locale.US keeps the decimal separator a dot.
		return String.format(Locale.US, "%.6f, %.6f",
				p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6);
	}

	/**
	 * The string resId with %1 = pet name (the Name field of the detail), %2 = title,
	 * %3 = address, %4 = author and %5 = the http share link. Missing values become "".
	 */
	public static String fillForm(Context ctx, int resId, Pebble p) {
		Map<String, String> fields = new HashMap<String, String>();
		// Parses the detail text into named fields. Only Name is read from the map afterwards.
		TemplateUtil.split(p.detail(), Defs.PET_FIELDS, fields, false);
		String[] values = new String[] {
				fields.get("Name"), p.title(), p.address(), p.author(), p.httpUrl() };
		String form = ctx.getString(resId);
		StringBuilder sb = new StringBuilder(form.length() + 64);
		// One pass, so a value that itself holds "%2" is not replaced again.
		for (int i = 0; i < form.length(); i++) {
			char ch = form.charAt(i);
			// n is the digit after '%' minus '1', so "%1" to "%5" map to 0 to 4. "%0", "%6", or a
			// '%' at the very end fall outside values and are copied as they are.
			int n = ch == '%' && i + 1 < form.length() ? form.charAt(i + 1) - '1' : -1;
			if (n >= 0 && n < values.length) {
				if (values[n] != null)
					sb.append(values[n]);
				// Skips the digit as well. A null value leaves nothing in its place.
				i++;
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
