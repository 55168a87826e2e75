package com.welrania.mistam.events;

import java.util.Random;

/**
 * Fast conversion of plain integer-valued numbers like "1234" or "1234.000" to double, falling back to
 * {@link Double#parseDouble(String)} for everything else. The main method compares its speed to the library function.
 */

final class StringToDouble {
	/**
	 * Fast path for unsigned digit strings, optionally followed by a point and only zeros, e.g.
	 * "1234.000" gives 1234.0. Anything else, such as "12.5", "-3" or "1e5", goes to
	 * Double.parseDouble. An empty string returns 0 here instead of throwing.
	 */
	public static double toDouble(String str) {
		double d = 0;
		for (int i = 0, n = str.length(); i < n; i++) {
			char c = str.charAt(i);
			if (c >= '0' && c <= '9') {
				d = d * 10 + (c - '0');
			} else if (c == '.') {
				// only trailing zeros after the decimal point are handled here, anything else goes to parseDouble
				for (int j = i + 1; j < n; j++) {
					if (str.charAt(j) != '0') {
						return Double.parseDouble(str);
					}
				}
				// A trailing point with nothing after it, as in "1234.", also ends here.
				return d;
			} else {
				// incorrect character, no simple number in format 1234.000000 -- fall back to library function
				return Double.parseDouble(str);
			}

		}

		return d;
	}

	public static void main(String[] args) {

		// A fixed seed keeps the inputs the same between runs.
		Random r = new Random(4711);

		String[] strings = new String[2500000];
		for (int i = 0; i < strings.length; i++) {
			// Double.toString of an int always ends in ".0", e.g. "42.0", so every input takes the
			// fast path.
			strings[i] = Double.toString(r.nextInt(100000));
		}

		double[] standardValues = new double[strings.length];
		double[] ownValues = new double[strings.length];

		long standardTotal = 0;
		long ownTotal = 0;

		for (int i = 0; i < 20; i++) {

			System.out.println("run " + i);

			long start = System.currentTimeMillis();
			for (int j = 0; j < strings.length; j++) {
				standardValues[j] = Double.parseDouble(strings[j]);
			}
			long end = System.currentTimeMillis();

			long standardMillis = end - start;
			System.out.println("STANDARD: " + standardMillis);

			start = System.currentTimeMillis();
			for (int j = 0; j < strings.length; j++) {
				ownValues[j] = toDouble(strings[j]);
			}
			end = System.currentTimeMillis();

			long ownMillis = end - start;
			System.out.println("OWN: " + ownMillis + "   " + ((double) ownMillis / standardMillis));

			// check values
			for (int j = 0; j < strings.length; j++) {
				// Any difference from the library result is printed.
				if (standardValues[j] != ownValues[j]) {
					System.out.println(strings[j] + " -> " + standardValues[j] + " , " + ownValues[j]);
				}
			}

			// Only runs 6 to 19 count toward the totals, so the first six runs are left out.
			if (i > 5) {
				standardTotal += standardMillis;
				ownTotal += ownMillis;
			}

		}

		System.out.println("total STANDARD: " + standardTotal);
		System.out.println("total OWN: " + ownTotal);

	}
}
