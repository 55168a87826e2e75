package com.welrania.utils.data;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared, thread-safe cache returning one canonical instance per distinct string.
 */
public class StringCache {

	private static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

	/**
	 * @return the canonical instance equal to s, or null if s is null
	 */
	public static String get(String s) {
		if (s == null)
			return null;
		String cached = cache.putIfAbsent(s, s);
		return cached == null ? s : cached;
	}
}
