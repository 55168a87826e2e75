// Stand-in for GeoTools' SimpleFeature: a small working replacement, see README.
package org.geotools.api.feature.simple;

/** One value per attribute of its type, in the type's order. */
public class SimpleFeature {

	private final Object[] values;

	public SimpleFeature(Object[] values) {
		this.values = values;
	}

	public Object getAttribute(int index) {
		return this.values[index];
	}
}
