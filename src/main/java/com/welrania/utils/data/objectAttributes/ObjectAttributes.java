package com.welrania.utils.data.objectAttributes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named attribute values per object id. The attributes of an object keep the order they were first
 * put in.
 */
public class ObjectAttributes {

	private final Map<String, Map<String, Object>> attributes = new HashMap<>();

	/** Returns the value the attribute had before, or null. */
	public Object putAttribute(String objectId, String name, Object value) {
		return attributes.computeIfAbsent(objectId, id -> new LinkedHashMap<>(4)).put(name, value);
	}

	public Object getAttribute(String objectId, String name) {
		Map<String, Object> objectAttributes = attributes.get(objectId);
		return objectAttributes == null ? null : objectAttributes.get(name);
	}

	/** The live attributes of the object, or null when it has none. */
	public Map<String, Object> getAttributes(String objectId) {
		return attributes.get(objectId);
	}

	public void removeAllAttributes(String objectId) {
		attributes.remove(objectId);
	}

}
