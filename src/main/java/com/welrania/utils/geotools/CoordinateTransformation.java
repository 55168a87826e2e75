package com.welrania.utils.geotools;

import org.locationtech.jts.geom.Coordinate;

/**
 * Transforms coordinates from one coordinate system into another.
 */
public interface CoordinateTransformation {

	/**
	 * Stores the transformed coordinate of (x, y) in out.
	 */
	void reproject(double x, double y, Coordinate out);
}
