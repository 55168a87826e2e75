package com.welrania.utils.data;

import com.welrania.utils.data.Time.TimeFormat;

public class TimeUtils {

	/**
	 * Label of a time window with "HH:MM" bounds: "HH:MM-HH:MM", "*-HH:MM" or "HH:MM-*" for an
	 * infinite start or end, and "" when both are infinite.
	 */
	public static String formatTimeWindow(double start, double end) {
		if (Double.isInfinite(start))
			return Double.isInfinite(end) ? "" : "*-" + Time.writeTime(end, TimeFormat.HHMM);
		return Time.writeTime(start, TimeFormat.HHMM) + "-"
				+ (Double.isInfinite(end) ? "*" : Time.writeTime(end, TimeFormat.HHMM));
	}
}
