// Stand-in for GeoTools' SimpleFeatureTypeBuilder: a small working replacement, see README.
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureTypeBuilder {

	private final List<String> names = new ArrayList<>();
	private final List<Class<?>> bindings = new ArrayList<>();

	/** Ignored: the stand-in's files carry no type name. */
	public void setName(String name) {
	}

	/** Ignored: the stand-in writes no .prj file. */
	public void setCRS(CoordinateReferenceSystem crs) {
	}

	public void add(String name, Class<?> binding) {
		this.names.add(name);
		this.bindings.add(binding);
	}

	public SimpleFeatureType buildFeatureType() {
		return new SimpleFeatureType(this.names, this.bindings);
	}
}
