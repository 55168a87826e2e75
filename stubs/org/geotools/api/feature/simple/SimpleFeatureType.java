// Stand-in for GeoTools' SimpleFeatureType: a small working replacement, see README.
package org.geotools.api.feature.simple;

import java.util.List;

/** The name and the ordered attributes (name and binding class) of a feature type. */
public class SimpleFeatureType {

	private final String typeName;
	private final List<String> names;
	private final List<Class<?>> bindings;

	public SimpleFeatureType(String typeName, List<String> names, List<Class<?>> bindings) {
		this.typeName = typeName;
		this.names = List.copyOf(names);
		this.bindings = List.copyOf(bindings);
	}

	public String getTypeName() {
		return this.typeName;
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
