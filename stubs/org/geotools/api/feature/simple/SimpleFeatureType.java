// Stand-in for GeoTools' SimpleFeatureType: a small working replacement, see README.
package org.geotools.api.feature.simple;

import java.util.List;

/** The ordered attributes (name and binding class) of a feature type. */
public class SimpleFeatureType {

	private final List<String> names;
	private final List<Class<?>> bindings;

	public SimpleFeatureType(List<String> names, List<Class<?>> bindings) {
		this.names = List.copyOf(names);
		this.bindings = List.copyOf(bindings);
	}

	public int getAttributeCount() {
		return this.names.size();
	}

	public String getAttributeName(int index) {
		return this.names.get(index);
	}

	public Class<?> getBinding(int index) {
		return this.bindings.get(index);
	}
}
