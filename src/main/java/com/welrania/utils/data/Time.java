package com.welrania.utils.data;

/**
 * Times of day in seconds after midnight, written as "HH:MM:SS". Undefined times are NaN.
 */
public class Time {

	public enum TimeFormat {
		/** "HH:MM" */
		HHMM,
		/** "HH:MM:SS" */
		HHMMSS
	}

	public static double getUndefinedTime() {
		return Double.NaN;
	}

	public static boolean isUndefinedtime(double time) {
		return Double.isNaN(time);
	}

	/**
	 * Same as {@link #writeTime(double, TimeFormat)} with {@link TimeFormat#HHMMSS}.
	 */
	public static String writeTime(double seconds) {
		return writeTime(seconds, TimeFormat.HHMMSS);
	}

	/**
	 * Hours have at least two digits and may pass 24 ("25:00:00"); fractions of a second are cut.
	 * Negative times get a leading "-". An undefined (NaN) or infinite time gives "".
	 */
	public static String writeTime(double seconds, TimeFormat format) {
		if (!Double.isFinite(seconds))
			return "";
		long s = (long) Math.floor(Math.abs(seconds));
		StringBuilder sb = new StringBuilder(9);
		if (seconds < 0 && s > 0)
			sb.append('-');
		long h = s / 3600;
		if (h < 10)
			sb.append('0');
		sb.append(h).append(':');
		appendTwoDigits(sb, (s / 60) % 60);
		if (format == TimeFormat.HHMMSS) {
			sb.append(':');
			appendTwoDigits(sb, s % 60);
		}
		return sb.toString();
	}

	private static void appendTwoDigits(StringBuilder sb, long value) {
		if (value < 10)
			sb.append('0');
		sb.append(value);
	}

	/**
	 * Reads "HH:MM:SS" (seconds may have a fraction), "HH:MM" or plain seconds such as "120.0".
	 * A leading "-" gives a negative time. Null or an empty string gives the undefined time (NaN).
	 *
	 * @throws NumberFormatException if the text is none of these
	 */
	public static double parseTime(String time) {
		if (time == null)
			return getUndefinedTime();
		String t = time.trim();
		if (t.isEmpty())
			return getUndefinedTime();
		double sign = 1.0;
		if (t.charAt(0) == '-') {
			sign = -1.0;
			t = t.substring(1);
		}
		String[] parts = t.split(":", -1);
		switch (parts.length) {
			case 1:
				return sign * Double.parseDouble(t);
			case 2:
				return sign * (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60);
			case 3:
				return sign * (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Double.parseDouble(parts[2]));
			default:
				throw new NumberFormatException("Unknown time format: " + time);
		}
	}
}
