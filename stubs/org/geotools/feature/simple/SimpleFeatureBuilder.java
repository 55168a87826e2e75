// Stand-in for GeoTools' SimpleFeatureBuilder: a small working replacement, see README.
package org.geotools.feature.simple;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;

/** Values are added in the type's attribute order; attributes not added stay null. */
public class SimpleFeatureBuilder {

	private final SimpleFeatureType type;
	private Object[] values;
	private int next = 0;

	public SimpleFeatureBuilder(SimpleFeatureType type) {
		this.type = type;
		this.values = new Object[type.getAttributeCount()];
	}

	public void add(Object value) {
		this.values[this.next++] = value;
	}

	/** Builds the feature from the values added so far and resets the builder. */
	public SimpleFeature buildFeature(String id) {
		SimpleFeature feature = new SimpleFeature(this.values);
		this.values = new Object[this.type.getAttributeCount()];
		this.next = 0;
		return feature;
	}
}
