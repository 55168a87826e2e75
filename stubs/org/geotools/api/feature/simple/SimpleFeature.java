// Stand-in for GeoTools' SimpleFeature: a small working replacement, see README.
package org.geotools.api.feature.simple;

/** A feature id and one value per attribute of its type, in the type's order. */
public class SimpleFeature {

	private final SimpleFeatureType type;
	private final String id;
	private final Object[] values;

	public SimpleFeature(SimpleFeatureType type, String id, Object[] values) {
		this.type = type;
		this.id = id;
		this.values = values;
	}

	public SimpleFeatureType getFeatureType() {
		return this.type;
	}

	public String getID() {
		return this.id;
	}

	public Object getAttribute(int index) {
		return this.values[index];
	}
}
