package com.welrania.utils.data;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared, thread-safe cache returning one {@link Id} instance per distinct string.
 */
public class IdCache {

	private static final ConcurrentHashMap<String, Id> cache = new ConcurrentHashMap<>();

	public static Id get(String id) {
		return cache.computeIfAbsent(id, Id::create);
	}
}
