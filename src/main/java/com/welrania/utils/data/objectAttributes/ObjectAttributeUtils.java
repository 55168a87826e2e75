package com.welrania.utils.data.objectAttributes;

import java.util.Map;

public final class ObjectAttributeUtils {

	private ObjectAttributeUtils() {
		// utility class, do not instantiate
	}

	public static void copyAttributes(ObjectAttributes source, ObjectAttributes destination, String objectId) {
		copyAttributes(source, objectId, destination, objectId);
	}

	/**
	 * Puts each attribute of the source object on the destination object, which keeps the
	 * attributes the source doesn't have. The stores may be the same.
	 */
	public static void copyAttributes(ObjectAttributes source, String sourceId, ObjectAttributes destination,
			String destinationId) {
		Map<String, Object> attributes = source.getAttributes(sourceId);
		if (attributes != null) {
			for (Map.Entry<String, Object> e : attributes.entrySet()) {
				destination.putAttribute(destinationId, e.getKey(), e.getValue());
			}
		}
	}

}
