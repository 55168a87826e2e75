package com.welrania.utils.data;

import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionUtils {

	/**
	 * Splits a comma-separated list such as "car, pt" into its trimmed, non-empty names. A null
	 * string gives an empty set.
	 */
	public static Set<String> stringToSet(String values) {
		Set<String> set = new LinkedHashSet<>();
		if (values == null)
			return set;
		for (String part : values.split(",")) {
			String value = part.trim();
			if (!value.isEmpty())
				set.add(value);
		}
		return set;
	}
}
