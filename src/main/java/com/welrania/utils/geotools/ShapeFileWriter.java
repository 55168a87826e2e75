/*
 * Collects features in memory and writes them to disk only when write() is called. write() builds
 * a ShapefileDataStore on the file's URL, sets its schema from the feature type, writes every
 * buffered feature, then disposes the store.
 */
package com.welrania.utils.geotools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.shapefile.ShapefileDataStore;

/**
 * Collects features of one type and writes them as a shapefile (.shp, .shx, .dbf), replacing
 * whatever is there.
 */
public class ShapeFileWriter {

	private final String filename;
	private final SimpleFeatureType featureType;
	/**
	 * write() does not clear this list, so a second write() passes every feature added so far, not
	 * only the newer ones.
	 */
	private final List<SimpleFeature> features = new ArrayList<>();

	public ShapeFileWriter(String filename, SimpleFeatureType featureType) {
		this.filename = filename;
		this.featureType = featureType;
	}

	public void addFeature(SimpleFeature feature) {
		this.features.add(feature);
	}

	public void write() throws IOException {
		ShapefileDataStore ds = new ShapefileDataStore(new File(this.filename).toURI().toURL());
		// The schema is set before the features go in.
		ds.createSchema(this.featureType);
		ds.writeFeatures(this.features);
		ds.dispose();
	}
}
