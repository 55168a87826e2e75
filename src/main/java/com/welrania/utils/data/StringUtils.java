package com.welrania.utils.data;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	/**
	 * Splits s at each delimiter into at most limit parts; the last part holds the rest of the
	 * string, delimiters included. Empty fields are kept, so "a\t\tb" gives {"a", "", "b"}.
	 */
	public static String[] explode(String s, char delimiter, int limit) {
		List<String> parts = new ArrayList<>(limit);
		int start = 0;
		int pos;
		while (parts.size() < limit - 1 && (pos = s.indexOf(delimiter, start)) >= 0) {
			parts.add(s.substring(start, pos));
			start = pos + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}
}
