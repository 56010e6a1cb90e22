package components.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	// Ids default to "0", which means unset.
	public static boolean isNullOrEmpty0(String s) {
		return isNullOrEmpty(s) || s.equals("0");
	}

	public static boolean isEqualTextCI(String a, String b) {
		// Two nulls are equal; null and any text are not.
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	// A dotted IPv4 address with each part right-aligned to width 3, so text order is numeric order
	// ("10.0.0.9" before "10.0.0.10"); an address without four parts is returned as it stands.
	public static String padIPv4(String ip) {
		String[] parts = ip.split("\\.");
		return parts.length == 4 ? String.format("%3s.%3s.%3s.%3s", parts[0], parts[1], parts[2], parts[3]) : ip;
	}

	// Digits only (an IP address with dots is not numeric).
	public static boolean isNumeric(String s) {
		// Null and "" are not numeric. Signs and decimal points are not digits, so "-1" and "1.5"
		// fail as well.
		return !isNullOrEmpty(s) && s.chars().allMatch(Character::isDigit);
	}

	// Pads on the left with pad up to len characters; longer input stays as it is, null counts as "".
	public static String padLeft(String s, String pad, int len) {
		StringBuilder sb = new StringBuilder();
		String v = s == null ? "" : s;
		// A multi-character pad is appended whole, so the result can exceed len: padLeft("7",
		// "ab", 4) gives "abab7".
		while (sb.length() + v.length() < len)
			sb.append(pad);
		return sb.append(v).toString();
	}

	public static String padRight(String s, int len) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < len)
			sb.append(' ');
		return sb.toString();
	}

	public static String removeLastChar(String s) {
		// Null and "" are returned unchanged.
		return isNullOrEmpty(s) ? s : s.substring(0, s.length() - 1);
	}

	// Text read from a device: control characters (NUL padding, line breaks) dropped, then trimmed.
	public static String cleanMibString(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// Line breaks and tabs are removed, not turned into spaces, so the text on either side
		// joins.
		for (char c : s.toCharArray())
			if (!Character.isISOControl(c))
				sb.append(c);
		return sb.toString().trim();
	}

	private static final String[][] MIS_DECODED = { { "\u00c3\u00a4", "\u00e4" }, { "\u00c3\u00b6", "\u00f6" }, { "\u00c3\u00bc", "\u00fc" },
			{ "\u00c3\u201e", "\u00c4" }, { "\u00c3\u2013", "\u00d6" }, { "\u00c3\u0153", "\u00dc" }, { "\u00c3\u0178", "\u00df" } };

	// Repairs umlauts of UTF-8 text that was decoded as ISO-8859-1/Cp1252 ("Ã¤" -> "ä").
	public static String replaceCharsetUmlauts(String s) {
		// 'Ã' leads every pair in the table, so text without it is returned untouched.
		if (s == null || s.indexOf('\u00c3') < 0)
			return s;
		for (String[] r : MIS_DECODED)
			s = s.replace(r[0], r[1]);
		return s;
	}

	// Spells umlauts out in ASCII (ä -> ae), for devices that refuse them.
	public static String substituteUmlauts(String s) {
		if (s == null)
			return null;
		return s.replace("\u00e4", "ae").replace("\u00f6", "oe").replace("\u00fc", "ue").replace("\u00c4", "Ae")
				.replace("\u00d6", "Oe").replace("\u00dc", "Ue").replace("\u00df", "ss");
	}

	// A new id: 32 hex digits.
	public static String getUUDIString() {
		// randomUUID's text has 36 characters including four dashes; removing them leaves 32.
		return UUID.randomUUID().toString().replace("-", "");
	}

	// Date and time for file names (no ':' or '/').
	public static String FormatDateTimeLong(Date date) {
		// A new SimpleDateFormat per call because the class is not thread-safe. Fields run from
		// year down to milliseconds in the default time zone, so the names sort by time.
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(date);
	}

	public static String FormatDateTimeShort(Date date) {
		return new SimpleDateFormat("yyyyMMdd_HHmm").format(date);
	}
}
